package bd4.jdbc;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import lib.util.SystemInfo;

/**
 * Stand-in for the bd4 server's procedure registry: the classes callable with CALL NAME, and the task instances
 * the server keeps. When the server starts it registers its built-in procedures and then the application's,
 * by calling accounting.ActionRegistry.register() once.
 */
public final class XDriver
{
    private static final HashMap<String, Class<?>> procedures = new HashMap<>();
    private static final LinkedHashMap<String, DbSession> tasks = new LinkedHashMap<>();

    static
    {
        register ("QUERYX", Builtins.QueryX.class);
        register ("MULTI_UPDATE", Builtins.MultiUpdate.class);
        register ("VRFT_TPV_REENVIAR", Builtins.TpvResend.class);
        for (String[] p : new String[][] {{"FILES_DEBUG", "accounting.FileDebugger"}, {null, "accounting.ActionRegistry"}})
            try
            {
                Class<?> c = Class.forName (p[1]);
                if (p[0] != null) register (p[0], c);
                else c.getMethod ("register").invoke (null);
            } catch (ReflectiveOperationException | LinkageError ex)
            {
                System.out.println ("bd4: sin " + p[1] + ": " + ex);
            }
    }

    private XDriver()
    {}

    public static synchronized void register (String name, Class<?> procedure)
    {
        procedures.put (name, procedure);
    }

    /** Registers a procedure that the server also keeps running as a task. */
    public static synchronized void registerTask (String name, Class<?> task)
    {
        register (name, task);
        tasks.computeIfAbsent (name, n -> (DbSession)SystemInfo.newInstance (task, new Object[0]));
    }

    /** The class registered under the name, or null. */
    public static synchronized Class getProcedure (String name)
    {
        return procedures.get (name);
    }

    public static synchronized Set getTasks()
    {
        return new LinkedHashSet<> ((Collection<DbSession>)tasks.values());
    }
}
