package accounting;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import lib.util.SystemInfo;

/**
 ** Operaciones sobre archivos.
 **/
public final class FileUtils
{
   /***
    * Mueve un archivo a otro sitio. Si falla y el destino no existe,
    * reintenta varias veces la operación y devuelve recién el
    * resultado.
    **/
   public static boolean move(File from, File to)
   {
      boolean result;

      if (from.renameTo(to))
         result = true;
      else if (to.exists())
         result = false;
      else
      {
         result = false;
         for (int count = 0; count < 10; ++count)
         {
            try
            {
               Thread.sleep(100);
               if (from.renameTo(to))
               {
                  result = true;
                  break;
               }
            }
            catch (InterruptedException exception)
            {
               Thread.currentThread().interrupt();
            }
         }
      }

      return result;
   }

   /***
    * Borra un archivo o un directorio vacío. Si falla, reintenta varias
    * veces la operación. Un directorio con contenido no se borra.
    **/
   public static boolean deleteRecursively(File file)
   {
      boolean result;

      if (file.delete() || !file.exists())
         result = true;
      else
      {
         if (file.isDirectory())
         {
            try (Stream<Path> contents = Files.list(file.toPath()))
            {
               if (contents.findFirst().isPresent())
                  return false;
            }
            catch (IOException ioException)
            {
               throw SystemInfo.wrapIo(ioException);
            }
         }

         result = false;
         for (int count = 0; count < 10; ++count)
         {
            try
            {
               Thread.sleep(100);
               if (file.delete() || !file.exists())
               {
                  result = true;
                  break;
               }
            }
            catch (InterruptedException exception)
            {
               Thread.currentThread().interrupt();
            }
         }
      }
      return result;
   }
}
