package bd4.jdbc;

import java.sql.SQLException;

import lib.util.XArray;

/**
 * A procedure that reads rows: {@link #setParams} takes the call's arguments and {@link #nextRow} returns the rows.
 */
public abstract class SQLRowReader extends TypedDbSession
{
    public abstract void setParams (XArray params) throws SQLException;

    @Override
    public void executeBatch (XArray params) throws SQLException
    {
        setParams (params);
    }
}
