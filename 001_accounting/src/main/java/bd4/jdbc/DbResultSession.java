package bd4.jdbc;

import java.sql.SQLException;

import lib.util.XArray;

/**
 * A procedure with an update pass and a result pass, told apart by {@link #rowType} from the arguments:
 * in the update pass ({@link #defaultRowType}) its rows are the progress messages, in the other one the row
 * of {@link #getResultRow}.
 */
public abstract class DbResultSession extends TypedDbSession
{
    protected final SQLRowType defaultRowType = MessageQueue.TYPE;
    private final MessageQueue messages = new MessageQueue();
    private boolean resultPending;

    public abstract SQLRowType rowType (XArray params);

    public abstract void run (XArray params) throws SQLException;

    public abstract SQLRow getResultRow();

    @Override
    public void executeBatch (XArray params) throws SQLException
    {
        setRowType (rowType (params));
        resultPending = true;
        run (params);
    }

    protected boolean isUpdatePass()
    {
        return getRowType() == defaultRowType;
    }

    @Override
    public SQLRow nextRow()
    {
        if (isUpdatePass()) return messages.next();
        boolean pending = resultPending;
        resultPending = false;
        return pending ? getResultRow() : null;
    }

    protected void showProgress (String text, int count)
    {
        messages.progress (text, count);
    }

    /** Marks a wait on an outside service; when it ends, a cancel request of the caller stops the procedure. */
    protected void setBusy (boolean busy) throws SQLException
    {
        if (!busy) ((BaseConnection)getConnection()).checkCancelled();
    }

    protected SQLQuery openQuery (String sql) throws SQLException
    {
        return newQuery (sql);
    }
}
