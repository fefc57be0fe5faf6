package bd4.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Builds statements in bd4's forms.
 */
public final class StatementFactory
{
    private StatementFactory()
    {}

    /** INSERT with one parameter per column (an INDEX entry names the numbered column); see {@link DbSession#buildInsert}. */
    public static PreparedStatement buildInsert (Connection con, String table, String[] columns) throws SQLException
    {
        return DbSession.buildInsert (con, table, columns);
    }
}
