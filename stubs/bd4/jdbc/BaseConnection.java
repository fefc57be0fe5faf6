package bd4.jdbc;

import accounting.DbPaths;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import lib.util.SystemInfo;
import lib.util.XArray;
import org.h2.jdbc.JdbcConnection;
import org.h2.store.fs.FilePath;
import org.h2.store.fs.FilePathWrapper;
import org.h2.util.JdbcUtils;
import org.h2.value.Value;

/**
 * Stand-in for the bd4 server and driver: a connection to one bd4 database. A database is a folder under
 * DbPaths.baseDir() ([N/]NAME) holding an H2 database whose store is the file PAGES.map, beside the markers
 * BD4.version and PAGES.dat that the backup and batch tools look for. The URL keeps the bd4 form
 * jdbc:bd4://[host:port/][N/]NAME; host and port are ignored. An empty NAME connects to the server only
 * (CREATE/DROP DATABASE). Users and passwords are kept in each database's SYS.USERS.
 */
public class BaseConnection extends JdbcConnection
{
    static final String PREFIX = "jdbc:bd4://";
    private static final ExecutorService tasks = Executors.newCachedThreadPool();
    private static final ThreadLocal<BaseConnection> current = new ThreadLocal<>();
    private static final HashMap<File, Integer> open = new HashMap<>();
    private static final HashMap<String, File> synced = new HashMap<>();
    /** The date of a database's store (PAGES.map) while it is open and nothing has been written: H2 touches it on close. */
    private static final HashMap<File, Long> unwritten = new HashMap<>();

    static
    {
        FilePath.register (new PagesPath());
        XDriver.getTasks();
    }

    private final Location at;
    private final String user;
    private final SessionInfo info;
    private int sudo;
    private volatile boolean cancelled;
    volatile Statement running;
    /** Inside a CALL (counted by its statement): the procedure sees the server's own URL, without the client's host and port. */
    int serving;
    private final HashMap<String, Object[]> functions = new HashMap<>();

    /** Login from a client: the password must match. */
    public BaseConnection (String url, String user, String pwd) throws SQLException
    {
        this (installed (url), user, pwd, true);
    }

    /** Connection opened inside the server (by a procedure or a task): a relative name stays on the parent's server and folder. */
    public BaseConnection (BaseConnection parent, String url, String user, String pwd) throws SQLException
    {
        this (new Location (parent, url, true), user, pwd, false);
    }

    private BaseConnection (Location at, String user, String pwd, boolean check) throws SQLException
    {
        super (at.h2Url(), new Properties(), "SA", "", at.dir != null);
        this.at = at;
        this.user = user.toUpperCase();
        info = new SessionInfo (this.user);
        try
        {
            String stored = at.dir == null ? "SQL" : password (this.user);
            if (stored == null || check && !stored.equals (pwd) || at.dir == null && !this.user.equals ("DBA"))
                throw new SQLException ("Usuario o contraseña incorrectos.");
            synchronized (open)
            {
                if (synced.containsValue (at.dir)) throw new SQLException ("La base de datos está en copia de seguridad: " + at.name);
                if (open.merge (at.dir, 1, Integer::sum) == 1 && at.dir != null) unwritten.put (at.dir, new File (at.dir, "PAGES.map").lastModified());
            }
        } catch (SQLException ex)
        {
            super.close();
            throw ex;
        }
    }

    private String password (String login) throws SQLException
    {
        try (PreparedStatement ps = raw ("SELECT PASSWD FROM SYS.USERS WHERE LOGIN=?"))
        {
            ps.setString (1, login);
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getString (1) : null;
        }
    }

    /** Where a bd4 URL points: server, tenant folder, database name and folder. */
    static final class Location
    {
        final String host, tenant, name;
        final File dir;

        Location (BaseConnection parent, String url, boolean existing) throws SQLException
        {
            String[] seg = (url.startsWith (PREFIX) ? url.substring (PREFIX.length()) : url).split ("/", -1);
            int i = 0;
            String h = seg.length > 1 && seg[0].contains (":") ? seg[i++] + "/" : null;
            String t = seg.length - i > 1 ? seg[i++] + "/" : null;
            if (i != seg.length - 1) throw new SQLException ("URL incorrecta: " + url);
            host = h != null ? h : parent != null ? parent.at.host : "";
            tenant = t != null ? t : h == null && parent != null ? parent.at.tenant : "";
            name = seg[i].toUpperCase();
            try
            {
                DbPaths.validateDbPath (tenant + name);
                dir = name.isEmpty() ? null : new File (existing ? DbPaths.resolveDbDir (tenant + name) : DbPaths.baseDir() + tenant + name).getAbsoluteFile();
            } catch (IOException | RuntimeException ex)
            {
                throw new SQLException ("No existe la base de datos: " + tenant + name, ex);
            }
            if (existing && dir != null && !dir.isDirectory()) throw new SQLException ("No existe la base de datos: " + tenant + name);
        }

        String h2Url()
        {
            return dir == null ? "jdbc:h2:mem:" : "jdbc:h2:bd4:" + new File (dir, "PAGES") + ";LOCK_TIMEOUT=10000";
        }
    }

    /** The H2 store of a database is PAGES.map, the file whose date bd4's backup compares (DbPaths.latestDbTimestamp). */
    public static final class PagesPath extends FilePathWrapper
    {
        @Override
        public String getScheme()
        {
            return "bd4";
        }

        @Override
        public FilePath toRealPath()
        {
            return this;
        }

        @Override
        protected FilePath unwrap (String path)
        {
            String p = path.substring (4);
            return FilePath.get (p.endsWith (".mv.db") ? p.substring (0, p.length() - 6) + ".map" : p);
        }
    }

    /** Session data of the connection: the bd4 user. */
    public static final class SessionInfo
    {
        private final String userName;

        SessionInfo (String userName)
        {
            this.userName = userName;
        }

        public String getUserName()
        {
            return userName;
        }
    }

    // ---------------------------------------------------------------- JDBC

    @Override
    public Statement createStatement()
    {
        return Bd4Statement.create (this, null);
    }

    @Override
    public PreparedStatement prepareStatement (String sql)
    {
        return (PreparedStatement)Bd4Statement.create (this, sql);
    }

    @Override
    public void setAutoCommit (boolean autoCommit)
    {
        try
        {
            super.setAutoCommit (autoCommit);
        } catch (SQLException ex)
        {
            throw SystemInfo.wrap (ex);
        }
    }

    /** H2's metadata, with the bd4 URL and user. */
    @Override
    public DatabaseMetaData getMetaData() throws SQLException
    {
        DatabaseMetaData md = super.getMetaData();
        return (DatabaseMetaData)Proxy.newProxyInstance (getClass().getClassLoader(), new Class<?>[] {DatabaseMetaData.class}, (p, m, a) ->
            m.getName().equals ("getURL") ? metadata().getURL()
            : m.getName().equals ("getUserName") ? user
            : m.getName().equals ("getConnection") ? this : Bd4Result.forward (m, md, a));
    }

    /** The bd4 URL and user, known without asking the server. */
    public MetaData metadata()
    {
        return new MetaData();
    }

    public MetaData getCachedMetaData()
    {
        return metadata();
    }

    public final class MetaData
    {
        public String getURL()
        {
            return PREFIX + (serving > 0 ? "" : at.host) + at.tenant + at.name;
        }

        public String getUserName()
        {
            return user;
        }
    }

    @Override
    public void close() throws SQLException
    {
        if (isClosed()) return;
        for (Object[] f : functions.values()) ((DbSession)f[0]).close();
        Long date;
        synchronized (open)
        {
            date = open.merge (at.dir, -1, Integer::sum) == 0 ? unwritten.remove (at.dir) : null;
        }
        super.close();
        if (date != null && date != 0) new File (at.dir, "PAGES.map").setLastModified (date);
    }

    /** Something is written in the database: the date of its store stays as H2 leaves it. */
    void written()
    {
        synchronized (open)
        {
            unwritten.remove (at.dir);
        }
    }

    // ---------------------------------------------------------------- bd4 members

    public SessionInfo getSessionInfo()
    {
        return info;
    }

    /** Commits the work done so far; with true the connection then goes back to autocommit. */
    public void commit (boolean autoCommit) throws SQLException
    {
        commit();
        if (autoCommit) super.setAutoCommit (true);
    }

    public void commitLocal() throws SQLException
    {
        commit();
    }

    /** Runs with DBA rights until the matching sudoEnd, keeping the session's user. */
    public void sudoBegin()
    {
        sudo++;
    }

    public void sudoEnd() throws SQLException
    {
        if (sudo == 0) throw new SQLException ("sudoEnd sin sudoBegin.");
        sudo--;
    }

    void requireDba() throws SQLException
    {
        if (!user.equals ("DBA") && sudo == 0) throw new SQLException ("Acceso denegado: sólo para DBA.");
    }

    public Future<?> submit (Runnable task)
    {
        return tasks.submit (task);
    }

    /** Contents of a file kept by the server, by its path in the server's folder. */
    public byte[] getBytes (String id) throws SQLException
    {
        try
        {
            return Files.readAllBytes (serverFile (id).toPath());
        } catch (IOException ex)
        {
            throw new SQLException (ex);
        }
    }

    /** Copies the server's file of that name to the given file. */
    public void loadFile (File f) throws SQLException
    {
        copy (serverFile (f.getName()), f);
    }

    /** Copies the given file to the server's file of that name. */
    public void saveFile (File f) throws SQLException
    {
        copy (f, serverFile (f.getName()));
    }

    private static File serverFile (String id)
    {
        return new File (DbPaths.baseDir() + id);
    }

    private static void copy (File from, File to) throws SQLException
    {
        try
        {
            Files.copy (from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex)
        {
            throw new SQLException (ex);
        }
    }

    /** Whether the server runs in this process (the URL names no host). */
    public boolean isLocal()
    {
        return at.host.isEmpty();
    }

    /** Whether a table (or a temporary table of this session) exists. */
    public boolean tableExists (String table) throws SQLException
    {
        try (PreparedStatement ps = raw ("SELECT 1 FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME=? AND (TABLE_SCHEMA='PUBLIC' AND TABLE_TYPE='BASE TABLE' OR TABLE_TYPE='LOCAL TEMPORARY')"))
        {
            ps.setString (1, table);
            return ps.executeQuery().next();
        }
    }

    /** Stops the statement or procedure running on this connection. */
    public void cancel() throws SQLException
    {
        cancelled = true;
        Statement st = running;
        if (st != null) st.cancel();
    }

    // ---------------------------------------------------------------- stand-in internals

    PreparedStatement raw (String sql) throws SQLException
    {
        return super.prepareStatement (sql);
    }

    Statement rawStatement() throws SQLException
    {
        return super.createStatement();
    }

    /** Marks the start of a statement on this connection, for cancellation and for table functions. */
    BaseConnection enter (Statement st) throws SQLException
    {
        BaseConnection outer = current.get();
        if (outer != this) cancelled = false;
        else checkCancelled();
        current.set (this);
        running = st;
        return outer;
    }

    void leave (BaseConnection outer)
    {
        current.set (outer);
        running = null;
    }

    void checkCancelled() throws SQLException
    {
        if (cancelled) throw new SQLException ("Se ha cancelado el proceso.");
    }

    /** BD4_PROC(name, column, args...): a column of the row a procedure returns for these arguments. */
    public static String procedureColumn (String name, String column, Value... args) throws SQLException
    {
        BaseConnection con = current.get();
        XArray xa = new XArray();
        for (Value v : args)
            xa.add (v.getValueType() == Value.JAVA_OBJECT ? JdbcUtils.deserialize (v.getBytesNoCopy(), null)
                : Bd4Result.value (v.getValueType() == Value.NULL ? null : org.h2.value.ValueToObjectConverter.valueToDefaultObject (v, con, true)));
        Object[] f = con.functions.get (name);
        if (f == null)
        {
            DbSession proc = DbSession.newProcedure (name);
            proc.setConnection (con);
            con.functions.put (name, f = new Object[] {proc, null, null});
        }
        if (!xa.equals (f[1]))
        {
            ((DbSession)f[0]).execute (xa);
            f[1] = xa;
            f[2] = ((TypedDbSession)f[0]).fetch();
        }
        SQLRow row = (SQLRow)f[2];
        Object v = row == null ? null : column == null ? row.get (1) : row.get (column);
        return v == null ? null : v instanceof lib.util.XDate ? ((lib.util.XDate)v).getYMD() : v instanceof java.math.BigDecimal ? ((java.math.BigDecimal)v).toPlainString() : v.toString();
    }

    /**
     * Where a client's URL points. A new installation of bd4 holds the empty main database CONT (user DBA, password SQL):
     * the stand-in makes it the first time it is asked for, where there is none.
     */
    private static Location installed (String url) throws SQLException
    {
        try
        {
            return new Location (null, url, true);
        } catch (SQLException ex)
        {
            Location at = new Location (null, url, false);
            if (!at.name.equals ("CONT") || at.dir.exists()) throw ex;
            newDatabase (at);
            return new Location (null, url, true);
        }
    }

    /** CREATE DATABASE: a new folder beside this connection's database, with user DBA, password SQL. */
    void createDatabase (String name) throws SQLException
    {
        requireDba();
        Location db = new Location (this, name, false);
        if (db.dir.exists()) throw new SQLException ("Ya existe la base de datos: " + db.tenant + db.name);
        newDatabase (db);
    }

    private static void newDatabase (Location db) throws SQLException
    {
        try
        {
            db.dir.mkdirs();
            Files.writeString (new File (db.dir, "BD4.version").toPath(), "H2 " + org.h2.engine.Constants.FULL_VERSION + "\n");
            new File (db.dir, "PAGES.dat").createNewFile();
        } catch (IOException ex)
        {
            throw new SQLException (ex);
        }
        try (JdbcConnection h2 = new JdbcConnection (db.h2Url(), new Properties(), "SA", "", false); Statement st = h2.createStatement())
        {
            for (String sql : SYS_CATALOG) st.execute (sql);
        }
    }

    private static final String[] SYS_CATALOG = {
        "CREATE SCHEMA SYS",
        "CREATE TABLE SYS.USERS (LOGIN VARCHAR(30) PRIMARY KEY, USERGROUP VARCHAR(30), NAME VARCHAR(60), PASSWD VARCHAR(60))",
        "INSERT INTO SYS.USERS VALUES ('DBA', 'DBA', 'Administrador de la base de datos', 'SQL')",
        "CREATE VIEW SYS.TABLES AS SELECT 'DBA' CREATOR, TABLE_NAME NAME, REMARKS FROM INFORMATION_SCHEMA.TABLES"
            + " WHERE TABLE_SCHEMA='PUBLIC' AND TABLE_TYPE='BASE TABLE'",
        "CREATE VIEW SYS.COLUMNS AS SELECT 'DBA' CREATOR, TABLE_NAME TBNAME, COLUMN_NAME NAME, ORDINAL_POSITION COLNO, REMARKS"
            + " FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA='PUBLIC'",
        "CREATE VIEW SYS.FOREIGNKEYS AS SELECT 'DBA' CREATOR, C.TABLE_NAME TBNAME,"
            + " CAST(ROW_NUMBER() OVER (PARTITION BY C.TABLE_NAME ORDER BY C.CONSTRAINT_NAME) AS INTEGER) TREESEQ, P.TABLE_NAME REFTBNAME, C.CONSTRAINT_NAME"
            + " FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS C JOIN INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS R ON R.CONSTRAINT_SCHEMA=C.CONSTRAINT_SCHEMA"
            + " AND R.CONSTRAINT_NAME=C.CONSTRAINT_NAME JOIN INFORMATION_SCHEMA.TABLE_CONSTRAINTS P ON P.CONSTRAINT_SCHEMA=R.UNIQUE_CONSTRAINT_SCHEMA"
            + " AND P.CONSTRAINT_NAME=R.UNIQUE_CONSTRAINT_NAME WHERE C.TABLE_SCHEMA='PUBLIC'",
        "CREATE VIEW SYS.COLSTREES AS SELECT F.CREATOR, F.TBNAME, F.TREESEQ, CAST(K.ORDINAL_POSITION AS INTEGER) COLSEQ, K.COLUMN_NAME COLNAME"
            + " FROM SYS.FOREIGNKEYS F JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE K ON K.TABLE_SCHEMA='PUBLIC' AND K.CONSTRAINT_NAME=F.CONSTRAINT_NAME",
        "CREATE ALIAS BD4_PROC FOR 'bd4.jdbc.BaseConnection.procedureColumn'"};

    /** DROP DATABASE: closes the database and removes its folder. */
    void dropDatabase (String name) throws SQLException
    {
        requireDba();
        Location db = new Location (this, name, true);
        synchronized (open)
        {
            if (open.getOrDefault (db.dir, 0) > 0) throw new SQLException ("La base de datos está en uso: " + db.tenant + db.name);
        }
        try (JdbcConnection h2 = new JdbcConnection (db.h2Url(), new Properties(), "SA", "", true); Statement st = h2.createStatement())
        {
            st.execute ("SHUTDOWN");
        }
        try (var files = Files.walk (db.dir.toPath()))
        {
            files.sorted (java.util.Comparator.reverseOrder()).forEach (f -> f.toFile().delete());
        } catch (IOException ex)
        {
            throw new SQLException (ex);
        }
    }

    /** Exclusive access to a database for the backup (LDriver): whether it was in use, and no new connections until released. */
    static boolean sync (String database) throws SQLException
    {
        File dir = new Location (null, database, true).dir;
        synchronized (open)
        {
            synced.put (database, dir);
            return open.getOrDefault (dir, 0) > 0;
        }
    }

    static void release (String database)
    {
        synchronized (open)
        {
            synced.remove (database);
        }
    }
}
