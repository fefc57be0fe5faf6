package bd4.jdbc;

import java.sql.SQLException;

import lib.util.XArray;

/**
 * A procedure that changes data in {@link #executeBatch} and returns the rows its {@link #nextRow} builds.
 */
public abstract class SQLQueryTask extends TypedDbSession
{
    @Override
    public abstract void executeBatch (XArray params) throws SQLException;

    /** Commits the work of the batch. */
    protected void finishBatch() throws SQLException
    {
        // A subclass that overrides this decides when, or whether, the batch's changes become
        // permanent.
        commitWork();
    }
}
