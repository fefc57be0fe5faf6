package bd4.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import lib.util.XArray;

/**
 * A procedure called in two passes: one that prepares data (its row type is {@link #emptyRowType} and its rows
 * are the progress messages) and one that returns the prepared rows. {@link #rowType} tells the passes apart
 * by the arguments, and {@link #setArguments} runs the pass.
 */
public abstract class RowSource extends TypedDbSession
{
    protected final SQLRowType emptyRowType = MessageQueue.TYPE;
    private final MessageQueue messages = new MessageQueue();

    public abstract SQLRowType rowType (XArray args);

    public abstract void setArguments (XArray args) throws SQLException;

    @Override
    public void executeBatch (XArray args) throws SQLException
    {
        setRowType (rowType (args));
        setArguments (args);
    }

    /** Whether this is the pass that prepares data. */
    protected boolean hasArguments()
    {
        return getRowType() == emptyRowType;
    }

    @Override
    public SQLRow fetch() throws SQLException
    {
        return hasArguments() ? messages.next() : nextRow();
    }

    protected void progress (String text)
    {
        messages.add (text);
    }

    protected void progress (String text, int step)
    {
        messages.progress (text, step);
    }

    protected void log (String text)
    {
        messages.add (text);
    }

    protected SQLQuery query (String sql) throws SQLException
    {
        return newQuery (sql);
    }

    protected PreparedStatement prepare (String sql)
    {
        return prepareStatement (sql);
    }

    protected static boolean equal (Object a, Object b)
    {
        return valuesEqual (a, b);
    }
}
