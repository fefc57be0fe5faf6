/*
 * Closeable output contract with begin, write and finish steps, each throwing IOException.
 */
package accounting;

import java.io.Closeable;
import java.io.IOException;

public interface DocWriter extends Closeable
{
   void begin ()                  throws IOException;
   void write (Object view)       throws IOException;
   void finish()                  throws IOException;
}
