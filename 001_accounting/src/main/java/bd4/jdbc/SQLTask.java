package bd4.jdbc;

import java.sql.SQLException;

import lib.util.XArray;

/**
 * A procedure that changes data and returns no rows: subclasses implement {@link #executeBatch}.
 */
public abstract class SQLTask extends DbSession
{
    @Override
    public abstract void executeBatch (XArray params) throws SQLException;
}
