package lib.util;

import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import lombok.Lombok;

/** Datos del sistema y tratamiento común de errores: paso de excepciones comprobadas a no
 comprobadas, mensajes para el usuario, registro y presentación de errores (diálogo, o stderr
 sin pantalla) y creación de objetos por reflexión. */

public final class SystemInfo {
    public static final boolean IS_MAC = System.getProperty ("os.name", "").toLowerCase().startsWith ("mac");
    public static final boolean isMac = IS_MAC;

    /** Lanza un trabajo de impresión vacío antes de mostrar el diálogo nativo (-Dapp.printBeforeDialog=true). */
    public static final boolean printBeforeDialog = Boolean.getBoolean ("app.printBeforeDialog");

    /** Pintado sin degradados ni transparencias (-Dapp.plainPainting=true, para escritorios remotos). */
    public static final boolean plainPainting = Boolean.getBoolean ("app.plainPainting");

    private static final List<Throwable> pendingErrors = new ArrayList<>();

    private SystemInfo() {}

    /** Devuelve la excepción como no comprobada: la misma si ya lo es, si no envuelta con su mensaje.
     Los Error se relanzan tal cual. */
    public static RuntimeException unchecked (Throwable ex)
    {
        if (ex instanceof RuntimeException) return (RuntimeException) ex;
        if (ex instanceof Error) throw (Error) ex;
        if (ex instanceof IOException) return wrapIo ((IOException) ex);
        return new RuntimeException (messageOf (ex), ex);
    }

    public static RuntimeException wrap (Throwable ex) {return unchecked (ex);}

    public static RuntimeException wrapException (Throwable ex) {return unchecked (ex);}

    public static UncheckedIOException wrapIo (IOException ex) {return new UncheckedIOException (messageOf (ex), ex);}

    public static SecurityException wrapSecurity (GeneralSecurityException ex) {return new SecurityException (messageOf (ex), ex);}

    /** Relanza la excepción sin envolverla aunque sea comprobada (nunca vuelve). */
    public static RuntimeException propagate (Throwable ex) {throw Lombok.sneakyThrow (ex);}

    public static SQLException toSQLException (Throwable ex)
    {
        return ex instanceof SQLException ? (SQLException) ex : new SQLException (messageOf (ex), ex);
    }

    /** Texto del error para el usuario: su mensaje, el de su causa o, si no hay, su descripción. */
    public static String messageOf (Throwable ex)
    {
        String message = ex.getMessage();
        if (message != null && !message.isEmpty()) return message;
        return ex.getCause() != null ? messageOf (ex.getCause()) : ex.toString();
    }

    public static String getMessage (Throwable ex) {return messageOf (ex);}

    public static String errorMessage (Throwable ex) {return messageOf (ex);}

    /** Escribe el error con su traza en la salida de errores. */
    public static void log (Throwable ex) {ex.printStackTrace();}

    /** Registra el error y lo deja pendiente de mostrar con showErrors(). */
    public static void reportError (Throwable ex)
    {
        log (ex);
        synchronized (pendingErrors) {pendingErrors.add (ex);}
    }

    /** Muestra juntos los errores pendientes. */
    public static void showErrors()
    {
        StringBuilder sb = new StringBuilder();
        synchronized (pendingErrors) {
            for (Throwable ex : pendingErrors) sb.append (sb.length() == 0 ? "" : "\n\n").append (messageOf (ex));
            pendingErrors.clear();
        }
        if (sb.length() > 0) showMessage (sb.toString());
    }

    public static void showError (Throwable ex) {showMessage (messageOf (ex));}

    /** Trata un error de una acción del usuario: lo registra y lo muestra. */
    public static void handle (Throwable ex)
    {
        log (ex);
        showError (ex);
    }

    private static void showMessage (String text)
    {
        if (GraphicsEnvironment.isHeadless()) {
            System.err.println (text);
            return;
        }
        Runnable dialog = () -> JOptionPane.showMessageDialog (null, text, "Error", JOptionPane.ERROR_MESSAGE);
        if (SwingUtilities.isEventDispatchThread()) dialog.run();
        else SwingUtilities.invokeLater (dialog);
    }

    /** Ejecuta la acción con la salida estándar dirigida a log. */
    public static synchronized void runLogged (PrintStream log, Runnable action)
    {
        PrintStream out = System.out;
        System.setOut (log);
        try {action.run();}
        finally {System.setOut (out);}
    }

    public static void exit (int status) {System.exit (status);}

    /** Nombre de este equipo, o null si no se conoce. */
    public static String hostName()
    {
        try {return InetAddress.getLocalHost().getHostName();}
        catch (IOException ex) {return null;}
    }

    /** Fecha y hora actuales con precisión de milisegundos (yyyyMMddHHmmssSSS). */
    public static String getCurrentTimestamp() {return new SimpleDateFormat ("yyyyMMddHHmmssSSS").format (new Date());}

    /** Crea un objeto con el constructor (aunque no sea público) que tiene tantos parámetros como args. */
    public static Object newInstance (Class<?> type, Object[] args)
    {
        try {
            for (Constructor<?> c : type.getDeclaredConstructors()) {
                if (c.getParameterCount() == args.length) {
                    c.setAccessible (true);
                    return c.newInstance (args);
                }
            }
            throw new NoSuchMethodException (type.getName() + ": constructor con " + args.length + " parámetros");
        }
        catch (InvocationTargetException ex) {throw propagate (ex.getCause());}
        catch (ReflectiveOperationException ex) {throw unchecked (ex);}
    }
}
