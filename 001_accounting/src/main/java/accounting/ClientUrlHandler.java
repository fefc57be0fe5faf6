package accounting;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import javax.net.ssl.HttpsURLConnection;

/***
 * Un objeto ClientUrlHandler produce objetos {@link URLConnection}
 * con conexiones TLS (HTTPS) mediante objetos SSLSocketFactory que
 * usan el certificado del usuario para que éste se autentifique ante
 * el servidor.
 **/
class ClientUrlHandler extends URLStreamHandler
{
   final ClientIdentity identity;

/*
** ClientUrlHandler - Constructor
*/
   ClientUrlHandler(ClientIdentity identity)
   {
      this.identity = identity;
   }

/*
** ClientUrlHandler.openConnection
*/
   @Override
   protected URLConnection openConnection(URL url)
      throws IOException
   {
      HttpsURLConnection result;
      String             address;

      address = url.toString();

      result = (HttpsURLConnection)UrlUtil.parseUrl(address).openConnection();
      result.setSSLSocketFactory(identity.getSocketFactory());
      result.setConnectTimeout(10000);

      return result;
   }
}
