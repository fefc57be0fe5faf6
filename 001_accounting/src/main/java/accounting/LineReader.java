/*
 * Reads a file one line at a time, either as text through a buffered reader or as raw bytes turned
 * into characters by CharTable.toChar. Lines end at '\n' and every '\r' is dropped. An empty line
 * comes back as null, just like the end of the file.
 */
package accounting;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/***
 * Lee un archivo línea por línea.
 **/
public class LineReader implements AutoCloseable
{
   private Reader      reader;
   private InputStream input;
   private StringBuilder     buffer;
   private boolean     eof = false;

/*
** LineReader - Constructor
*/
   public LineReader(String fileName, boolean isByte)
      throws FileNotFoundException
   {
      if (isByte)
         input = new BufferedInputStream(new FileInputStream(fileName));
      else
         reader = new BufferedReader(new FileReader(fileName));
      buffer = new StringBuilder();
   }

/*
** LineReader.readLine
*/
   public String readLine() throws IOException
   {
      String result;
      int    value;
      char   charValue;

      // End handling: for "a\nb" the calls return "a", "b", null, then throw EOFException; for
      // "a\n" they return "a", null, then throw.
      if (eof)
      {
         if (buffer.length() > 0)
         {
            buffer.setLength(0);
            result = null;
         }
         else
            throw new EOFException();
      }
      else
      {
         buffer.setLength(0);
         for (;;)
         {
            // Only one of input and reader is set, chosen by the constructor's isByte flag.
            value = input == null ? reader.read() : input.read();
            if (value == -1)
            {
               eof = true;
               break;
            }
            else if (value == '\n')
               break;
            else if (value != '\r')
            {
               charValue = (char)value;
               if (input != null)
                  charValue = (char)CharTable.toChar(value);
               buffer.append(charValue);
            }
         }
         result = buffer.length() == 0
            ? null
            : buffer.toString();
      }
      return result;
   }

/*
** LineReader.close
*/
   @Override
   public void close() throws IOException
   {
      // Each stream is closed and cleared, so a second close does nothing.
      if (reader != null)
      {
         reader.close();
         reader = null;
      }
      if (input != null)
      {
         input.close();
         input = null;
      }
      buffer = null;
   }
}
