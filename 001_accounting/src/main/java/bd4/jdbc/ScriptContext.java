/*
 * Exposes JDBC and date helpers to scripts run by ScriptHost: registerFunctions binds script names
 * such as getConnection, commit and newSQLRow to private methods, and registerClasses exposes
 * Types, XDate and XTime. Most database functions work through currentSession, which starts as a
 * NextSession and is swapped for a CallbackSession when session() is called on a script without a
 * 'next' function. Connections opened from scripts with arguments are kept in connections and
 * closed together by close, while the session's own connection stays open. Checked SQLExceptions
 * leave script functions wrapped by SystemInfo.wrap.
 */
package bd4.jdbc;

import accounting.ScriptHost;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

import lib.util.SystemInfo;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XTime;

public final class ScriptContext extends ScriptHost implements AutoCloseable
{
   /**
    * Read by the registered functions on each call; session() may replace it, after which later
    * calls use the new session.
    */
   private DbSession currentSession;
   /**
    * Raw list of connections opened with database arguments; the session's own connection is never
    * added, so close never closes it.
    */
   private ArrayList connections;

   public ScriptContext()
   {
      currentSession = new NextSession (this);
      connections = new ArrayList();
   }

   public DbSession session()
   {
      // A script without a 'next' function gets a session without row results
      if (currentSession instanceof NextSession && !hasFunction ("next"))
         currentSession = new CallbackSession (this);
      return currentSession;
   }

   @Override
   protected void registerFunctions()
   {
      super.registerFunctions();

      // Each lambda reads currentSession when called, not when registered, so functions follow a
      // session replaced later by session().
      addFunction ("getConnection", (Object[] op)-> connect (op));
      addFunction ("createStatement", (Object[] op)-> createStatement());
      addFunction ("prepareStatement", (Object[] op)-> prepareStatementFn (op));
      addFunction ("clear", (Object[] op)-> closeResource (op));

      addFunction ("commit", (Object[] op)-> commit());
      addFunction ("rollback", (Object[] op)-> rollback());
      addFunction ("sudoBegin", (Object[] op)-> sudoBeginFn (op));
      addFunction ("sudoEnd", (Object[] op)-> sudoEndFn (op));

      addFunction ("newXArray", (Object[] op)-> new XArray());
      addFunction ("newXDate", (Object[] op)-> newDate (op));
      addFunction ("newXTime", (Object[] op)-> newTime (op));
      addFunction ("newSQLRowType", (Object[] op)-> new SQLRowType());
      addFunction ("newSQLRow", (Object[] op)-> newSqlRow (op));
      addFunction ("setReturnRowType", (Object[] op)-> setReturnRowType (op));
      addFunction ("newReturnRow", (Object[] op)-> newReturnRow (op));
      addFunction ("newQuery", (Object[] op)-> newQuery (op));
      addFunction ("newSQLQuery", (Object[] op)-> newSqlQuery (op));
   }

   @Override
   protected void registerClasses()
   {
      super.registerClasses();
      addClass ("Types", Types.class);
      addClass ("XDate", XDate.class);
      addClass ("XTime", XTime.class);
   }

   private Connection connect (Object[] op)
   {
      // With no arguments the session's own connection is returned untracked.
      if (op.length == 0) return currentSession.getConnection();

      try
      {
         // Arguments are matched by count: database; database and user; or database, user and
         // password. A non-string argument fails on its cast.
         String database = (String)op[0];
         if (op.length == 1)
         {
            Connection cn = currentSession.connectAs (database);
            // Tracked so that close releases it when the context is closed.
            connections.add (cn);
            return cn;
         }
         String user = (String)op[1];
         if (op.length == 2)
         {
            Connection cn = currentSession.connectWithUser (database, user);
            connections.add (cn);
            return cn;
         }
         String password = (String)op[2];
         if (op.length == 3)
         {
            Connection cn = currentSession.connectWithOptions (database, user, password);
            connections.add (cn);
            return cn;
         }
      } catch (SQLException ex)
      {
         throw SystemInfo.wrap (ex);
      }

      // Reached only with four or more arguments, since every shorter count returns above.
      throw new RuntimeException ("La función 'getConnection' acepta entre 0 y 3 parámetros.");
   }

   private Statement createStatement()
   {
      try
      {
         // The unreachable throw keeps the SQLException catch legal, since the session's
         // createStatement declares no checked exception.
         if (false) throw (SQLException)null;
         return currentSession.createStatement();
      } catch (SQLException ex)
      {
         throw SystemInfo.wrap (ex);
      }
   }

   private Statement prepareStatementFn (Object[] op)
   {
      if (op.length != 1) throw new RuntimeException ("La función 'prepareStatement' sólo admite un parámetro.");

      try
      {
         if (false) throw (SQLException)null;
         return currentSession.prepareStatement ((String)op[0]);
      } catch (SQLException ex)
      {
         throw SystemInfo.wrap (ex);
      }
   }

   private Object closeResource (Object[] op)
   {
      if (op.length != 1) throw new RuntimeException ("La función 'clear' sólo admite un parámetro.");

      // try-with-resources closes the argument at once; the empty body makes 'clear' a
      // script-level close, skipped for null and failing with ClassCastException for a
      // non-AutoCloseable.
      try (AutoCloseable ac = (AutoCloseable)op[0])
      {
         return null;
      } catch (Exception ex)
      {
         throw SystemInfo.wrap (ex);
      }
   }

   private Object commit()
   {
      try
      {
         currentSession.commitWork();
         return null;
      } catch (SQLException ex)
      {
         throw SystemInfo.wrap (ex);
      }
   }

   private Object rollback()
   {
      try
      {
         currentSession.rollback();
         return null;
      } catch (SQLException ex)
      {
         throw SystemInfo.wrap (ex);
      }
   }

   private Object sudoBeginFn (Object[] op)
   {
      try
      {
         switch (op.length)
         {
            // One argument elevates only when the session user equals it, two when the user equals
            // either.
            case 0: currentSession.sudoBegin();
               return null;
            case 1: currentSession.sudoBeginIf ((String)op[0]);
               return null;
            case 2: currentSession.sudoBeginIfEither ((String)op[0], (String)op[1]);
               return null;
         }
      } catch (SQLException ex)
      {
         throw SystemInfo.wrap (ex);
      }

      throw new RuntimeException ("La función 'sudoBegin' acepta entre 0 y 3 parámetros.");
   }

   private Object sudoEndFn (Object[] op)
   {
      try
      {
         switch (op.length)
         {
            case 0: currentSession.sudoEnd();
               return null;
            case 1: currentSession.sudoEndIf ((String)op[0]);
               return null;
            case 2: currentSession.sudoEndIfEither ((String)op[0], (String)op[1]);
               return null;
         }
      } catch (SQLException ex)
      {
         throw SystemInfo.wrap (ex);
      }

      throw new RuntimeException ("La función 'sudoEnd' acepta entre 0 y 3 parámetros.");
   }

   private Object newDate (Object[] f)
   {
      switch (f.length)
      {
         case 0:
            return new XDate();
         case 1:
            // Chosen by the argument's runtime class; Integer and Long pick the int or long
            // constructor, and types such as Double are rejected.
            if (f[0] instanceof Date)
               return new XDate ((Date)f[0]);
            else
            if (f[0] instanceof GregorianCalendar)
               return new XDate ((GregorianCalendar)f[0]);
            else
            if (f[0] instanceof String)
               return new XDate ((String)f[0]);
            else
            if (f[0] instanceof Integer)
               return new XDate ((int)f[0]);
            else
            if (f[0] instanceof Long)
               return new XDate ((long)f[0]);
            else
               throw new RuntimeException ("XDate no acepta el parámetro: " + f[0]);
         default:
            throw new RuntimeException ("XDate acepta 1 parámetro opcional.");
      }
   }

   private Object newTime (Object[] f)
   {
      switch (f.length)
      {
         case 0:
            return new XTime();
         case 1:
            if (f[0] instanceof Date)
               return new XTime ((Date)f[0]);
            else
            if (f[0] instanceof GregorianCalendar)
               return new XTime ((GregorianCalendar)f[0]);
            else
            if (f[0] instanceof String)
               return new XTime ((String)f[0]);
            else
            if (f[0] instanceof Integer)
               return new XTime ((int)f[0]);
            else
            if (f[0] instanceof Long)
               return new XTime ((long)f[0]);
            else
               throw new RuntimeException ("XTime no acepta el parámetro: " + f[0]);
         // Both arguments are unboxed as int, so (14, 30) works but a Long or Double argument
         // throws ClassCastException.
         case 2:
            return new XTime ((int)f[0], (int)f[1]);
      }

      throw new RuntimeException ("XTime acepta hasta 2 parámetros.");
   }

   private Object newSqlRow (Object[] f)
   {
      try
      {
         switch (f.length)
         {
            case 1:
               // One argument builds a row either from a row type or from an existing SQLRow;
               // anything else fails on the SQLRow cast.
               return f[0] instanceof SQLRowType? new SQLRow ((SQLRowType)f[0]) : new SQLRow ((SQLRow)f[0]);
            case 2:
               // With two arguments the first must be a row type and the second picks the source,
               // a ResultSet or an SQLQuery.
               return f[1] instanceof ResultSet? new SQLRow ((SQLRowType)f[0], (ResultSet)f[1]) : new SQLRow ((SQLRowType)f[0], (SQLQuery)f[1]);
         }
      } catch (SQLException ex)
      {
         throw SystemInfo.wrap (ex);
      }

      throw new RuntimeException ("El constructor de 'SQLRow'acepta 1 ó 2 parámetros.");
   }

   private Object setReturnRowType (Object[] f)
   {
      // Works only while the current session is a TypedDbSession; a string such as 'ID INTEGER,
      // NAME CHAR' goes through defineRowType.
      TypedDbSession tss = (TypedDbSession)currentSession;
      if (f[0] instanceof SQLRowType)
         tss.setRowType ((SQLRowType)f[0]);
      else tss.defineRowType ((String)f[0]);

      return null;
   }

   private Object newReturnRow (Object[] f)
   {
      TypedDbSession tss = (TypedDbSession)currentSession;
      switch (f.length)
      {
         case 0:
            return tss.newRow();
         case 1:
            // One argument also replaces the session's row type before the empty row is built.
            return tss.newRowFor ((SQLRowType)f[0]);
      }

      throw new RuntimeException ("La función 'newReturnRow' acepta 1 parámetro opcional.");
   }

   private Object newQuery (Object[] f)
   {
      try
      {
         return currentSession.newQuery ((String)f[0]);
      } catch (SQLException ex)
      {
         throw SystemInfo.wrap (ex);
      }
   }

   private Object newSqlQuery (Object[] f)
   {
      try
      {
         // Uses the connection passed by the script instead of the session's, such as one obtained
         // from getConnection with a database name.
         return new SQLQuery ((Connection)f[0], (String)f[1]);
      } catch (SQLException ex)
      {
         throw SystemInfo.wrap (ex);
      }
   }

   @Override
   public void close()
   {
      // Errors are ignored per connection so one failing close does not stop the remaining
      // connections from closing.
      for (Connection cn : (ArrayList<Connection>)connections)
      {
         try
         {
            cn.close();
         } catch (Exception ac)
         {}
      }
   }
}
