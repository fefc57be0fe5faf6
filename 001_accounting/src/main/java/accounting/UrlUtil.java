package accounting;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLStreamHandler;

import lib.util.SystemInfo;

import lombok.SneakyThrows;

/**
 * Utilidades para los URL
 **/
public final class UrlUtil
{
/**
 * Convierte una cadena en la forma textual de un URL hacia su objeto
 * correspondiente mediante {@link URI#URI}. Una sintaxis inválida se
 * informa como {@link MalformedURLException}.
 *
 * @param url cadena que especifica la ruta del URL.
 *
 * @return instancia de URL.
 **/
   @SneakyThrows
   public static URL parseUrl(String url)
   {
      try
      {
         return new URI(url).toURL();
      }
      catch (URISyntaxException exception)
      {
         MalformedURLException urlException;

         urlException = new MalformedURLException(SystemInfo.messageOf(exception));
         urlException.setStackTrace(exception.getStackTrace());
         throw urlException;
      }
   }

/**
 * Convierte una cadena en la forma textual de un URL hacia su objeto
 * correspondiente y emplea cierto gestor para crearlo. Esto permite
 * crear URLs de tipo personalizado tales como los usados por las
 * conexiones mediante certificados autentificados que cambian el modo
 * de conexión entre el cliente y el servidor.
 *
 * @param url cadena que especifica la ruta del URL.
 * @param handler gestor que crea una conexión con cierto tipo e
 * información adicional.
 *
 * @return instancia de URL.
 **/
   @SneakyThrows
   public static URL parseUrlWithHandler(String url,URLStreamHandler handler)
   {
      try
      {
         URI uri;
         uri = new URI(url);
         return new URL(null,uri.toString(),handler);
      }
      catch (URISyntaxException exception)
      {
         MalformedURLException urlException;

         urlException = new MalformedURLException(SystemInfo.messageOf(exception));
         urlException.setStackTrace(exception.getStackTrace());
         throw urlException;
      }
   }
}
