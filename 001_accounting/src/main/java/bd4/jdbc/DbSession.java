/*
 * Holds one bd4 connection per session object and forwards statement, transaction, savepoint,
 * privilege-elevation and file calls to it, alongside static helpers that work on any Connection.
 * The connection is bound once, either directly through setConnection or by sharing another
 * session's, and most instance methods read that field, so calling them before binding
 * dereferences null. Connections to other databases are opened through openConnection, which adds
 * the bd4 URL scheme when absent and passes the current connection as parent. Subclasses override
 * the batch and execution hooks, which otherwise fail, and close, which does nothing here.
 */
package bd4.jdbc;

import accounting.DbPaths;
import accounting.Updater;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.concurrent.Future;

import lib.util.Equality;
import lib.util.SystemInfo;
import lib.util.TextUtil;
import lib.util.XArray;

/**
 * Base class for procedures run on a bd4 connection, with a collection of JDBC utilities.
 */
public abstract class DbSession implements AutoCloseable
{
    /**
     * The connection that instance methods delegate to; assigned at most once, and typed as
     * BaseConnection so bd4-specific calls such as sudoBegin, commitLocal and loadFile are
     * reachable.
     */
    private BaseConnection session;

    /**
     * Reuses the other session's connection instead of opening one, so both sessions work on the
     * same connection; it fails like setConnection if this session is already bound.
     */
    public void shareConnection (DbSession s)
    {
        setConnection (s.session);
    }

    public void setConnection (Connection cx)
    {
        // Guards the single assignment: binding an already bound session raises an AssertionError
        // instead of silently replacing the connection.
        if (session != null) throw new AssertionError();
        // Any Connection not of type BaseConnection fails here with a ClassCastException; null
        // passes and leaves the session unbound.
        session = (BaseConnection)cx;
    }

    public final String getUrl()
    {
        return urlOf(session);
    }

    public static final String urlOf (Connection con)
    {
        // The raw JDBC URL from the connection metadata is reduced by DbPaths.parseDbUrl; the
        // argument must be a BaseConnection or the cast fails.
        return DbPaths.parseDbUrl (((BaseConnection)con).metadata().getURL());
    }

    public final Connection getConnection ()
    {
        return session;
    }

    public final Connection connectAs (String database) throws SQLException
    {
        // Takes the user name of the current session and an empty password, so the new connection
        // runs as the same user.
        String user = session.getSessionInfo().getUserName();
        return openConnection (session, database, user, "");
    }

    public final Connection connectWithUser (String database, String user) throws SQLException
    {
        return openConnection (session, database, user, "");
    }

    public final Connection connectWithOptions (String database, String user, String password) throws SQLException
    {
        return openConnection (session, database, user, password);
    }

    public static final Connection open (String url, String user) throws SQLException
    {
        // Opens a standalone connection with no parent connection and an empty password.
        return openConnection (null, url, user, "");
    }

    private static Connection openConnection (BaseConnection parent, String url, String user, String password) throws SQLException
    {
        // Pending updates are consumed before every new connection, whichever of the four public
        // opening methods leads here.
        Updater.consumePending();
        String prefix = "jdbc:bd4://";
        if (!url.startsWith (prefix)) url = prefix + url;

        // The returned connection is not recorded by this session, so closing it is left to the
        // caller.
        return new BaseConnection (parent, url, user, password);
    }

    public final Statement createStatement()
    {
        return session.createStatement();
    }

    public final PreparedStatement prepareStatement (String sql)
    {
        return session.prepareStatement (sql);
    }

    /**
     * Builds an INSERT statement with positional parameters for the given columns.
     * An INDEX entry ends the column list; the name following it goes to an INDEX clause.
     * @param table
     * @param columns
     * @return
     */
    public final PreparedStatement prepareInsert (String table, String... columns) throws SQLException
    {
        return buildInsert (session, table, columns);
    }

    /**
     * Trace with table T and columns {A, B, INDEX, PK}: the result is 'INSERT INTO T (A,B) VALUES
     * (?,?) INDEX (PK)'.
     */
    public static final PreparedStatement buildInsert (Connection con, String table, String... columns) throws SQLException
    {
        StringBuilder buf = new StringBuilder();
        buf.append ("INSERT INTO ").append (table);
        buf.append (" (");
        // The scan below starts at 1, so columns[0] is always taken as a column; an empty array
        // throws ArrayIndexOutOfBoundsException here.
        buf.append (columns[0]);
        int cl = columns.length;
        // cl ends as the count of real columns, equal to columns.length when no INDEX marker
        // appears, and sets how many placeholders follow.
        for (int i=1; i<columns.length; i++)
        {
            String colName = columns[i];
            if ("INDEX".equalsIgnoreCase (colName))
            {
                cl = i; break;
            }
            buf.append (",").append (colName);
        }
        // 1:VALUES
        buf.append (") VALUES (?");
        // One placeholder per column, so parameter indexes 1 to cl follow the column order given.
        for (int i=1; i<cl; i++) buf.append (",?");

        // 2:INDEX clause
        for (int i=cl; i<columns.length; i++)
        {
            String colName = columns[i];
            if ("INDEX".equalsIgnoreCase (colName))
            {
                // The pre-increment consumes the name after the marker so the loop does not see it
                // again; later entries join the same clause, so INDEX, PK, SEQ gives INDEX
                // (PK,SEQ).
                buf.append (") INDEX (").append (columns[++i]);
            } else buf.append (',').append (colName);
        }

        // Closes whichever list was opened last, the VALUES list or the INDEX list.
        buf.append (")");
        return con.prepareStatement (buf.toString());
    }

    public final void commitWork() throws SQLException
    {
        session.commit (false);
    }

    /**
     * Rolls back any changes on this connection.
     * @throws SQLException
     */
    public final void rollback() throws SQLException
    {
        session.rollback();
    }

    public final void rollbackTo (Savepoint sp) throws SQLException
    {
        session.rollback (sp);
    }

    public final void setAutoCommit (boolean autoCom)
    {
        session.setAutoCommit (autoCom);
    }

    public final TransactionHandle newTransaction()
    {
        return new TransactionHandle (session);
    }

    public final SQLQuery newQuery (String sql) throws SQLException
    {
        return new SQLQuery (session, sql);
    }

    public final Savepoint setSavepoint() throws SQLException
    {
        return session.setSavepoint();
    }

    public final void releaseSavepoint (Savepoint sp) throws SQLException
    {
        session.releaseSavepoint (sp);
    }

    public final void requireDba() throws SQLException
    {
        // Only the exact user name DBA passes, compared case-sensitively; any other session user
        // gets an SQLException.
        if (!"DBA".equals (currentUser())) throw new SQLException ("Acceso denegado.");
    }

    public final void commitLocal() throws SQLException
    {
        session.commitLocal();
    }

    public final void sudoBegin() throws SQLException
    {
        session.sudoBegin();
    }

    public final void sudoBeginIf (String user) throws SQLException
    {
        // Elevation happens only when the session runs as the given user; otherwise the call does
        // nothing. A null user throws NullPointerException.
        if (user.equals (currentUser())) session.sudoBegin();
    }

    public final void sudoBeginIfEither (String user1, String user2) throws SQLException
    {
        String user0 = currentUser();
        // The current user is read once; with user DBA, the pair (SYS, DBA) elevates while (SYS,
        // ADM) does nothing.
        if (user1.equals (user0) || user2.equals (user0))
        	session.sudoBegin();
    }

    public final void sudoEnd() throws SQLException
    {
        session.sudoEnd();
    }

    public final void sudoEndIf (String user) throws SQLException
    {
        // Uses the same test as sudoBeginIf, so calling both with the same name ends exactly the
        // elevation that was begun.
        if (user.equals (currentUser())) session.sudoEnd();
    }

    public final void sudoEndIfEither (String user1, String user2) throws SQLException
    {
        String user0 = currentUser();
        if (user1.equals (user0) || user2.equals (user0))
        	session.sudoEnd();
    }

    public final Future submit (Runnable r) throws SQLException
    {
        return session.submit (r);
    }

    /**
     * Returns current session user name.
     * @return 
     */
    public final String currentUser()
    {
        return session.getSessionInfo().getUserName();
    }

    public final byte[] getBytes (String id) throws SQLException
    {
        return readBytes (session, id);
    }

    public static final byte[] readBytes (Connection con, String id) throws SQLException
    {
        // Works only on a BaseConnection; other Connection types fail on the cast.
        return ((BaseConnection)con).getBytes (id);
    }

    public final void loadFile (File f) throws SQLException
    {
        session.loadFile (f);
    }

    public final void saveFile (File f) throws SQLException
    {
        session.saveFile (f);
    }

    /////////////////////////////////////////////////
    // Casting and conversions

   /**
    * @see TextUtil#toText(java.lang.Object) 
    */
   public static final String toText (Object ob)
   {
      return TextUtil.toText (ob);
   }

   /**
    * @see TextUtil#splitCsv(java.lang.String) 
    */
   public static final String[] splitString (String text)
   {
      return TextUtil.splitCsv (text);
   }

   /**
    * @see TextUtil#joinCsv(java.lang.String[]) 
    */
   public static final String joinStrings (String[] splits)
   {
      return TextUtil.joinCsv (splits);
   }

   /**
    * @see Equality#areEqual(java.lang.Object, java.lang.Object) 
    */
   public static final boolean valuesEqual (Object a, Object b)
   {
      return Equality.areEqual (a, b);
   }

   /**
    * @see Equality#areEqual(java.lang.Object[], java.lang.Object[]) 
    */
   public static final boolean arraysEqual (Object[] a, Object[] b)
   {
      return Equality.areEqual (a, b);
   }

   /**
    * Strips trailing zeros, keeping a scale of at least zero.
    */
   public static final BigDecimal normalizeDecimal (BigDecimal ba)
   {
      // 12.500 becomes 12.5, but 1200.00 becomes 1.2E+3 with scale -2, which the next line resets.
      BigDecimal bn = ba.stripTrailingZeros();
      // setScale(0) turns 1.2E+3 back into 1200 without rounding, since only zeros are added.
      if (bn.scale() < 0) bn = bn.setScale (0);
      return bn;
   }

   public static final SQLException toSqlException (Throwable t)
   {
      // An SQLException is returned as is; anything else is wrapped as the cause, and the wrapper
      // takes the cause's stack trace so it points where the failure arose, not at this helper.
      if (t instanceof SQLException) return (SQLException)t;

      SQLException sqe = new SQLException (t);
      sqe.setStackTrace (t.getStackTrace());
      return sqe;
   }

    /////////////////////////////////////////////////
    // Common query operations

    public boolean tableExists (String tbl)
    {
        return tableExistsIn (session, tbl);
    }

    /** 
     * Checks whether a table exists or not.
     * @return true if there's a DBA table with this name.
     */
    public static final boolean tableExistsIn (Connection con, String tbl)
    {
        try
        {
            // A local BaseConnection answers from its own table lookup and skips the SYS.TABLES
            // query; other connections take the catalog path.
            if (con instanceof BaseConnection && ((BaseConnection)con).isLocal()) return ((BaseConnection)con).tableExists (tbl);

            // Names starting with '#' are rejected on the catalog path; an empty name throws
            // StringIndexOutOfBoundsException here, which the catch passes on.
            if (tbl.charAt (0) == '#') throw new SQLException ("Las tablas temporales no se registran en 'SYS.TABLES'.");
            // Only tables created by DBA count, so the same name under another creator gives
            // false.
            try (PreparedStatement pst = con.prepareStatement ("SELECT CREATOR FROM SYS.TABLES WHERE CREATOR='DBA' AND NAME=?"))
            {
                pst.setObject (1, tbl);
                ResultSet rs = pst.executeQuery();
                // Any row means the table exists; the ResultSet closes together with its
                // statement.
                return rs.next();
            }
        } catch (Throwable x)
        {
            // rethrow lets the checked SQLException leave although this method declares none, so
            // callers receive the original exception type.
            throw rethrow (x);
        }
    }

    public boolean columnExists (String tbl, String col) throws SQLException
    {
        return columnExistsIn (session, tbl, col);
    }

    /** 
     * Checks whether a column exists or not.
     * @return true if there's a DBA table column with this name.
     */
    public static final boolean columnExistsIn (Connection con, String tbl, String col) throws SQLException
    {
        // Same DBA creator filter as tableExistsIn, but with no local shortcut and no
        // temporary-table check.
        try (PreparedStatement pst = con.prepareStatement ("SELECT CREATOR FROM SYS.COLUMNS WHERE CREATOR='DBA' AND TBNAME=? AND NAME=?"))
        {
            pst.setObject (1, tbl);
            pst.setObject (2, col);
            ResultSet rs = pst.executeQuery();
            return rs.next();
        }
    }

    public static final void closeQuietly (AutoCloseable ac)
    {
        try
        {
            if (ac != null) ac.close();
        } catch (Exception ex)
        {
            // A failing close is not swallowed: it ends in the exception thrown with the result of
            // SystemInfo.propagate.
            throw SystemInfo.propagate (ex);
        }
    }

    public void execute (XArray xa) throws SQLException
    {
        // Forwards to executeBatch, so a subclass overriding only executeBatch covers both entry
        // points.
        executeBatch (xa);
    }

    public void executeBatch (XArray xa) throws SQLException
    {
        // Fails on every call unless a subclass overrides it.
        throw new SQLException ("No implementado");
    }

    public void prepareExecution() throws SQLException
    {
        throw new SQLException ("No implementado");
    }

    public void finishExecution() throws SQLException
    {
        throw new SQLException ("No implementado");
    }

    public static final DbSession newProcedure (String ruleName) throws SQLException
    {
        // XDriver.getProcedure maps the name to a class; null means the name is unknown and is
        // reported with the name.
        Class rl = XDriver.getProcedure (ruleName);
        if (rl == null) throw new SQLException ("No se ha encontrado el procedimiento: " + ruleName);

        try
        {
            // Instantiated with an empty argument array, so the class needs a constructor taking
            // no arguments; the new session is not yet bound to a connection.
            return (DbSession)SystemInfo.newInstance (rl, new Object[0]);
        } catch (AssertionError|Exception ex)
        {
            throw SystemInfo.propagate (ex);
        }
    }

    /**
     * Closes this session.
     */
    public void closeSession()
    {
        // Delegates to close, so a subclass overriding close changes both.
        close();
    }
    /**
     * Empty here: the session connection is not closed, since shareConnection may have bound it to
     * several sessions.
     */
    @Override
    public void close()
    {}

    /////////////////////////////////////////////////

    /**
     * Rethrows any exception without declaring it.
     */
    private static <T extends Throwable> RuntimeException rethrow (Throwable x) throws T
    {
        // The cast to T has no effect at run time, so the original Throwable is thrown unchanged;
        // the RuntimeException return type only lets callers write 'throw rethrow(x)'.
        throw (T)x;
    }
}
