/*
 * Sends notification mail without blocking the caller. The subject gets the host name appended, a
 * mail sender is built once from the stored encoded settings under a lock and then reused, and the
 * send itself runs through BackgroundRunner. For a file, at most its first 100 lines become the
 * body. Nothing is sent while the secret, host, user or recipient setting is null.
 */
package lib.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

public class MailNotifier {

    /**
     * Example: label "Backup" on host H becomes "Backup / H", and a null label becomes just the
     * host name.
     */
    public static void sendNotification(String label, String body) {
        String appDesc = SystemInfo.hostName();
        if (appDesc != null) {
            label = (label == null) ? appDesc : ( label + " / " + appDesc);
        }
        final String label2 = label;
        final SmtpMailer sender;
        final String toAddress;
        try (LockHandle h = guard.acquire()) {
            sender = createSender();
            if (sender == null) return;
            toAddress = ByteDecoder.decode(recipient);
        }
        // Send errors are only printed, since the caller has already returned.
        BackgroundRunner.submit(() -> {
            try {
                sender.send(toAddress, label2, body);
            } catch (Exception ex) {
                System.out.println("MailNotification error: " + ex);
            }
        });
    }

    /**
     * Checks the settings first so that the file is not read when nothing would be sent.
     */
    public static void sendFileNotification(String label, File messageFile) {
        try (LockHandle h = guard.acquire()) {
            if (secret == null || host == null || user == null || recipient == null) {
                return;
            }
        }
        String body = readFile(messageFile);
        sendNotification(label, body);
    }

    /**
     * Must run with guard held, since it reads and sets the shared sender field. The mailer gets a
     * copy of the stored secret bytes.
     */
    private static SmtpMailer createSender() {
        if (sender != null) return sender;
        if (secret == null || host == null || user == null || recipient == null) {
            return null;
        }
        String host2 = ByteDecoder.decode(host);
        String user2 = ByteDecoder.decode(user);
        String label2 = ByteDecoder.decode(label);
        byte[] secret2 = Arrays.copyOf(secret, secret.length);
        sender = new SmtpMailer(host2, 587, user2, secret2, "T", false, user2, label2);
        return sender;
    }

    /**
     * An unreadable file yields the exception text as the body instead of an error.
     */
    private static String readFile(File infile) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(infile)))) {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < 100; i++) {
                String line = reader.readLine();
                if (line == null) break;
                b.append(line);
                b.append('\n');
            }
            return b.toString();
        } catch (IOException ex) {
            return ex.toString();
        }
    }

    private static final LockFactory guard = new LockFactory();
    private static byte[] secret;
    private static byte[] host;
    private static byte[] user;
    private static byte[] label;
    private static byte[] recipient;
    private static SmtpMailer sender;
}
