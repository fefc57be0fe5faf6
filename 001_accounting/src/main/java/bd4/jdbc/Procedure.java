package bd4.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

import lib.util.XArray;

/**
 * A procedure run with {@link #execute} whose rows are the lines of text it writes.
 */
public abstract class Procedure extends DbTask
{
    private static final HashMap<String, ReentrantLock> locks = new HashMap<>();

    @Override
    public abstract void execute (XArray params) throws SQLException;

    @Override
    public void executeBatch (XArray params) throws SQLException
    {
        execute (params);
    }

    /** Starts the output anew, dropping the lines not read yet. */
    protected void startOutput()
    {
        clearStatus();
    }

    protected void addLine (String line)
    {
        writeLine (line, false);
    }

    protected void writeLine (String line, boolean alignRight)
    {
        setStatus (alignRight ? String.format ("%80s", line) : line);
    }

    protected static boolean equal (Object a, Object b)
    {
        return valuesEqual (a, b);
    }

    /** Takes the server-wide lock of that name, so that one such operation runs at a time. */
    protected void lock (String name)
    {
        lockOf (name).lock();
    }

    protected void unlock (String name)
    {
        lockOf (name).unlock();
    }

    private static synchronized ReentrantLock lockOf (String name)
    {
        return locks.computeIfAbsent (name, n -> new ReentrantLock());
    }

    /** Opens another database of the server ([N/]NAME) as that user. */
    public Connection openDatabase (String name, String user) throws SQLException
    {
        return connectWithUser (name, user);
    }
}
