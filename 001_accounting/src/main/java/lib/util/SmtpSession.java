package lib.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import lombok.SneakyThrows;

/** Conversación SMTP de un {@link SmtpMailer}: conecta al crearse y envía mensajes hasta close().
 Seguridad: "S" es SSL desde el principio, "T" obliga a STARTTLS y sin ella se usa STARTTLS solo
 si startTls está activado y el servidor lo ofrece; el certificado y el nombre del servidor se
 comprueban siempre. Se autentica con AUTH PLAIN o LOGIN (la clave guardada se decodifica con
 {@link ByteDecoder}); con smtp.gmail.com la clave es el token de refresco OAuth y se usa XOAUTH2.
 El cuerpo va en base64 como text/html si empieza por &lt;html, si no como text/plain, y los
 adjuntos como partes base64 de un multipart/mixed. Los rechazos del servidor se lanzan como
 IOException con su respuesta. */

public final class SmtpSession implements AutoCloseable {
    private static final int TIMEOUT = 60_000;

    private final SmtpMailer mailer;
    private Socket socket;
    private BufferedReader in;
    private Writer out;

    @SneakyThrows
    SmtpSession (SmtpMailer mailer) throws SocketException
    {
        this.mailer = mailer;
        try {
            open();
        }
        catch (IOException | RuntimeException ex) {
            close();
            throw ex;
        }
    }

    private void open() throws IOException
    {
        boolean ssl = "S".equals (mailer.security);
        socket = ssl ? SSLSocketFactory.getDefault().createSocket() : new Socket();
        socket.connect (new InetSocketAddress (mailer.host, mailer.port), TIMEOUT);
        if (ssl) startHandshake ((SSLSocket) socket);
        openStreams();
        reply (220);
        String features = hello();
        if ("T".equals (mailer.security) || !ssl && mailer.startTls && hasFeature (features, "STARTTLS")) {
            command ("STARTTLS", 220);
            SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
            socket = factory.createSocket (socket, mailer.host, mailer.port, true);
            startHandshake ((SSLSocket) socket);
            openStreams();
            features = hello();
        }
        authenticate (features);
    }

    /** Envía un mensaje a uno o más destinatarios separados por comas o puntos y coma. */
    @SneakyThrows
    public void send (String to, String subject, String body, FileAttachment... attachs)
        throws InterruptedIOException, SocketException
    {
        command ("MAIL FROM:<" + mailer.sender + ">", 250);
        for (String address : to.split ("[,;]"))
            if (!address.isBlank()) command ("RCPT TO:<" + address.trim() + ">", 250, 251);
        command ("DATA", 354);

        String boundary = "=_part_" + System.nanoTime();
        boolean html = body.trim().regionMatches (true, 0, "<html", 0, 5);
        header ("Date", new SimpleDateFormat ("EEE, d MMM yyyy HH:mm:ss Z", Locale.US).format (new Date()));
        header ("From", mailer.sender);
        header ("To", to);
        if (mailer.replyTo != null) header ("Reply-To", mailer.replyTo);
        header ("Subject", encodeWord (subject));
        header ("MIME-Version", "1.0");
        if (attachs.length > 0) {
            header ("Content-Type", "multipart/mixed; boundary=\"" + boundary + "\"");
            out.write ("\r\n--" + boundary + "\r\n");
        }
        header ("Content-Type", (html ? "text/html" : "text/plain") + "; charset=UTF-8");
        header ("Content-Transfer-Encoding", "base64");
        out.write ("\r\n" + Base64.getMimeEncoder().encodeToString (body.getBytes (StandardCharsets.UTF_8)) + "\r\n");
        for (FileAttachment attach : attachs) {
            String name = encodeWord (attach.getName());
            out.write ("--" + boundary + "\r\n");
            header ("Content-Type", "application/octet-stream; name=\"" + name + "\"");
            header ("Content-Transfer-Encoding", "base64");
            header ("Content-Disposition", "attachment; filename=\"" + name + "\"");
            attach.writeBase64 (out);
            out.write ("\r\n");
        }
        if (attachs.length > 0) out.write ("--" + boundary + "--\r\n");
        command (".", 250);
    }

    /** Se despide del servidor y cierra la conexión; un fallo al despedirse no afecta a lo enviado. */
    @Override
    public void close()
    {
        try (Socket s = socket) {
            if (out != null) command ("QUIT", 221);
        }
        catch (IOException ex) {
            debug ("QUIT: " + ex);
        }
    }

    private String hello() throws IOException
    {
        String name = SystemInfo.hostName();
        return command ("EHLO " + (name == null ? "localhost" : name), 250);
    }

    private void authenticate (String features) throws IOException
    {
        String password = ByteDecoder.decode (mailer.password);
        if ("smtp.gmail.com".equalsIgnoreCase (mailer.host)) {
            String token = mailer.refreshAccessToken (password);
            secret ("AUTH XOAUTH2 " + base64 ("user=" + mailer.username + "\1auth=Bearer " + token + "\1\1"), 235);
        }
        else if (hasFeature (features, "LOGIN") && !hasFeature (features, "PLAIN")) {
            command ("AUTH LOGIN", 334);
            secret (base64 (mailer.username), 334);
            secret (base64 (password), 235);
        }
        else {
            secret ("AUTH PLAIN " + base64 ("\0" + mailer.username + "\0" + password), 235);
        }
    }

    /** Indica si la respuesta a EHLO anuncia la extensión o el mecanismo AUTH. */
    private static boolean hasFeature (String features, String name)
    {
        for (String line : features.toUpperCase().split ("\n")) {
            String[] words = line.length() > 4 ? line.substring (4).split ("[ =]") : new String[0];
            for (int i = 0; i < words.length; ++i)
                if (words[i].equals (name) && (i == 0 || words[0].equals ("AUTH"))) return true;
        }
        return false;
    }

    private void startHandshake (SSLSocket ssl) throws IOException
    {
        SSLParameters params = ssl.getSSLParameters();
        params.setEndpointIdentificationAlgorithm ("HTTPS");
        ssl.setSSLParameters (params);
        ssl.startHandshake();
    }

    private void openStreams() throws IOException
    {
        socket.setSoTimeout (TIMEOUT);
        in = new BufferedReader (new InputStreamReader (socket.getInputStream(), StandardCharsets.UTF_8));
        out = new BufferedWriter (new OutputStreamWriter (socket.getOutputStream(), StandardCharsets.UTF_8));
    }

    private String command (String line, int... expected) throws IOException
    {
        debug ("C: " + line);
        return secret (line, expected);
    }

    /** Como command, sin escribir la línea en la traza (credenciales). */
    private String secret (String line, int... expected) throws IOException
    {
        out.write (line + "\r\n");
        out.flush();
        return reply (expected);
    }

    private String reply (int... expected) throws IOException
    {
        StringBuilder text = new StringBuilder();
        String line;
        do {
            line = in.readLine();
            if (line == null) throw new SocketException ("El servidor SMTP ha cerrado la conexión.");
            debug ("S: " + line);
            text.append (line).append ('\n');
        } while (line.length() > 3 && line.charAt (3) == '-');
        for (int code : expected)
            if (line.startsWith (Integer.toString (code))) return text.toString();
        throw new IOException ("El servidor de correo (SMTP) ha respondido:\n" + text.toString().trim());
    }

    private void header (String name, String value) throws IOException {out.write (name + ": " + value + "\r\n");}

    private String base64 (String text) {return Base64.getEncoder().encodeToString (mailer.toUtf8Bytes (text));}

    /** Codifica un texto de cabecera no ASCII como palabra MIME (RFC 2047). */
    private String encodeWord (String text)
    {
        return text.chars().allMatch (c -> c >= 32 && c < 127) ? text : "=?UTF-8?B?" + base64 (text) + "?=";
    }

    private void debug (String line)
    {
        if (mailer.debug) System.out.println (line);
    }
}
