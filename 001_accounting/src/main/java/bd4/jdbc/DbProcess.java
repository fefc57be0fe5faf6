package bd4.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import lib.util.XArray;

/**
 * A long process run with {@link #run}; its log and progress messages are its rows.
 */
public abstract class DbProcess extends DbTask
{
    public abstract void run (XArray args) throws SQLException;

    @Override
    public void executeBatch (XArray args) throws SQLException
    {
        run (args);
    }

    protected void log (String text)
    {
        setStatus (text);
    }

    protected void progress (String text, int step)
    {
        showProgress (text, step);
    }

    /** Commits this process's own connection, once the other connections are committed. */
    protected void afterCommit() throws SQLException
    {
        commit();
    }

    /** Copies the rows of a table (all, or those meeting the condition) to the same table of another database. */
    protected void copyTable (String text, Connection to, String table, String condition) throws SQLException
    {
        try (Statement st = createStatement())
        {
            ResultSet rs = st.executeQuery ("SELECT * FROM " + table + (condition == null ? "" : " WHERE " + condition));
            String[] columns = new String[rs.getMetaData().getColumnCount()];
            for (int i = 0; i < columns.length; i++) columns[i] = rs.getMetaData().getColumnName (i + 1);
            try (PreparedStatement insert = buildInsert (to, table, columns))
            {
                for (int n = 1; rs.next(); n++)
                {
                    progress (text, n);
                    for (int i = 0; i < columns.length; i++) insert.setObject (i + 1, rs.getObject (i + 1));
                    insert.executeUpdate();
                }
            }
        }
    }

    /** Creates in another database the users of this one. */
    protected void createUsersAndPermissions (Connection to) throws SQLException
    {
        SQLProcess.createUsers (to, SQLProcess.selectRows (getConnection(), null, null));
    }
}
