package accounting;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;

/***
 * La ayuda en línea puede abarcar varios documentos. Este objeto genera
 * la barra que permite moverse entre los documentos de la ayuda.
 **/
public class HelpSite
{
   private String           appName;
   private String           formTopic;
   private String           reportTopic;
   private String           processTopic;
   private String           configTopic;
   private ByteArrayOutputStream  buffer = new ByteArrayOutputStream();
   private HashMap          topics = new LinkedHashMap();
   private PageNode         first;
   private PageNode         last;
   private Integer          fontSize;

/**
 ** Crea un nuevo objeto HelpSite.
 **/
   public HelpSite(String appName)
   {
      this.appName = appName;
   }

/**
 * Establece el tamaño de letra con el cual se generará la ayuda en
 * línea.
 **/
   public void setFontSize(Integer size)
   {
      fontSize = size;
   }

/**
 ** Establece el tema asociado a los formularios.
 **/
   public void setFormTopic(String value)
   {
      formTopic = value;
   }

/**
 ** Establece el tema asociado a los reportes.
 **/
   public void setReportTopic(String value)
   {
      reportTopic = value;
   }

/**
 ** Establece el tema asociado a los procesos.
 **/
   public void setProcessTopic(String value)
   {
      processTopic = value;
   }

/**
 ** Establece el tema asociado a los configuraciones.
 **/
   public void setConfigTopic(String value)
   {
      configTopic = value;
   }

/**
 * Agrega un tópico al índice de la ayuda en línea.
 *
 * @param title título del tópico superior o null si este no
 * tiene.
 * @param file archivo asociado a este tópico y al cual se llega al
 * pulsar sobre su texto en el índice.
 * @param category categoría del tópico lógico de esta entrada de
 * página.
 **/
   public void addTopic(String title,String file,String category)
   {
      addTopic(title,file,category,category);
   }

/**
 * Agrega un tópico al índice de la ayuda en línea.
 *
 * @param title título del tópico superior o null si este no
 * tiene.
 * @param file archivo asociado a este tópico y al cual se llega al
 * pulsar sobre su texto en el índice.
 * @param category categoría del tópico lógico de esta entrada de
 * página.
 * @param section nombre de la sección o pestaña correspondiente a este
 * tópico.
 **/
   public void addTopic(String title,String file,String category,String section)
   {
      addTopic(title,file,category,section,null);
   }

/**
 * Agrega un tópico al índice de la ayuda en línea.
 *
 * @param title título del tópico superior o null si este no
 * tiene.
 * @param file archivo asociado a este tópico y al cual se llega al
 * pulsar sobre su texto en el índice.
 * @param category categoría del tópico lógico de esta entrada de
 * página.
 * @param section nombre de la sección o pestaña correspondiente a este
 * tópico.
 * @param imgSrc ruta de la imagen que aparecerá junto al título del
 * tópico. Si el archivo sigue la convención de comenzar por los
 * prefijos Frm_, Inf_ o Pro_ entonces se genera automáticamente esta
 * ruta.
 **/
   public void addTopic(String title,String file,String category,String section,String imgSrc)
   {
      addTopic(title,file,category,section,imgSrc,null);
   }

/**
 * Agrega un tópico al índice de la ayuda en línea.
 *
 * @param title título del tópico superior o null si este no
 * tiene.
 * @param file archivo asociado a este tópico y al cual se llega al
 * pulsar sobre su texto en el índice.
 * @param category categoría del tópico lógico de esta entrada de
 * página.
 * @param section nombre de la sección o pestaña correspondiente a este
 * tópico.
 * @param imgSrc ruta de la imagen que aparecerá junto al título del
 * tópico. Si el archivo sigue la convención de comenzar por los
 * prefijos Frm_, Inf_ o Pro_ entonces se genera automáticamente esta
 * ruta.
 * @param related tópicos adicionales al final de la página separados
 * por coma.
 **/
   public void addTopic(String title,String file,String category,
      String section,String imgSrc,String related)
   {
      PageEntry  entry;
      PageNode   link;

      // A parent title must already be registered, so parents are added before their children.
      // This also keeps titles from forming a cycle, which would make the breadcrumb loop in
      // renderPage run forever.
      assert title   == null || topics.containsKey(keyOf(title));
      assert !topics.containsKey(file);

      entry   = new PageEntry(title,file,category,section,imgSrc);
      // The new node takes the current last node as its previous one, so the next chain follows
      // insertion order.
      link    = new PageNode(entry,last,related);
      if (first == null)
         first = link;
      if (last != null)
         last.next = link;
      last = link;
      // The map key is the file's base name. Two files with the same key leave both nodes in the
      // next chain, but the map keeps only the later one.
      topics.put(keyOf(file),link);
   }

/**
 ** Indica si existe la ruta especificada.
 **/
   public boolean hasTopic(String route)
   {
      return topics.containsKey(keyOf(route));
   }

/**
 ** Retorna el nombre clave del primer tópico de esta página.
 **/
   public String firstKey()
   {
      // Null when no topic has been added yet.
      return first == null
            ? null
            : keyOf(first.entry.getFile());
   }

/**
 ** Retorna el nombre clave del tópico siguiente al especificado.
 ** Puede ser null si el tópico especificado es el último.
 **/
   public String nextKey(String topic)
   {
      PageNode link;

      // An unknown topic throws IllegalArgumentException rather than returning null.
      link = findTopic(topic,true);

      return link.next == null
            ? null
            : keyOf(link.next.entry.getFile());
   }

/**
 ** Retorna el nombre clave del tópico anterior al especificado.
 ** Puede ser null si el tópico especificado es el primero.
 **/
   public String previousKey(String topic)
   {
      PageNode link;

      link = findTopic(topic,true);

      return link.getPrevious() == null
            ? null
            : keyOf(link.getPrevious().entry.getFile());
   }

/**
 ** Devuelve un flujo con el contenido del documento HTML asociado al
 ** tópico y al cual se puede acceder mediante el URL especificado.
 **/
   public InputStream openPage(URL url)
      throws IOException
   {
      PageNode link;

      // Only the file's base name of the URL path is used, so the directory part never affects the
      // lookup.
      link = findTopic(url.getPath(),true);
      return renderPage(link,false);
   }

/***
 * Produce el documento (en bytes) de la ayuda en línea correspondiente
 * al tópico especificado.
 **/
   private InputStream renderPage(PageNode link,boolean differential)
      throws IOException
   {
      StringBuilder        links;
      PageEntry            parent;
      String               separator;
      String               topic;
      String               image;

      try (Writer writer = newWriter())
      {
         writer.write("<html><head><title>");
         writer.write(link.entry.getCategory()+" - "+appName);
         writer.write("</title>");

         // With differential set, the style block and the body colour attributes are left out.
         if (!differential)
         {
            writer.write("<style type='text/css'>");
            writer.write("body{font-family:'Liberation Sans',sans-serif;");
            if (fontSize != null)
               writer.write("font-size:"+fontSize+";}");
            else
               writer.write("font-size:1em;}");

            if (fontSize != null)
               writer.write("code,pre{font-size:"+fontSize+";}");
            else
            {
               writer.write("code,pre{font-family:");
               writer.write("'Liberation Mono',monospace;font-size:1em;}");
            }
            writer.write("</style>");
         }
         writer.write("</head>");

         if (differential)
            writer.write("<body>");
         else
         {
            writer.write("<body text='#000000' bgcolor='#FFFFFF' ");
            writer.write("link='#0000CC' vlink='#0000CC' ");
            writer.write("alink='#0000CC'>");
         }

         // Each parent is inserted at the front, so the root comes first. For C titled B and B
         // titled A, the result is "A / B / C", followed by C's own section.
         links     = new StringBuilder();
         parent    = parentOf(link.entry);
         separator = fontSize == null
                        ? "&nbsp; / &nbsp;"
                        : " / ";
         for (; parent != null; parent = parentOf(parent))
         {
            links.insert(0,"<a href='"+link.entry.relativePathTo(parent)+"'>"+
                           parent.getSection()+"</a>"+
                           separator);
         }

         writer.write("<div style='background-color:#f1f2f3;");
         writer.write("padding: 4px 8px 4px 8px;'>");
         writer.write("<table width='100%' border='0' ");
         writer.write("cellpadding='0' cellspacing='0'><tr><td>");
         writer.write(links.toString());
         writer.write(link.entry.getSection());
         writer.write("</td>");
         writer.write("<td> &nbsp; &nbsp; </td>");
         writer.write("<td align='right'>");
         writeNavLinks(writer,link);
         writer.write("&nbsp;</td></tr></table></div>");
         // This div is left open here. renderRelatedPage closes it together with body and html, so
         // the two streams form one document only when they are joined in that order.
         writer.write("<div style='margin:8px'>");
         writer.write("<center>");

         if (fontSize == null)
            writer.write("<h1>");
         else
         {
            // Maps the size onto a relative font step: 14 gives +2, 18 gives +3, 22 gives +4.
            // Integer division truncates toward zero, so 11 still gives +2 and 10 gives +1.
            int size = 2+(fontSize-14)/4;
            writer.write("<p><font size=+"+size+">");
         }
         topic = keyOf(link.entry.getFile());
         image = link.entry.getDescription();
         // Without a description, the image is chosen from the key's prefix. Keys with none of the
         // three prefixes get no image.
         if (image == null)
         {
            if (topic.startsWith("Frm_"))
               writer.write("<img src='../img/formulario.png'>&nbsp;");
            else if (topic.startsWith("Inf_"))
               writer.write("<img src='../img/informe.png'>&nbsp;");
            else if (topic.startsWith("Pro_"))
               writer.write("<img src='../img/proceso.png'>&nbsp;");
         }
         else
         {
            writer.write("<img src='");
            writer.write(image);
            writer.write("'>&nbsp;");
         }
         writer.write(link.entry.getCategory());
         if (fontSize == null)
            writer.write("</h1>");
         else
            writer.write("</font>");
         writer.write("</center>\n");
         return finishStream(writer);
      }
   }

/**
 ** Devuelve un flujo con el contenido del documento HTML que cierra la
 ** página del tópico especificado mediante el URL, con los temas
 ** relacionados y las opciones de navegación.
 **/
   public InputStream openRelatedPage(URL url)
      throws IOException
   {
      PageNode link;

      link = findTopic(url.getPath(),true);
      return renderRelatedPage(link,false);
   }

/**
 * Genera una página HTML mostrando los registros relacionados al tema
 * especificado.
 **/
   private InputStream renderRelatedPage(PageNode link,boolean differential)
      throws IOException
   {
      ArrayList     values;
      String        topic;
      String        image;

      try (Writer writer = newWriter())
      {
         values = new ArrayList();
         if (link.related != null)
         {
            StringTokenizer tokenizer;

            // StringTokenizer skips empty tokens, so "a,,b" yields two names. A token of only
            // spaces still becomes an empty name after trim.
            tokenizer = new StringTokenizer(link.related,",");
            while (tokenizer.hasMoreTokens())
               values.add(tokenizer.nextToken().trim());
         }

         topic = keyOf(link.entry.getFile());
         image = link.entry.getDescription();

         // The category topic is added when either the key prefix or the chosen image matches.
         // Names are not deduplicated, so a category topic that is also listed in related appears
         // twice.
         if (formTopic != null && (topic.startsWith("Frm_") ||
                                    "../img/formulario.png".equals(image)))
         {
            values.add(formTopic);
         }
         if (reportTopic != null && (topic.startsWith("Inf_") ||
                                       "../img/informe.png".equals(image)))
         {
            values.add(reportTopic);
         }
         if (processTopic != null && (topic.startsWith("Pro_") ||
                                       "../img/proceso.png".equals(image)))
         {
            values.add(processTopic);
         }
         // Configuration pages are recognised only by their image, since no file prefix is
         // checked.
         if (configTopic != null && "../img/configurar.png".equals(image))
            values.add(configTopic);

         if (values.size() > 0)
         {
            int     ndx;

            writer.write("<br><br><p><b>Temas relacionados:</b>");
            writer.write("<ul>\n");
            for (ndx = 0; ndx < values.size(); ++ndx)
            {
               PageNode linkTarget;

               // Every related name and every set category topic must be registered; otherwise get
               // returns null and the next access throws NullPointerException.
               linkTarget = (PageNode)topics.get(keyOf((String)values.get(ndx)));
               writer.write("<li><a href='");
               writer.write(link.entry.relativePathTo(linkTarget.entry));
               writer.write("'>");
               writer.write(linkTarget.entry.getCategory());
               writer.write("</a>");
               writer.write("\n");
            }
            writer.write("</ul>");
            writer.write("\n");
         }
         // Adds spacing only when there was no related list to separate the navigation from the
         // content.
         if (values.isEmpty())
            writer.write("<p>");
         writer.write("<br><center>");
         writeNavLinks(writer,link);
         writer.write("</center>");
         if (differential)
            writer.write("<br>");
         writer.write("</div>");
         writer.write("</body></html>");
         writer.write("\n");
         return finishStream(writer);
      }
   }

/**
 ** Escribe las opciones de navegación en la página de vínculos.
 **/
   private void writeNavLinks(Writer output,PageNode link)
      throws IOException
   {
      // Without a previous or next node, the word is written as plain text instead of a link.
      if (link.getPrevious() != null)
      {
         output.write("<a href='");
         output.write(link.entry.relativePathTo(link.getPrevious().entry));
         output.write("'>");
      }
      output.write("Anterior");
      if (link.getPrevious() != null)
         output.write("</a>");
      output.write(fontSize == null ? " &nbsp;/&nbsp;&nbsp;" : " /&nbsp;");
      if (link.next != null)
      {
         output.write("<a href='");
         output.write(link.entry.relativePathTo(link.next.entry));
         output.write("'>");
      }
      output.write("Siguiente");
      if (link.next != null)
         output.write("</a>");
   }

/**
 ** Ubica el tópico con el nombre clave especificado.
 **/
   private PageNode findTopic(String topic,boolean mandatory)
   {
      PageNode result;

      result = (PageNode)topics.get(keyOf(topic));
      // With mandatory set, an unknown name throws IllegalArgumentException instead of returning
      // null.
      if (result == null && mandatory)
         throw new IllegalArgumentException("No existe: "+topic);
      return result;
   }

/**
 * Retorna el tópico padre de la entrada especificada según su título,
 * o null si esta no tiene.
 **/
   private PageEntry parentOf(PageEntry entry)
   {
      PageEntry parent;
      String    title;

      parent = null;
      title  = entry.getTitle();
      if (title != null)
         parent = findTopic(title,true).entry;
      return parent;
   }

/**
 ** Convierte nombres asociados a los tópicos hacia su clave en función
 ** de los archivos HTML y de la implementación de esta clase.
 **/
   private String keyOf(String name)
   {
      // Strips ".html" and then everything up to the last '/', e.g. "/ayuda/Frm_Cliente.html"
      // becomes "Frm_Cliente". A name without '/' keeps its whole text, and null stays null.
      final String htmlExt = ".html";

      if (name != null)
      {
         if (name.endsWith(htmlExt))
            name = name.substring(0,name.length()-htmlExt.length());

         name = name.substring(name.lastIndexOf('/')+1);
      }
      return name;
   }

/**
 * Retorna el nombre de archivo (página) asociado al tópico especificado.
 * Si la ruta no existe en esta ayuda en línea entonces retorna null.
 **/
   public String topicFile(String topic)
   {
      PageNode link;

      // Not mandatory, so an unknown topic yields null here instead of an exception.
      link = findTopic(topic,false);
      return link == null
         ? null
         : link.entry.getFile();
   }

/**
 ** Prepara un escritor para producir el documento de la página de
 ** vínculos correspondiente a algún tópico.
 **/
   private Writer newWriter()
   {
      // One buffer serves every render, so two renders must not run at the same time on the same
      // object.
      buffer.reset();
      // ISO-8859-1 output: characters outside that set are written as a replacement byte.
      return new OutputStreamWriter(buffer,StandardCharsets.ISO_8859_1);
   }

/**
 ** Modifica el flujo de manera que quede listo para leer su contenido.
 ** Luego prepara el escritor para una próxima iteración.
 **/
   private InputStream finishStream(Writer writer)
      throws IOException
   {
      byte[] contents;

      // The bytes are copied out before the reset, so the returned stream stays valid after the
      // buffer is reused. Closing the writer afterwards also closes the ByteArrayOutputStream,
      // which has no effect, so the buffer stays usable.
      writer.flush();
      contents = buffer.toByteArray();
      buffer.reset();
      return new ByteArrayInputStream(contents);
   }
}
