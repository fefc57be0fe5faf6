/*
 * Base for writers that produce output step by step through advance. It passes writing, sizing,
 * flushing, finishing and closing straight to one wrapped CsvWriter, and it closes that writer in
 * close.
 */
package accounting;

import java.io.IOException;
import java.sql.SQLException;

public abstract class DelegatingWriter implements AutoCloseable
{

    private final CsvWriter target;


    public DelegatingWriter(CsvWriter target)
    {
        this.target = target;
    }


    /**
     * Subclasses implement a single step here; it may fail on I/O or on database access.
     */
    public abstract boolean advance() throws IOException, SQLException;


    public void close() throws IOException
    {
        target.close();
    }


    public int size()
    {
        return target.size();
    }

    public void flush() throws IOException
    {
        target.flush();
    }


    public void write(Object item) throws IOException
    {
        target.write(item);
    }


    public void finish() throws IOException
    {
        target.finish();
    }

}
