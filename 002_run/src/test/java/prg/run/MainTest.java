/*
 * Builds Run.jar from the launcher's classes before each test and runs it with java -jar in a
 * separate process, with the app directory as the working directory. Helpers compile tiny Hello
 * programs into jars, serve jars over a local HTTP server with Last-Modified dates, and sign jars
 * with keytool and jarsigner. The tests cover the usage, time and icon commands, swapping in a
 * waiting update, a jar without Main-Class, downloads keyed on date, and a warning when an
 * update's signer changes.
 */
package prg.run;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Ejecuta el lanzador como lo hace el usuario: java -jar Run.jar ... */
class MainTest {

  @TempDir
  Path tmp;
  File dir;

  @BeforeEach
  void buildRunJar() throws Exception {
    dir = tmp.resolve("app").toFile();
    dir.mkdirs();
    // The location Main was loaded from is walked for regular files, and each goes into the jar
    // under a forward-slash entry name, as jar paths need.
    Path classes = Path.of(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    Manifest mf = manifest("prg.run.Main");
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(new File(dir, "Run.jar")), mf)) {
      for (Path p : Files.walk(classes).filter(Files::isRegularFile).toArray(Path[]::new)) {
        out.putNextEntry(new JarEntry(classes.relativize(p).toString().replace('\\', '/')));
        out.write(Files.readAllBytes(p));
      }
    }
  }

  private static Manifest manifest(String mainClass) {
    Manifest mf = new Manifest();
    mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    if (mainClass != null) {
      mf.getMainAttributes().put(Attributes.Name.MAIN_CLASS, mainClass);
    }
    return mf;
  }

  /** Un programa mínimo que escribe su saludo y sus argumentos. */
  private File appJar(String name, String greeting, boolean withMainClass) throws IOException {
    Path src = tmp.resolve("src-" + greeting);
    Files.createDirectories(src);
    Path java = src.resolve("Hello.java");
    Files.writeString(java, "public class Hello { public static void main(String[] a) {"
        + " System.out.println(\"" + greeting + " \" + String.join(\",\", a)); } }");
    // Each greeting gets its own source folder, so jars built with different greetings never share
    // a Hello.class.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", src.toString(), java.toString()));
    // A name that contains a slash is taken as a path as given, and any other name lands in the
    // app directory.
    File jar = new File(name.contains("/") ? name : new File(dir, name).getPath());
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar),
        manifest(withMainClass ? "Hello" : null))) {
      out.putNextEntry(new JarEntry("Hello.class"));
      out.write(Files.readAllBytes(src.resolve("Hello.class")));
    }
    return jar;
  }

  private String[] run(String... args) throws Exception {
    List<String> cmd = new ArrayList<>(List.of(javaTool("java"), "-Djava.awt.headless=true", "-jar",
        new File(dir, "Run.jar").getPath()));
    cmd.addAll(Arrays.asList(args));
    Process p = new ProcessBuilder(cmd).directory(dir).redirectError(tmp.resolve("err.txt").toFile()).start();
    // Stdout is read to the end before waitFor, so a full pipe cannot block the child, while
    // stderr goes to a file; the result holds stdout, stderr and the exit code as text.
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    int rc = p.waitFor();
    return new String[] { out, Files.readString(tmp.resolve("err.txt")), Integer.toString(rc) };
  }

  private static String javaTool(String name) {
    return System.getProperty("java.home") + File.separator + "bin" + File.separator + name;
  }

  @Test
  void usageTimeAndIcon() throws Exception {
    assertTrue(run()[0].contains("Parámetros ejecución: nombre_aplicación"));
    String time = run("time")[0];
    // The time command must print Run.jar's modification time in milliseconds.
    assertTrue(time.contains("Run-LastModified: " + new File(dir, "Run.jar").lastModified()), time);
    assertTrue(time.contains("JarDate: "), time);

    run("icon", "App", "icon.png", "Mi programa");
    // The desktop file is written to tmp, the parent of the app directory, and its Exec line runs
    // run.sh from there.
    String desktop = Files.readString(tmp.resolve("run_App.desktop"));
    assertTrue(desktop.contains("Exec=" + tmp.toFile().getAbsolutePath() + "/run.sh App"), desktop);
    assertTrue(desktop.contains("Icon=" + dir.getPath() + "/icon.png"), desktop);
    assertTrue(desktop.contains("Path=" + dir.getPath()), desktop);
    assertTrue(desktop.contains("Name=Mi programa"), desktop);
  }

  @Test
  void runsTheApplicationAndSwapsAWaitingUpdate() throws Exception {
    appJar("Hola.jar", "v1", true);
    assertEquals("v1 a,b", run("Hola", "a", "b")[0].trim());

    appJar("Hola_update.jar", "v2", true);
    // Hola_update.jar takes Hola.jar's place before the run, so v2 starts at once and the update
    // file is gone.
    assertEquals("v2 c", run("Hola", "c")[0].trim());
    assertFalse(new File(dir, "Hola_update.jar").exists());
    // With no arguments the output is "v2 " plus a newline; trim would drop that space, so only
    // the newlines are removed.
    assertEquals("v2 ", run("Hola")[0].replace("\n", ""));
  }

  @Test
  void missingMainClassFails() throws Exception {
    appJar("Roto.jar", "x", false);
    String[] r = run("Roto");
    assertNotEquals("0", r[2]);
    assertTrue(r[1].contains("No se ha definido: Main-Class"), r[1]);
  }

  /** Sirve los archivos de 'served' con su fecha como Last-Modified; cuenta las descargas. */
  private HttpServer serve(File served, AtomicInteger downloads) throws IOException {
    return serve(served, downloads, false);
  }

  /** Con chunked, sin Content-Length (respuesta por trozos). */
  private HttpServer serve(File served, AtomicInteger downloads, boolean chunked) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", ex -> {
      File f = new File(served, ex.getRequestURI().getPath().substring(1));
      if (!f.isFile()) {
        // A length of -1 sends the 404 without a body.
        ex.sendResponseHeaders(404, -1);
      } else {
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        ex.getResponseHeaders().add("Last-Modified", sdf.format(f.lastModified()));
        byte[] body = Files.readAllBytes(f.toPath());
        // A length of 0 makes HttpServer send the body in chunks with no Content-Length.
        ex.sendResponseHeaders(200, chunked ? 0 : body.length);
        ex.getResponseBody().write(body);
        downloads.incrementAndGet();
      }
      ex.close();
    });
    server.start();
    return server;
  }

  @Test
  void downloadsANewerJarOnlyWhenTheDateDiffers() throws Exception {
    File served = tmp.resolve("web").toFile();
    served.mkdirs();
    File remote = appJar(new File(served, "Web.jar").getPath(), "remoto", true);
    remote.setLastModified(1_700_000_000_000L);
    AtomicInteger downloads = new AtomicInteger();
    HttpServer server = serve(served, downloads);
    try {
      String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
      appJar("Web.jar", "local", true);
      // The local jar's date differs from the served one, so the remote jar is fetched and run,
      // and its Last-Modified date is set on the local file.
      assertEquals("remoto 1", run(base + "Web", "1")[0].trim());
      assertEquals(1_700_000_000_000L, new File(dir, "Web.jar").lastModified());

      appJar(remote.getPath(), "otro", true).setLastModified(1_700_000_000_000L);
      // The served jar changes but keeps its date, so the launcher does not fetch it and the
      // earlier remote copy still runs.
      assertEquals("remoto 2", run(base + "Web", "2")[0].trim(), "misma fecha: no se descarga");

      String[] missing = run(base + "Nada");
      assertTrue(missing[1].contains("No existe:"), missing[1]);
      // The launcher must report a missing jar as a message on stderr, not as a stack trace.
      assertFalse(missing[1].contains("\tat "), "un diálogo de error, no una traza");
    } finally {
      server.stop(0);
    }
    // A new date forces a download, this time from the chunked server, to check that the body is
    // read whole without a length.
    remote.setLastModified(1_800_000_000_000L);
    HttpServer chunked = serve(served, downloads, true);
    try {
      assertEquals("otro 3", run("http://127.0.0.1:" + chunked.getAddress().getPort() + "/Web", "3")[0].trim(),
          "sin Content-Length se descarga entero");
    } finally {
      chunked.stop(0);
    }
  }

  private void sign(File jar, String alias) throws Exception {
    File ks = tmp.resolve(alias + ".p12").toFile();
    // The keystore is kept per alias, so a second signing with the same alias reuses the same key
    // and certificate.
    if (!ks.exists()) {
      assertEquals(0, new ProcessBuilder(javaTool("keytool"), "-genkeypair", "-keystore", ks.getPath(),
          "-storepass", "secreto", "-storetype", "PKCS12", "-alias", alias, "-keyalg", "RSA", "-dname",
          "CN=" + alias, "-validity", "30").start().waitFor());
    }
    assertEquals(0, new ProcessBuilder(javaTool("jarsigner"), "-keystore", ks.getPath(), "-storepass", "secreto",
        jar.getPath(), alias).start().waitFor());
  }

  @Test
  void anUpdateSignedByAnotherCertificateWarns() throws Exception {
    sign(appJar("Firmado.jar", "uno", true), "empresa");
    sign(appJar("Firmado_update.jar", "dos", true), "empresa");
    // The first run swaps in the update, and both jars carry the empresa certificate, so no
    // warning appears.
    String[] same = run("Firmado");
    assertEquals("dos", same[0].trim());
    assertFalse(same[1].contains("Advertencia"), same[1]);

    sign(appJar("Firmado_update.jar", "tres", true), "otra");
    // Firmado.jar, swapped in by the earlier run, is now signed by empresa and the new update by
    // otra; the update still runs, but stderr warns and names CN=otra.
    String[] other = run("Firmado");
    assertEquals("tres", other[0].trim());
    assertTrue(other[1].contains("Advertencia de seguridad") && other[1].contains("CN=otra"), other[1]);
  }
}
