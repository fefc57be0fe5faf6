/*
 * Sends e-mail over SMTP. The constructor derives a default port from the security code. connect()
 * checks a shared throttle, validates the settings and builds an SmtpSession, and send() uses one
 * session for one message. A static map, guarded by a lock, records per settings key when session
 * creation last failed with an IOException, and that configuration is refused for the next 30
 * minutes. Static lookups return OAuth endpoints and credentials for the one recognised host, and
 * refreshAccessToken uses them to exchange a refresh token for an access token over HTTP.
 */
package lib.util;

import accounting.Json;
import accounting.UrlUtil;
import lombok.SneakyThrows;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * La clase <code>SmtpMailer</code> es un cliente SMTP que permite el envío de correos electrónicos.
 */
public class SmtpMailer {
   final String host;
   final int port;
   final String username;
   /**
    * Raw password bytes; validate requires them to be non-empty, and cacheKey folds them into the
    * throttle key.
    */
   final byte[] password;
   /**
    * Security code: "T", "S" or null. When no port is given, it selects the default port.
    */
   final String security;
   final boolean startTls;
   final String sender;
   final String replyTo;
   final boolean debug;

   public SmtpMailer(String host, Integer port, String username, byte[] password, String security, boolean startTls, String sender) {
      this(host, port, username, password, security, startTls, sender, null);
   }

   public SmtpMailer(String host, Integer port, String username, byte[] password, String security, boolean startTls, String sender, String replyTo) {
      this(host, port, username, password, security, startTls, sender, replyTo, false);
   }

   /**
    * Only a null port triggers the security check: "T" gives 587, "S" gives 465, null gives 25,
    * and any other code throws. With an explicit port, any security value is accepted.
    */
   public SmtpMailer(String host, Integer port, String username, byte[] password, String security, boolean startTls, String sender, String replyTo, boolean debug) {
      if (port == null) {
         if ("T".equals(security)) {
            port = 587;
         } else if ("S".equals(security)) {
            port = 465;
         } else {
            if (security != null) {
               throw new IllegalArgumentException();
            } else {
               port = 25;
            }
         }
      }

      this.host = host;
      this.port = port;
      this.username = username;
      this.password = password;
      this.security = security;
      this.startTls = startTls;
      // The sender is trimmed, and null stays null, so validate still catches a missing sender.
      this.sender = sender == null ? null : sender.trim();
      this.replyTo = replyTo;
      this.debug = debug;
   }

   /**
    * Checks, in order, host, username, a non-empty password and sender. The first missing one
    * raises IllegalArgumentException with a Spanish message; port and replyTo are not checked.
    */
   public void validate() {
      if (this.host == null) {
         throw new IllegalArgumentException("No se ha indicado el servidor de correo saliente (SMTP).");
      } else {
         if (this.username == null) {
            throw new IllegalArgumentException("No se ha indicado el usuario del servidor de correo.");
         } else if (this.password != null && this.password.length != 0) {
            if (this.sender == null) {
               throw new IllegalArgumentException("No se ha indicado el remitente del e-mail.");
            }
         } else {
            throw new IllegalArgumentException("No se ha indicado la contraseña del usuario del correo.");
         }
      }
   }

   private static final LockFactory lockProvider = new LockFactory();
   /**
    * Maps cacheKey() strings to the millisecond time of the last failed attempt. The map is raw,
    * so values are cast to Long when read.
    */
   private static final Map attempts = new HashMap();

   @SneakyThrows
   private void checkThrottle() {
      String key = this.cacheKey();
      long staleMs = 1000L * 60 * 30; // 30 min.
      long minDate = System.currentTimeMillis() - staleMs;
      Long timeMs;

      // Under the shared lock, removes every entry older than minDate, so the map only keeps
      // failures from the last 30 minutes, then reads this key.
      try (LockHandle lock = lockProvider.acquire()) {
         for (Iterator i = attempts.entrySet().iterator(); i.hasNext();) {
            if ((Long) ((Map.Entry) i.next()).getValue() < minDate) {
               i.remove();
            }
         }
         timeMs = (Long) attempts.get(key);
      }

      if (timeMs != null) {
         // remaining is the time until the entry expires. A failure 10 minutes ago leaves 20
         // minutes, reported as "20 min.". With one second or less left, formatted is null and the
         // call goes ahead.
         long remaining = timeMs - minDate;
         String formatted = remaining > 60000 ? (remaining / 60000 + " min.") : (remaining > 1000 ? (remaining / 1000 + " seg.") : null);
         if (formatted != null) {
            throw new IOException("La configuración del envío de e-mail no funcionó en un intento anterior.\n\nPara evitar que el servidor SMTP bloquee su IP, no podrá realizar un nuevo intento hasta dentro de " + formatted);
         }
      }
   }

   /**
    * Stores the current time under this configuration's key, replacing any earlier failure time.
    */
   private void recordAttempt() {
      String key = this.cacheKey();
      long timeMs = System.currentTimeMillis();
      try (LockHandle lock = lockProvider.acquire()) {
         attempts.put(key, timeMs);
      }
   }

   /**
    * Builds the key from every connection setting, for example "u:h:587:TT" followed by the Base64
    * password. Changing any setting gives a fresh key that is not throttled.
    */
   private String cacheKey() {
      StringBuilder sb = new StringBuilder();
      sb.append(this.username).append(':');
      sb.append(this.host).append(':');
      sb.append(this.port).append(':');
      sb.append(this.security == null ? "N" : this.security);
      sb.append(this.startTls ? "T" : "N");
      if (this.password != null) {
         sb.append(Base64.getEncoder().encodeToString(this.password));
      }
      return sb.toString();
   }

   /**
    * The throttle is checked before validation, so a blocked configuration fails even if its
    * settings are complete.
    */
   public SmtpSession connect() throws SocketException {
      this.checkThrottle();
      try {
         this.validate();
         return new SmtpSession(this);
      } catch (IOException e) {
         // Only an IOException records a failure. The IllegalArgumentException from validate
         // passes through without throttling later attempts.
         this.recordAttempt();
         throw e;
      }
   }

   /**
    * Closes the session on both paths. If sending fails, a failure from close is attached as
    * suppressed to the original error, which is then rethrown.
    */
   public void send(String receiver, String subject, String body, FileAttachment... attachs) throws InterruptedIOException, SocketException {
      SmtpSession session = this.connect();

      try {
         session.send(receiver, subject, body, attachs);
      } catch (Throwable e) {
         try {
            session.close();
         } catch (Throwable closeError) {
            e.addSuppressed(closeError);
         }

         throw e;
      }

      session.close();
   }

   /**
    * The host is lower-cased, so matching ignores case. Here and in the lookups below, only
    * "smtp.gmail.com" is known and any other host throws IllegalArgumentException.
    */
   public static String getClientId(String host) {
      switch (host.toLowerCase()) {
         case "smtp.gmail.com":
            return "CLIENT_ID_PLACEHOLDER";
         default:
            throw new IllegalArgumentException(host);
      }
   }

   public static String getScope(String host) {
      switch (host.toLowerCase()) {
         case "smtp.gmail.com":
            // The scope is returned already URL-encoded, ready to be placed in a query string.
            return "https%3A%2F%2Fmail.google.com%2F";
         default:
            throw new IllegalArgumentException(host);
      }
   }

   public static String getClientSecret(String host) {
      switch (host.toLowerCase()) {
         case "smtp.gmail.com":
            return "CLIENT_SECRET_PLACEHOLDER";
         default:
            throw new IllegalArgumentException(host);
      }
   }

   public static String getAuthUrl(String host) {
      switch (host.toLowerCase()) {
         case "smtp.gmail.com":
            return "https://accounts.google.com/o/oauth2/v2/auth";
         default:
            throw new IllegalArgumentException(host);
      }
   }

   public static String getTokenUrl(String host) {
      switch (host.toLowerCase()) {
         case "smtp.gmail.com":
            return "https://oauth2.googleapis.com/token";
         default:
            throw new IllegalArgumentException(host);
      }
   }

   /**
    * Posts a form-encoded refresh_token grant to the host's token URL. The values are appended
    * exactly as they are, with no encoding done here.
    */
   final String refreshAccessToken(String refreshToken) throws IOException {
      StringBuilder sb = new StringBuilder();
      sb.append("client_id=");
      sb.append(getClientId(this.host));
      sb.append("&client_secret=");
      sb.append(getClientSecret(this.host));
      sb.append("&refresh_token=").append(refreshToken);
      sb.append("&grant_type=refresh_token");
      byte[] data = this.toUtf8Bytes(sb.toString());
      HttpURLConnection conn = (HttpURLConnection) UrlUtil.parseUrl(getTokenUrl(this.host)).openConnection();
      conn.setRequestMethod("POST");
      conn.setRequestProperty("charset", "utf-8");
      conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      conn.setDoOutput(true);

      try (OutputStream os = conn.getOutputStream()) {
         os.write(data);
         os.flush();
      }

      // Any status other than 200 raises IOException before the response body is read.
      if (conn.getResponseCode() != 200) {
         throw new IOException("POST request did not work.");
      } else {
         StringBuilder sb2;
         // Response lines are joined without separators before JSON parsing.
         try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));) {
            sb2 = new StringBuilder();

            String line;
            while ((line = br.readLine()) != null) {
               sb2.append(line);
            }
         }

         conn.disconnect();
         String result = sb2.toString();
         // A response without access_token raises IOException instead of returning null.
         String token = Json.parse(result).getString2("access_token");
         if (token == null) {
            throw new IOException("No se ha obtenido el token de acceso.");
         } else {
            return token;
         }
      }
   }

   /**
    * Encodes the form body as UTF-8, matching the charset header set on the request.
    */
   final byte[] toUtf8Bytes(String s) {
      return s.getBytes(StandardCharsets.UTF_8);
   }
}
