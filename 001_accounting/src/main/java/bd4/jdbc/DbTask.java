package bd4.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A procedure that works on the database and reports its status and progress; the reports are its rows.
 */
public abstract class DbTask extends TypedDbSession
{
    final MessageQueue messages = new MessageQueue();

    protected DbTask()
    {
        setRowType (MessageQueue.TYPE);
    }

    @Override
    public SQLRow nextRow()
    {
        return messages.next();
    }

    public void setStatus (String text)
    {
        messages.add (text);
    }

    /** Drops the status reports not read yet. */
    public void clearStatus()
    {
        messages.clear();
    }

    protected void showProgress (String text, int count)
    {
        messages.progress (text, count);
    }

    protected void startProgress (String text)
    {
        messages.add (text);
    }

    protected void updateProgress (String text, int count)
    {
        messages.progress (text, count);
    }

    protected PreparedStatement prepare (String sql)
    {
        return prepareStatement (sql);
    }

    protected SQLQuery createQuery (String sql) throws SQLException
    {
        return newQuery (sql);
    }

    /** Commits the work done so far. */
    protected void commit() throws SQLException
    {
        getConnection().commit();
    }
}
