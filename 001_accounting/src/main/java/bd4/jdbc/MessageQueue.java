package bd4.jdbc;

import java.sql.Types;
import java.util.ArrayDeque;

/**
 * Progress messages of a procedure, returned to the caller as rows of one MESSAGE column.
 * Counted progress of the same text makes one row a second; the latest count replaces the row still unread.
 */
final class MessageQueue
{
    static final SQLRowType TYPE = new SQLRowType();
    private final ArrayDeque<String> lines = new ArrayDeque<>();
    private String lastText;
    private long lastTime;

    static
    {
        TYPE.add ("MESSAGE", Types.CHAR);
    }

    void add (String line)
    {
        lines.add (line);
    }

    void progress (String text, Object count)
    {
        long now = System.currentTimeMillis();
        if (text.equals (lastText) && now - lastTime < 1000 && !lines.isEmpty() && lines.peekLast().startsWith (text + " ")) lines.pollLast();
        else
        {
            lastText = text;
            lastTime = now;
        }
        add (text + " " + count);
    }

    void clear()
    {
        lines.clear();
    }

    /** The next message as a row, or null. */
    SQLRow next()
    {
        String line = lines.poll();
        if (line == null) return null;
        SQLRow row = new SQLRow (TYPE);
        row.set (1, line);
        return row;
    }
}
