/*
 * Abstract AutoCloseable Monitor base that stamps its creation time in milliseconds and stores a
 * settable Consumer; close here does nothing and throws nothing.
 */
package accounting;

import java.io.IOException;
import java.util.function.Consumer;
import lib.util.Monitor;

public abstract class ConsumerCloseable implements AutoCloseable, Monitor
{

    private Consumer consumer;

    private long startTime;


    {
        startTime = System.currentTimeMillis();
    }


    public ConsumerCloseable()
    {
    }


    public void setConsumer(Consumer value)
    {
        consumer = value;
    }


    public void close() throws IOException
    {
    }


}
