package bd4.jdbc;

import accounting.DbPaths;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

import lib.util.XArray;

/**
 * Stand-in for the bd4 driver: a Statement or PreparedStatement that translates bd4 SQL to H2 (Bd4Sql) and
 * runs it, or runs the procedure of a CALL. A prepared CALL keeps one procedure instance until it is closed.
 * A procedure that is not registered may be a script NAME.js in the server's folder, run by a ScriptContext.
 */
final class Bd4Statement implements InvocationHandler
{
    private final BaseConnection con;
    private final String sql;
    private final HashMap<Integer, Object> params = new HashMap<>();
    private Bd4Sql translation;
    private PreparedStatement h2;
    private DbSession proc;
    private String procName;
    private ScriptContext script;
    private Object last;

    private Bd4Statement (BaseConnection con, String sql)
    {
        this.con = con;
        this.sql = sql;
    }

    static Statement create (BaseConnection con, String sql)
    {
        return (Statement)Proxy.newProxyInstance (Bd4Statement.class.getClassLoader(),
            new Class<?>[] {sql == null ? Statement.class : PreparedStatement.class}, new Bd4Statement (con, sql));
    }

    @Override
    public Object invoke (Object proxy, Method m, Object[] a) throws Throwable
    {
        String name = m.getName();
        if (name.matches ("set(Object|String|Int|BigDecimal|Boolean|Date|Time|Bytes|Null)") && a.length >= 2)
        {
            params.put ((Integer)a[0], name.equals ("setNull") ? null : a[1]);
            return null;
        }
        switch (name)
        {
            case "executeQuery":
            case "executeUpdate":
            case "execute":
                // With an SQL string argument, a prepared statement here still runs: it uses its
                // stored translation if it has one and otherwise translates the given text. JDBC's
                // PreparedStatement instead rejects the string forms of executeQuery,
                // executeUpdate and execute with SQLException.
                last = run (a == null ? sql : (String)a[0], !name.equals ("executeQuery"));
                if (name.equals ("execute")) return last instanceof ResultSet;
                if (name.equals ("executeQuery") != last instanceof ResultSet)
                    throw new SQLException (last instanceof ResultSet ? "La sentencia devuelve filas." : "La sentencia no devuelve filas.");
                return last;
            case "getResultSet": return last instanceof ResultSet ? last : null;
            case "getUpdateCount": return last instanceof Integer ? last : -1;
            case "clearParameters": params.clear(); return null;
            // Both calls are accepted and ignored in this stub. JDBC's setMaxRows caps the rows of
            // later result sets and silently drops the excess.
            case "setFetchSize": case "setMaxRows": return null;
            case "getConnection": return con;
            case "cancel": con.cancel(); return null;
            case "close":
                if (h2 != null) h2.close();
                h2 = null;
                closeProcedure();
                return null;
            case "hashCode": return System.identityHashCode (proxy);
            case "equals": return proxy == a[0];
            case "toString": return "bd4: " + sql;
        }
        if (h2 == null) throw new SQLException ("No admitido: " + name);
        return Bd4Result.forward (m, h2, a);
    }

    private Object run (String text, boolean update) throws SQLException
    {
        BaseConnection outer = con.enter (h2);
        try
        {
            Bd4Sql t = sql != null && translation != null ? translation : Bd4Sql.translate (text, con);
            if (sql != null) translation = t;
            switch (t.kind)
            {
                case CALL: return call (t, update);
                case CREATE_DB: con.createDatabase (t.name); return 0;
                case DROP_DB: con.dropDatabase (t.name); return 0;
                case SCRIPT: return Bd4Result.lines ("SCRIPT", Bd4Script.of (con));
                case NONE:
                    if (!con.getAutoCommit() && text.trim().toUpperCase().startsWith ("SET")) con.commit(); // el cambio de modo cierra la transacción
                    return 0;
                default: break;
            }
            if (t.kind != Bd4Sql.Kind.QUERY && !text.trim().toUpperCase().startsWith ("CHECKPOINT")) con.written();
            for (int i = 0; i < t.h2.size() - 1; i++)
                try (Statement st = con.rawStatement())
                {
                    st.executeUpdate (t.h2.get (i));
                }
            if (h2 == null || sql == null)
            {
                if (h2 != null) h2.close();
                h2 = con.raw (t.h2.get (t.h2.size() - 1));
            }
            con.running = h2;
            for (int i = 1; i <= t.params; i++) h2.setObject (i, params.get (i));
            if (t.kind == Bd4Sql.Kind.QUERY) return Bd4Result.of (h2.executeQuery());
            if (t.kind == Bd4Sql.Kind.UPDATE) return h2.executeUpdate();
            try (PreparedStatement max = con.raw ("SELECT COALESCE(MAX(" + t.column + "),0)+1 FROM " + Bd4Sql.join (java.util.List.of (t.name))))
            {
                ResultSet rs = max.executeQuery();
                rs.next();
                int key = rs.getInt (1);
                h2.setObject (t.params + 1, key);
                h2.executeUpdate();
                return key;
            }
        } finally
        {
            con.leave (outer);
        }
    }

    /** CALL: the registered procedure, given this connection, runs with the arguments; its rows are the result. */
    private Object call (Bd4Sql t, boolean update) throws SQLException
    {
        if (proc == null || !t.name.equals (procName))
        {
            closeProcedure();
            File js = new File (DbPaths.baseDir() + t.name + ".js");
            if (XDriver.getProcedure (t.name) == null && js.isFile())
            {
                script = new ScriptContext();
                try
                {
                    script.setScript (Files.readString (js.toPath()));
                } catch (IOException ex)
                {
                    throw new SQLException (ex);
                }
                script.evaluate();
                proc = script.session();
            } else proc = DbSession.newProcedure (t.name);
            proc.setConnection (con);
            procName = t.name;
        }
        XArray args = new XArray();
        for (Object o : t.args) args.add (o instanceof Bd4Sql.Param ? params.get (((Bd4Sql.Param)o).index()) : o);
        con.serving++;
        try
        {
            proc.execute (args);
        } finally
        {
            con.serving--;
        }
        ResultSet rs = Bd4Result.rows (proc, con);
        if (!update) return rs;
        while (rs.next()) con.checkCancelled();
        return 0;
    }

    private void closeProcedure()
    {
        if (proc != null) proc.close();
        if (script != null) script.close();
        proc = null;
        script = null;
    }
}
