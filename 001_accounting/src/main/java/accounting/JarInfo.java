/*
 * Finds, once at class load, the jar file holding this class and keeps its base name, directory
 * and last-modified time for the static getters. When the class is not loaded from a jar URL, the
 * name stays null, the directory empty and the time 0. Any exception also resets the name and
 * directory.
 */
package accounting;

import java.io.File;
import java.net.URI;

/***
 * Información sobre el archivo que contiene el programa.
 **/
public final class JarInfo
{
   private static String jarName;
   private static String jarDirectory = "";
   private static long   jarModified;

   static
   {
      try
      {
         Class  clazz;
         String prefix;
         String packageName;
         String className;
         String classFile;
         String suffix;
         String url;
         File   file;
         String fileName;
         String directory;
         String extension;

         clazz      = JarInfo.class;
         prefix     = "jar:";
         // Example: the resource URL jar:file:/opt/app/tool.jar!/accounting/JarInfo.class loses
         // its "jar:" prefix and "!/accounting/JarInfo.class" suffix, leaving
         // file:/opt/app/tool.jar, which gives the name "tool" and the directory "/opt/app/".
         packageName= clazz.getName().replace('.','/');
         className  = "/"+packageName+".class";
         classFile  = clazz.getResource(className).toString();
         suffix     = "!"+className;
         if (classFile.startsWith(prefix) && classFile.endsWith(suffix))
         {
            String jarFileLocation;

            url             = classFile.substring(prefix.length());
            jarFileLocation = url.substring(0,url.length()-suffix.length());
            file            = new File(new URI(jarFileLocation));

            fileName = file.getName();
            directory= file.getParent();
            // The directory always ends with the separator, so callers can append a file name
            // directly.
            if (!directory.endsWith(File.separator))
               directory = directory+File.separator;

            extension = ".jar";
            assert fileName.toLowerCase().endsWith(extension);
            jarName = fileName.substring(0,fileName.length()-extension.length());
            jarDirectory = directory;
            jarModified = file.lastModified();
         }
      }
      catch (Exception exception)
      {
         jarName      = null;
         jarDirectory = "";
      }
   }

/*
** JarInfo - Constructor
*/
   private JarInfo()
   {
   }

/*
** JarInfo.getJarDirectory
*/
   public static String getJarDirectory()
   {
      return jarDirectory;
   }

/*
** JarInfo.getJarName
*/
   public static String getJarName()
   {
      return jarName;
   }

/*
** JarInfo.getJarModified
*/
   public static long getJarModified()
   {
      return jarModified;
   }
}
