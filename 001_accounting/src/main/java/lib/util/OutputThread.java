package lib.util;

import java.io.PrintStream;

/** Un Thread asociado a PrintStreams de salida estándar y de error. */

public final class OutputThread extends Thread {
    /** Crea un Thread y lo inicia. */
    public static void launch (PrintStream stdout, PrintStream stderr, Runnable task)
    {
        new OutputThread (stdout, stderr, task).start();
    }

    private final PrintStream stdout;
    private final PrintStream stderr;

    public OutputThread (PrintStream stdout, PrintStream stderr, Runnable task)
    {
        super(task);
        this.stdout = stdout;
        this.stderr = stderr;
    }

    public PrintStream getStdout() {return stdout;}
    public PrintStream getStderr() {return stderr;}
}
