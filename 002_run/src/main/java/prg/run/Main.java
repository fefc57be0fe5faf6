/*
 * Starts a packaged application from this launcher's folder, updating its jar from a web server
 * first. With no arguments it prints usage; "time" prints timestamps; "icon" writes a Linux
 * desktop entry. Otherwise main takes a jar name or URL, checks the remote copy's Last-Modified
 * header and downloads into a temporary file, then swaps it in. Only after that does it load the
 * jar's Main-Class in a new class loader. The _download.jar and _update.jar files beside the
 * target jar pass state between steps.
 */
package prg.run;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.jar.JarFile;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class Main {

  public static void main(String[] args) throws IOException, ClassNotFoundException,
       IllegalAccessException, InterruptedException, NoSuchMethodException, InvocationTargetException,
       URISyntaxException {
    if (args.length == 0) {
      System.out.println("Parámetros ejecución: nombre_aplicación [parámetros_de_la_aplicación]");
      System.out.println("Parámetros icono Linux: icon nombre_aplicacion icono.png descripción");
      System.out.println("Parámetros Run-LastModified: time");
      System.exit(0);
    }
    // Both values are null when Main is not loaded from a jar, and a File with a null parent
    // resolves the name against the working directory.
    File jarFile = locateJar();
    String jarDir = parentDir(jarFile);
    String param1 = args[0];

    // Each special mode needs an exact argument count; "time" with extra arguments falls through
    // and is launched as an application name.
    if ("time".equals(param1) && args.length == 1) {
      printInfo(jarFile);
      return;
    } else
    if ("icon".equals(param1) && args.length == 4) {
      createDesktopEntry(jarDir, args[1], args[2], args[3]);
      return;
    }

    String urlBase = "https://www.software.example/descargas/";
    String jarBaseName = param1;

    if (param1.startsWith("http")) {
      int idx = param1.lastIndexOf('/') + 1;
      urlBase = param1.substring(0, idx);
      jarBaseName = param1.substring(idx);
    }

    File targetJar = new File(jarDir, jarBaseName +".jar");

    downloadAndUpdate(jarDir, urlBase, jarBaseName, targetJar);
    // The application sees the remaining arguments, so "App -x" calls App's main with just "-x".
    runMainClass(targetJar, dropFirstArg(args));

  }

  /**
   * Returns the jar holding Main, or null when the class comes from a directory.
   */
  private static File locateJar() throws IOException, URISyntaxException {
    final String jarPrefix = "jar:";
    String resourceNameNoExt = Main.class.getName().replace('.', '/');
    String resourceNameWithExt = "/" + resourceNameNoExt + ".class";
    String resourceSuffixToStrip = "!" + resourceNameWithExt;

    URL url = Main.class.getResource(resourceNameWithExt);
    if (url == null) {
      throw new IOException("Recurso no encontrado: " + resourceNameWithExt);
    }

    String jarFileUrl = url.toString();
    // For "jar:file:/opt/Run.jar!/prg/run/Main.class", stripping the prefix and suffix leaves
    // "file:/opt/Run.jar", which is turned into a File through a URI.
    if (jarFileUrl.startsWith(jarPrefix) && jarFileUrl.endsWith(resourceSuffixToStrip)) {
      return new File(new URI(jarFileUrl.substring(jarPrefix.length(),
          jarFileUrl.length() - resourceSuffixToStrip.length())));
    } else {
      return null;
    }
  }

  private static String parentDir(File file) {
    return file == null ? null : file.getParent();
  }

  private static void printInfo(File jarFile) throws IOException {
    if (jarFile == null) {
      throw new IOException("No se está ejecutando 'Run.jar'.");
    } else {
      // Both values are milliseconds since the epoch: the launcher jar's modification time, then
      // the current time.
      System.out.println("Run-LastModified: " + jarFile.lastModified());
      System.out.println("JarDate: " + System.currentTimeMillis());
    }
  }

  private static long parseLastModified(URLConnection conn) throws ParseException {
    // Locale.US lets English day and month names in the HTTP date parse whatever the default
    // locale is.
    SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
    String lastModifiedHeader = conn.getHeaderField("last-modified");
    // A missing header yields 0, which checkForUpdate treats as a missing remote file.
    return lastModifiedHeader == null ? 0 : sdf.parse(lastModifiedHeader).getTime();
  }

  private static String[] dropFirstArg(String[] args) {
    // args is never empty here, because main exits when there are no arguments.
    String[] subArgs = new String[args.length - 1];
    System.arraycopy(args, 1, subArgs, 0, subArgs.length);
    return subArgs;
  }

  private static void runMainClass(File targetJar, String[] args) throws IOException, ClassNotFoundException,
       IllegalAccessException, NoSuchMethodException, InvocationTargetException {
    String mainClass;
    // The jar is opened without signature checks and closed once the Main-Class attribute has been
    // read.
    try (
      JarFile jarFile = new JarFile(targetJar, false)
    ) {
      mainClass = jarFile.getManifest().getMainAttributes().getValue("Main-Class");
    }
    if (mainClass == null) {
      throw new IOException("No se ha definido: Main-Class");
    }
    URL[] urls = { targetJar.toURI().toURL() };
    // Created with the one-argument constructor, so its parent is the system class loader. It
    // stays open because the launched application keeps running from it.
    URLClassLoader cl = new URLClassLoader(urls);
    cl.setDefaultAssertionStatus(true);
    // Code in the application that loads through the context class loader then finds classes in
    // its own jar.
    Thread.currentThread().setContextClassLoader(cl);
    Class<?> realMainClass = cl.loadClass(mainClass);

    Method mainMethod = realMainClass.getMethod("main", String[].class);
    // The cast passes the array as the single main argument instead of spreading it as varargs.
    mainMethod.invoke(null, (Object) args);
  }

  /**
   * Any failure while checking or applying an update shows an error and ends the process with
   * status 0, so the application only runs after both steps finish.
   */
  private static void downloadAndUpdate(String jarDir, String urlBase, String jarBaseName, File targetJar)
      throws InterruptedException, InvocationTargetException {
    try {
      checkForUpdate(jarDir, urlBase, jarBaseName, targetJar);
      applyUpdate(jarDir, jarBaseName, targetJar);
      return;
    } catch (Throwable ex) {
      ProgressDialog.showError(ex);
    }
    System.exit(0);
  }

  /**
   * Installs an update left by downloadJar, if one exists, after comparing its signer with that of
   * the current jar.
   */
  private static void applyUpdate(String jarDir, String jarBaseName, File targetJar)
      throws IOException, InterruptedException, InvocationTargetException {
    File updateJar = new File(jarDir, jarBaseName + "_update.jar");
    if (!updateJar.exists()) {
      return;
    }

    try {
      Object dialog = ProgressDialog.showVerifying(jarBaseName);
      try {
        CertInfo ci1;
        try {
          // If the current jar is missing or unreadable, the launcher's own Run.jar signer becomes
          // the reference.
          ci1 = CertInfo.fromJar(new File(jarDir, jarBaseName +".jar"));
        } catch (Exception ex) {
          ci1 = null;
        }
        CertInfo ci2 = CertInfo.fromJar(updateJar);
        if (ci1 == null) {
          ci1 = CertInfo.fromJar(new File(jarDir, "Run.jar"));
        }

        // If the warning calls return, the update is still installed after a signer mismatch or a
        // failed check.
        ProgressDialog.hideDialog(dialog);
        if (!ci2.equals(ci1)) {
          ProgressDialog.warnCertificateChanged(jarBaseName, ci2);
        }
      } catch (Exception ex) {
        ProgressDialog.warnVerificationFailed(jarBaseName, ex);
      } finally {
        ProgressDialog.closeDialog(dialog);
      }
      // The old jar is removed first because renameWithRetry gives up when its destination exists.
      deleteWithRetry(targetJar);
      if (!renameWithRetry(updateJar, targetJar)) {
        throw new IOException("No se ha podido actualizar.");
      }
    } finally {
      // This runs on every path; after a successful rename the update file no longer exists and
      // the delete just returns false.
      deleteWithRetry(updateJar);
    }
  }

  private static void checkForUpdate(String jarDir, String urlBase, String jarBaseName, File targetJar)
      throws IOException, InterruptedException, InvocationTargetException, KeyManagementException,
      NoSuchAlgorithmException, ParseException {
    // For the default server only the listed names are checked; any other name skips the update
    // and runs the local jar. Custom base URLs are always checked.
    if (urlBase.equals("https://www.software.example/descargas/")) {
      switch (jarBaseName) {
        case "ContC":
        case "FactC":
        case "GestC":
        case "Dore":
        case "Ftex":
        case "IDulces":
        case "Lirios":
        case "SoporteMenu":
          break;
        default:
          return;
      }
    }

    URLConnection remoteConn;
    int contentLength;
    long remoteLastModified;

    String jarFileName = jarBaseName +".jar";
    remoteConn = openConnectionSecure(urlBase + jarFileName, jarBaseName);
    remoteLastModified = parseLastModified(remoteConn);
    contentLength = remoteConn.getContentLength();

    if (remoteLastModified == 0) {
      throw new IOException("No existe:\n" + urlBase + jarFileName);
    }

    // Differences under two seconds count as equal: local 1000000500 ms against remote 1000001000
    // ms differs by 500, so no download. downloadJar copies the remote time onto the file so that
    // later checks match.
    if (Math.abs(targetJar.lastModified() - remoteLastModified) < 2000) {
      return;
    }
    ProgressDialog dialog = ProgressDialog.open("Obteniendo una actualización de", jarBaseName, contentLength);
    try {
      downloadJar(jarDir, jarBaseName, remoteConn, remoteLastModified, contentLength, dialog);
    } finally {
      ProgressDialog.closeDialog(dialog);
    }
  }

  /**
   * Tries a normal connection first. If that fails, it retries with a permissive SSL setup and
   * asks the user before going on.
   */
  private static URLConnection openConnectionSecure(String url, String jarBaseName)
      throws IOException, InterruptedException, InvocationTargetException, KeyManagementException,
      NoSuchAlgorithmException {
    try {
      return openConnectionRetry(url, jarBaseName);
    } catch (Exception ex) {
      X509Certificate[] chain = new X509Certificate[1];
      // The JVM-wide defaults are saved so the finally block can put them back whether or not the
      // retry succeeds.
      SSLSocketFactory previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
      HostnameVerifier previousVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
      trustAllCertificates(chain);
      URLConnection result;
      try {
        // The connection is already connected inside openConnectionRetry, so restoring the
        // defaults afterwards does not change it.
        result = openConnectionRetry(url, jarBaseName);
      } finally {
        HttpsURLConnection.setDefaultSSLSocketFactory(previousFactory);
        HttpsURLConnection.setDefaultHostnameVerifier(previousVerifier);
      }
      StringBuilder errorMessage = new StringBuilder();
      errorMessage.append("<HTML>");
      errorMessage.append("<style type='text/css'>");
      errorMessage.append("body{font-family:sans-serif");
      errorMessage.append(";font-size:" + Ui.font.getSize());
      errorMessage.append(";}</style><p>");
      errorMessage.append("La conexión al servidor web no es de confianza.");
      errorMessage.append("<br><br>");
      errorMessage.append("El certificado no es válido y no se puede utilizar");
      errorMessage.append("<br>para verificar la identidad del servidor web.");
      // chain[0] is filled only if the installed trust manager stored a certificate, so the
      // details section is optional.
      if (chain[0] != null) {
        CertInfo certificateInfo = new CertInfo(chain[0]);
        errorMessage.append("<br><br>Estos son los datos del certificado:");
        errorMessage.append("<ul>");
        errorMessage.append("<li>Servidor web:<br>");
        errorMessage.append(certificateInfo.subjectName());
        errorMessage.append("<br><small>&nbsp;</small>");
        errorMessage.append("<li>Verificado por:<br>");
        errorMessage.append(certificateInfo.issuerName());
        errorMessage.append("<br><small>&nbsp;</small>");
        errorMessage.append("<li>Periodo de validez:<br>");
        errorMessage.append("desde ");
        errorMessage.append(certificateInfo.notBefore());
        errorMessage.append(" hasta ");
        errorMessage.append(certificateInfo.notAfter());
        errorMessage.append("</ul>");
      }
      errorMessage.append("</HTML>");

      // Declining prints the first connection error and exits with status 0.
      if (!ProgressDialog.confirm("Advertencia de seguridad", errorMessage.toString())) {
        ex.printStackTrace();
        System.exit(0);
      }
      return result;
    }
  }

  /**
   * Retries about once a second: attempts run while the counter is 1 to 30, and the failure at 31
   * is rethrown, so 31 attempts with 30 sleeps.
   */
  private static URLConnection openConnectionRetry(String url, String jarBaseName)
      throws IOException, InterruptedException, InvocationTargetException {
    int segundos = 1;
    int segTotal = 30;
    ProgressDialog dialog = null;
    while (true) {
      try {
        URLConnection result;
        URL remoteUrl = toUrl(url);
        result = remoteUrl.openConnection();
        result.setReadTimeout(5000);
        result.connect();
        return result;
      } catch (IOException ex) {
        if (segundos > segTotal) {
          throw ex;
        } else {
          if (dialog == null) {
            // The wait dialog appears only after the first failure, and its progress counts
            // seconds out of 30.
            dialog = ProgressDialog.open("Esperando conexión de red para", jarBaseName, segTotal);
          }
          dialog.setProgress(segundos);
          Thread.sleep(1000);
        }
      }
      segundos++;
    }
  }

  /**
   * Rewraps URI syntax errors as MalformedURLException, keeping the message or, if empty, the
   * exception text, plus the stack trace.
   */
  private static URL toUrl(String url) throws MalformedURLException {
    try {
      return new URI(url).toURL();
    } catch (URISyntaxException e) {
      String msg = e.getMessage();
      if (msg == null || msg.length() == 0) {
        msg = e.toString();
      }
      MalformedURLException mue = new MalformedURLException(msg);
      mue.setStackTrace(e.getStackTrace());
      throw mue;
    }
  }

  /**
   * The factory and hostname verifier become the defaults for every later HttpsURLConnection until
   * openConnectionSecure restores them.
   */
  private static void trustAllCertificates(final X509Certificate[] chain) throws KeyManagementException,
      NoSuchAlgorithmException {
    TrustManager trustManager = new CapturingTrustManager(chain);
    TrustManager[] installTrust = new TrustManager[] { trustManager };

    SSLContext sslContext = SSLContext.getInstance("SSL");
    sslContext.init(null, installTrust, new SecureRandom());
    SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
    HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
    // Accepts any host name, whatever the certificate says.
    HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
      @Override
      public boolean verify(String string, SSLSession ssls) {
        return true;
      }
    });
  }

  private static void downloadJar(String jarDir, String jarBaseName, URLConnection remoteConn, long remoteLastModified,
      int contentLength, ProgressDialog dialog) throws IOException {
    // Data goes to _download.jar and is renamed to _update.jar only when complete, so applyUpdate
    // never sees a partial file.
    File downloadJar = new File(jarDir, jarBaseName + "_download.jar");
    File updateJar = new File(jarDir, jarBaseName + "_update.jar");
    if (updateJar.exists() && !deleteWithRetry(updateJar)) {
      throw new AssertionError("No se ha podido borrar: " + updateJar);
    }

    final byte[] buf = new byte[4096];
    int total = 0;
    long lastPost = System.currentTimeMillis();
    try (
      InputStream in = remoteConn.getInputStream();
      OutputStream out = new FileOutputStream(downloadJar)
    ) {
      // A negative content length means the size is unknown, so reading stops at end of stream.
      // With a known size, an early end of stream is an error.
      while (contentLength < 0 || total < contentLength) {
        int count = in.read(buf);
        if (count == -1) {
          if (contentLength < 0) {
            break;
          }
          throw new IOException("Error de actualización.");
        }
        out.write(buf, 0, count);
        total += count;

        // Progress updates are limited to about one every 200 ms; the call after the loop shows
        // the final total.
        if (System.currentTimeMillis() - lastPost > 200) {
          lastPost = System.currentTimeMillis();
          dialog.setProgress(total);
        }
      }
    }
    dialog.setProgress(total);
    if (!renameWithRetry(downloadJar, updateJar)) {
      throw new IOException("No se ha podido renombrar a: " + updateJar);
    }
    updateJar.setLastModified(remoteLastModified);
  }

  /**
   * Moves newFile onto oldFile. It fails at once if the destination exists, otherwise it retries
   * ten times 100 ms apart.
   */
  private static boolean renameWithRetry(File newFile, File oldFile) {
    if (newFile.renameTo(oldFile)) {
      return true;
    } else if (oldFile.exists()) {
      return false;
    } else {
      for (int i = 0; i < 10; i++) {
        try {
          Thread.sleep(100);
          if (!newFile.renameTo(oldFile)) {
            continue;
          }
          return true;
        } catch (InterruptedException ex) {
          // With the interrupt flag set again, each later sleep throws at once, so the remaining
          // attempts run without waiting.
          Thread.currentThread().interrupt();
        }
      }
    }
    return false;
  }

  private static boolean deleteWithRetry(File file) {
    if (file.delete()) {
      return true;
    } else if (!file.exists()) {
      // A file that was already absent also gives false.
      return false;
    } else {
      for (int i = 0; i < 10; i++) {
        try {
          Thread.sleep(100);
          if (!file.delete()) {
            continue;
          }
          return true;
        } catch (InterruptedException ex) {
          Thread.currentThread().interrupt();
        }
      }
    }
    return false;
  }

  private static void createDesktopEntry(String jarDir, String jarName, String icono, String comment)
      throws IOException {
    // The entry goes in the folder above the launcher's folder, which must hold the run.sh the
    // entry executes.
    String uaBase = new File(jarDir).getParentFile().getAbsolutePath();

    String uaFileName = jarName.replace(' ', '_');
    if (uaFileName.startsWith("http:") || uaFileName.startsWith("https:")) {
      uaFileName = uaFileName.substring(uaFileName.lastIndexOf('/') + 1);
    }
    File ua = new File(uaBase, "run_" + uaFileName + ".desktop");
    try (
      PrintStream out = new PrintStream(ua, "UTF-8")
    ) {
      out.println("[Desktop Entry]");
      out.println("Version=1.0");
      out.println("Type=Application");
      out.println("Name=" + comment);
      out.println("Comment=");
      out.println("Exec=" + uaBase + "/run.sh" + " " + jarName);
      out.println("Icon=" + jarDir + "/" + icono);
      out.println("Path=" + jarDir);
      out.println("StartupNotify=true");
    }
    // chmod gets just the file name, which resolves against the process working directory.
    Runtime.getRuntime().exec(new String[] { "chmod", "+x", ua.getName() });
  }
}
