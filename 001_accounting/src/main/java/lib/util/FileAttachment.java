/*
 * Pairs a file with a display name and writes the file's bytes to a Writer as Base64 text, one
 * line per 57-byte chunk. readChunk fills each chunk before it is encoded.
 */
package lib.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.Arrays;
import java.util.Base64;

public class FileAttachment {
   private final File file;
   private final String name;

   public FileAttachment(File file, String name) {
      this.file = file;
      this.name = name;
   }

   final String getName() {
      return this.name;
   }

   /**
    * Each full 57-byte chunk encodes to 76 characters and is preceded by CRLF. An empty file
    * writes nothing.
    */
   final void writeBase64(Writer wr) throws IOException {
      try (InputStream is = new BufferedInputStream(new FileInputStream(this.file));) {
         byte[] buffer = new byte[57];
         Base64.Encoder encoder = Base64.getEncoder();

         int len;
         byte[] data;
         for (; (len = this.readChunk(is, buffer)) > 0; wr.append("\r\n").append(encoder.encodeToString(data))) {
            // A short last chunk is copied so that bytes left over from the previous read are not
            // encoded.
            data = len < buffer.length ? Arrays.copyOf(buffer, len) : buffer;
         }
      }

   }

   /**
    * Keeps reading because read may return fewer bytes than asked. Returns the buffer length, or
    * the count read so far if the stream ends first.
    */
   private int readChunk(InputStream is, byte[] buffer) throws IOException {
      int pos;
      int len;
      for (pos = 0; pos < buffer.length; pos += len) {
         len = is.read(buffer, pos, buffer.length - pos);
         if (len < 0) {
            return pos;
         }
      }

      assert pos == buffer.length;

      return pos;
   }
}
