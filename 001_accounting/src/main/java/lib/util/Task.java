package lib.util;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;

/** Tarea de la aplicación; sus fallos de E/S se declaran, los demás llegan sin comprobar.
 Es un ThrowingRunnable, así que se puede pasar a quien ejecuta estos. */

@FunctionalInterface
public interface Task extends ThrowingRunnable {
    @Override
    void run() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException,
        SocketException;
}
