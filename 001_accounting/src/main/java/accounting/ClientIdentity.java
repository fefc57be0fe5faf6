package accounting;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import lib.util.ByteDecoder;
import lib.util.LockFactory;
import lib.util.LockHandle;
import lib.util.SystemInfo;

import lombok.SneakyThrows;

/***
 * El objeto ClientIdentity agrupa los certificados y claves privadas
 * necesarios para conectarse por TLS (HTTPS) a un servidor
 **/
public final class ClientIdentity
{
   private final KeyStore           keyStore;
   private final char[]             password;
   private final X509Certificate    certificate;
   private final Certificate[]      chain;
   private final PrivateKey         privateKey;
   private SSLSocketFactory socketFactory;
   private final LockFactory        lock = new LockFactory();

/**
 * Crea un nuevo bloque de identidad a partir del contenido de un
 * archivo PKCS12.
 *
 * @param contents segmento de memoria del contenido del archivo PKCS12
 * @param password contraseña
 **/
   public ClientIdentity(byte[] contents,byte[] password)
   {
      this(contents,ByteDecoder.decode(password));
   }

/**
 * Crea un nuevo bloque de identidad a partir del contenido de un
 * archivo PKCS12.
 *
 * @param contents segmento de memoria del contenido del archivo PKCS12
 * @param password contraseña
 **/
   public ClientIdentity(byte[] contents,String password)
   {
      this(contents,password.toCharArray());
   }

/**
 * Crea un nuevo bloque de identidad a partir del contenido de un
 * archivo PKCS12.
 *
 * @param contents segmento de memoria del contenido del archivo PKCS12
 * @param password contraseña
 **/
   public ClientIdentity(byte[] contents,char[] password)
   {
      this(new ByteArrayInputStream(contents),password);
   }

/*
** ClientIdentity - Constructor
**
** Carga el almacén PKCS12 y toma el certificado, la cadena y la clave
** privada del primer alias.
*/
   @SneakyThrows
   private ClientIdentity(InputStream input,char[] password)
   {
      this.password = password;

      try
      {
         String alias;

         keyStore    = KeyStore.getInstance("PKCS12");
         keyStore.load(input,this.password);
         alias       = keyStore.aliases().nextElement();
         certificate = (X509Certificate)keyStore.getCertificate(alias);
         chain       = keyStore.getCertificateChain(alias);
         privateKey  = (PrivateKey)keyStore.getKey(alias,this.password);
      }
      catch (GeneralSecurityException exception)
      {
         throw SystemInfo.wrapSecurity(exception);
      }
      finally
      {
         input.close();
      }
   }

/**
 * Emplea el certificado de identidad para crear un URL cuyas
 * conexiones {@link URLConnection} lo usan para autentificarse ante
 * el servidor.
 *
 * @param url cadena que especifica la ruta del URL.
 *
 * @return instancia de URL.
 **/
   public URL openUrl(String url)
   {
      return UrlUtil.parseUrlWithHandler(url,new ClientUrlHandler(this));
   }

/**
 ** Retorna el certificado de identidad de este bloque.
 **/
   public X509Certificate getCertificate()
   {
      return certificate;
   }

/**
 ** Retorna la cadena de los certificados por los cuales se llega al
 ** certificado del cliente y que lo autentifica.
 **/
   public Certificate[] getCertificateChain()
   {
      return chain;
   }

/**
 ** Retorna la clave privada de este bloque.
 **/
   public PrivateKey getPrivateKey()
   {
      return privateKey;
   }

/*
** ClientIdentity.getSocketFactory
*/
   final SSLSocketFactory getSocketFactory()
      throws IOException
   {
      try (LockHandle handle = lock.acquire())
      {
         if (socketFactory != null)
            return socketFactory;

         try
         {
            KeyManagerFactory keyManagerFactory;
            KeyManager[]      keyManagers;
            SSLContext        context;

            keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory
                                                                 .getDefaultAlgorithm());
            keyManagerFactory.init(keyStore,password);

            keyManagers = keyManagerFactory.getKeyManagers();
            context     = SSLContext.getInstance("TLS");
            context.init(keyManagers,null,null);

            socketFactory = context.getSocketFactory();
            return socketFactory;
         }
         catch (GeneralSecurityException exception)
         {
            throw SystemInfo.wrapSecurity(exception);
         }
      }
   }
}
