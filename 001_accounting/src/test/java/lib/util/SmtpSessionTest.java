/*
 * Runs SmtpMailer against a small SMTP server on a loopback socket, served by a second thread.
 * talk returns every line that server read, so the tests can look for the AUTH, envelope, header
 * and body lines. One test sends HTML with an attachment; the other answers AUTH with 535 and
 * checks that a retry is refused.
 */
package lib.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Conversación SMTP contra un servidor mínimo escrito en la prueba. */

class SmtpSessionTest {
    /**
     * The AUTH PLAIN check below expects these bytes to arrive as clave€ re-encoded in UTF-8, so
     * the last byte becomes one character.
     */
    private static final byte[] PASSWORD = {'c', 'l', 'a', 'v', 'e', (byte) 0x80};

    @Test
    void sendsAuthenticatedHtmlMailWithAttachment (@TempDir Path dir) throws Exception
    {
        byte[] content = new byte[200];
        for (int i = 0; i < content.length; ++i) content[i] = (byte) i;
        File file = Files.write (dir.resolve ("informe.pdf"), content).toFile();

        List<String> lines = talk ("235 ok", mailer -> mailer.send ("a@ejemplo.example; b@ejemplo.example", "Recibos de €",
            "<html><body>Hola</body></html>", new FileAttachment (file, "informe.pdf")));

        assertTrue (lines.contains ("AUTH PLAIN " + base64 ("\0usuario\0clave€".getBytes (StandardCharsets.UTF_8))));
        assertTrue (lines.contains ("MAIL FROM:<empresa@ejemplo.example>"));
        assertTrue (lines.contains ("RCPT TO:<a@ejemplo.example>") && lines.contains ("RCPT TO:<b@ejemplo.example>"));
        assertTrue (lines.contains ("Subject: =?UTF-8?B?" + base64 ("Recibos de €".getBytes (StandardCharsets.UTF_8)) + "?="));
        assertTrue (lines.contains ("Content-Type: text/html; charset=UTF-8"));
        assertTrue (lines.contains (base64 ("<html><body>Hola</body></html>".getBytes (StandardCharsets.UTF_8))));
        assertTrue (lines.contains ("Content-Disposition: attachment; filename=\"informe.pdf\""));
        // Each 57-byte slice encodes to a full 76-character line, so the 200 bytes must arrive as
        // four lines, the last one from 29 bytes; this checks that the mailer wraps at the same
        // place.
        for (int i = 0; i < content.length; i += 57) {
            byte[] chunk = java.util.Arrays.copyOfRange (content, i, Math.min (i + 57, content.length));
            assertTrue (lines.contains (base64 (chunk)));
        }
        assertEquals ("QUIT", lines.get (lines.size() - 1));
    }

    @Test
    void rejectedLoginFailsAndBlocksRetries() throws Exception
    {
        List<String> lines = new ArrayList<>();
        // talk throws, so lines.addAll never runs, and the IOException from the first send reaches
        // assertThrows through talk.
        IOException error = assertThrows (IOException.class, () -> lines.addAll (talk ("535 credenciales", mailer -> {
            try {
                mailer.send ("a@ejemplo.example", "Asunto", "Texto");
            }
            finally {
                // This sits in finally, so the second attempt is checked while the first send's
                // exception is still on its way out.
                IOException again = assertThrows (IOException.class, () -> mailer.send ("a@ejemplo.example", "Asunto", "Texto"));
                assertTrue (again.getMessage().contains ("no podrá realizar un nuevo intento"));
            }
        })));
        assertTrue (error.getMessage().contains ("535 credenciales"));
    }

    private interface Client {
        void run (SmtpMailer mailer) throws Exception;
    }

    /** Atiende una conexión SMTP respondiendo authReply a AUTH y devuelve las líneas recibidas. */
    private static List<String> talk (String authReply, Client client) throws Exception
    {
        // Synchronized because the server thread writes the lines and the test thread reads them.
        List<String> lines = Collections.synchronizedList (new ArrayList<>());
        try (ServerSocket server = new ServerSocket (0, 1, InetAddress.getLoopbackAddress())) {
            Thread peer = new Thread (() -> serve (server, authReply, lines));
            peer.start();
            try {
                client.run (new SmtpMailer ("127.0.0.1", server.getLocalPort(), "usuario", PASSWORD, null, false,
                    "empresa@ejemplo.example"));
            }
            finally {
                // Joining makes the server's lines complete before they are returned, and the
                // 5-second limit keeps a stuck conversation from hanging the test.
                peer.join (5_000);
            }
        }
        return lines;
    }

    private static void serve (ServerSocket server, String authReply, List<String> lines)
    {
        try (Socket s = server.accept();
             BufferedReader in = new BufferedReader (new InputStreamReader (s.getInputStream(), StandardCharsets.UTF_8));
             Writer out = new OutputStreamWriter (s.getOutputStream(), StandardCharsets.UTF_8)) {
            reply (out, "220 prueba");
            boolean data = false;
            for (String line; (line = in.readLine()) != null; ) {
                lines.add (line);
                // Inside DATA every line, headers and body included, is recorded, and only a lone
                // dot ends it with 250.
                if (data) {
                    if (line.equals (".")) {data = false; reply (out, "250 aceptado");}
                }
                else if (line.startsWith ("EHLO")) reply (out, "250-prueba\r\n250 AUTH LOGIN PLAIN");
                else if (line.startsWith ("AUTH")) reply (out, authReply);
                else if (line.equals ("DATA")) {data = true; reply (out, "354 adelante");}
                else if (line.equals ("QUIT")) {reply (out, "221 adios"); break;}
                else reply (out, "250 ok");
            }
        }
        catch (IOException ex) {
            // A socket error is stored as a line, so it shows up in failing assertions instead of
            // vanishing with the thread.
            lines.add (ex.toString());
        }
    }

    private static void reply (Writer out, String text) throws IOException
    {
        out.write (text + "\r\n");
        // Each reply must be flushed because the client waits for it before it sends its next
        // command.
        out.flush();
    }

    private static String base64 (byte[] bytes) {return Base64.getEncoder().encodeToString (bytes);}
}
