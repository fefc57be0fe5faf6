/*
 * Imitates an authenticating SMTP server on the loopback address. One daemon thread accepts
 * connections and starts a daemon session thread for each. Every completed DATA is stored under
 * the object's lock, so getMessages can copy the list from any thread while sessions run.
 */
package smtp;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Stand-in for the outside SMTP server: an ESMTP server on 127.0.0.1 that
 * answers EHLO/HELO, AUTH PLAIN and AUTH LOGIN (any user and password), MAIL, RCPT, DATA, RSET, NOOP and QUIT,
 * requires AUTH before MAIL, and keeps every message received: in memory and, with a folder, as N.eml.
 * Tests start it with new SmtpServer(0, null) (a free port); by hand: java smtp.SmtpServer [port [folder]].
 */
public final class SmtpServer implements Closeable
{
    /** A message received: the AUTH user, the envelope and the text as sent (headers and body). */
    public record Message (String user, String from, List<String> to, String data) {}

    private final ServerSocket server;
    private final File folder;
    private final List<Message> messages = new ArrayList<>();

    public SmtpServer (int port, File folder) throws IOException
    {
        this.folder = folder;
        server = new ServerSocket (port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread (this::accept, "smtp-stand-in");
        accept.setDaemon (true);
        accept.start();
    }

    public int getPort()
    {
        return server.getLocalPort();
    }

    public synchronized List<Message> getMessages()
    {
        return new ArrayList<> (messages);
    }

    @Override
    public void close() throws IOException
    {
        server.close();
    }

    private void accept()
    {
        while (!server.isClosed())
            try
            {
                Socket s = server.accept();
                Thread t = new Thread (() -> serve (s), "smtp-session");
                t.setDaemon (true);
                t.start();
            } catch (IOException ex)
            {
                // cerrado
            }
    }

    private void serve (Socket socket)
    {
        try (socket; BufferedReader in = new BufferedReader (new InputStreamReader (socket.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter out = new PrintWriter (socket.getOutputStream(), true, StandardCharsets.UTF_8))
        {
            reply (out, "220 127.0.0.1 ESMTP");
            String user = null, from = null;
            List<String> to = new ArrayList<>();
            for (String line; (line = in.readLine()) != null; )
            {
                String cmd = line.toUpperCase();
                if (cmd.startsWith ("EHLO")) reply (out, "250-127.0.0.1\r\n250-AUTH PLAIN LOGIN\r\n250 8BITMIME");
                else if (cmd.startsWith ("HELO") || cmd.startsWith ("NOOP")) reply (out, "250 Ok");
                else if (cmd.startsWith ("AUTH PLAIN"))
                {
                    String arg = line.length() > 11 ? line.substring (11).trim() : ask (in, out, "334 ");
                    user = decode (arg).split ("\0", -1)[1];
                    reply (out, "235 Authentication successful");
                } else if (cmd.startsWith ("AUTH LOGIN"))
                {
                    user = decode (ask (in, out, "334 VXNlcm5hbWU6"));
                    ask (in, out, "334 UGFzc3dvcmQ6");
                    reply (out, "235 Authentication successful");
                } else if (cmd.startsWith ("MAIL FROM:"))
                {
                    if (user == null)
                    {
                        reply (out, "530 Authentication required");
                        continue;
                    }
                    from = address (line);
                    to.clear();
                    reply (out, "250 Ok");
                } else if (cmd.startsWith ("RCPT TO:"))
                {
                    if (from == null) reply (out, "503 Need MAIL command");
                    else
                    {
                        to.add (address (line));
                        reply (out, "250 Ok");
                    }
                } else if (cmd.equals ("DATA"))
                {
                    if (to.isEmpty())
                    {
                        reply (out, "503 Need RCPT command");
                        continue;
                    }
                    reply (out, "354 End data with <CR><LF>.<CR><LF>");
                    StringBuilder data = new StringBuilder();
                    // The loop also ends when the client closes the connection, and what was read
                    // so far is still stored as a message; an RFC 5321 server completes a message
                    // only when the lone dot line arrives.
                    for (String l; (l = in.readLine()) != null && !l.equals ("."); )
                        data.append (l.startsWith (".") ? l.substring (1) : l).append ("\r\n");
                    reply (out, "250 Ok: queued as " + store (new Message (user, from, List.copyOf (to), data.toString())));
                    from = null;
                    to.clear();
                } else if (cmd.equals ("RSET"))
                {
                    from = null;
                    to.clear();
                    reply (out, "250 Ok");
                } else if (cmd.equals ("QUIT"))
                {
                    reply (out, "221 Bye");
                    return;
                } else reply (out, "502 Command not implemented");
            }
        } catch (IOException | RuntimeException ex)
        {
            System.out.println ("SMTP: " + ex);
        }
    }

    private synchronized int store (Message m) throws IOException
    {
        messages.add (m);
        if (folder != null)
        {
            folder.mkdirs();
            Files.writeString (new File (folder, messages.size() + ".eml").toPath(), "X-Auth-User: " + m.user() + "\r\nX-Envelope-From: " + m.from()
                + "\r\nX-Envelope-To: " + String.join (",", m.to()) + "\r\n" + m.data(), StandardCharsets.UTF_8);
        }
        return messages.size();
    }

    private static void reply (PrintWriter out, String text)
    {
        out.print (text + "\r\n");
        out.flush();
    }

    private static String ask (BufferedReader in, PrintWriter out, String prompt) throws IOException
    {
        reply (out, prompt);
        return in.readLine();
    }

    private static String decode (String base64)
    {
        return new String (Base64.getDecoder().decode (base64.trim()), StandardCharsets.UTF_8);
    }

    private static String address (String line)
    {
        int a = line.indexOf ('<'), b = line.indexOf ('>', a);
        return a >= 0 && b > a ? line.substring (a + 1, b) : line.substring (line.indexOf (':') + 1).trim();
    }

    public static void main (String[] args) throws Exception
    {
        try (SmtpServer s = new SmtpServer (args.length > 0 ? Integer.parseInt (args[0]) : 2525, new File (args.length > 1 ? args[1] : "mail")))
        {
            System.out.println ("Servidor SMTP de prueba en 127.0.0.1:" + s.getPort() + ", mensajes en " + s.folder.getAbsolutePath());
            Thread.currentThread().join();
        }
    }
}
