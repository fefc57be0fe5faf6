/*
 * Collects connections and undo actions during multi-step work. After success the caller calls
 * release; otherwise close rolls back and closes each connection, then runs the undos latest
 * first, and finally rethrows the first SQL error.
 */
package bd4.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Unless released, on close rolls back and closes the connections added and runs the undo actions, latest first.
 */
public final class TransactionGuard implements AutoCloseable
{
    private final ArrayList<Connection> connections = new ArrayList<>();
    private final ArrayList<Runnable> undos = new ArrayList<>();
    private boolean released;

    public TransactionGuard()
    {}

    public TransactionGuard (Connection con)
    {
        addConnection (con);
    }

    public void addConnection (Connection con)
    {
        connections.add (con);
    }

    public void addUndo (Runnable undo)
    {
        undos.add (undo);
    }

    public void release()
    {
        released = true;
    }

    @Override
    public void close() throws SQLException
    {
        // Once released, close does nothing: connections stay open and no undo runs.
        if (released) return;
        SQLException error = null;
        for (Connection con : connections)
            try
            {
                // Close happens in finally, so a failed rollback still closes the connection;
                // errors are gathered so every connection is tried.
                if (!con.isClosed())
                    try
                    {
                        con.rollback();
                    }
                    finally
                    {
                        con.close();
                    }
            }
            catch (SQLException e)
            {
                if (error == null) error = e; else error.addSuppressed (e);
            }
        // Undos run even when a rollback failed, before that error is thrown.
        for (int i = undos.size() - 1; i >= 0; i--) undos.get (i).run();
        if (error != null) throw error;
    }
}
