package bd4.jdbc;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lib.util.XArray;

/**
 * Stand-in for the procedures built into the bd4 server, which the application calls but does not register.
 * Their SQL arguments are bd4 dialect, so they run through this connection's translation.
 */
final class Builtins
{
    private Builtins()
    {}

    /**
     * QUERYX (update, List(index, value, ...), select [, XArray selectParams]): runs the update once per row of the
     * select; the listed parameters take the given values and the others the row's columns in order.
     * Returns one row per update with the number of rows it changed.
     */
    static final class QueryX extends TypedDbSession
    {
        private static final SQLRowType ROWS = new SQLRowType();
        private final ArrayDeque<SQLRow> rows = new ArrayDeque<>();

        static
        {
            ROWS.add ("FILAS", Types.INTEGER);
        }

        public QueryX()
        {
            setRowType (ROWS);
        }

        @Override
        public void executeBatch (XArray args) throws SQLException
        {
            rows.clear();
            HashMap<Integer, Object> fixed = new HashMap<>();
            List<?> pairs = (List<?>)args.get (1);
            for (int i = 0; i < pairs.size(); i += 2) fixed.put ((Integer)pairs.get (i), pairs.get (i + 1));
            ArrayList<Object[]> selected = new ArrayList<>();
            try (PreparedStatement select = prepareStatement ((String)args.get (2)))
            {
                List<?> values = args.size() > 3 ? (List<?>)args.get (3) : List.of();
                for (int i = 0; i < values.size(); i++) select.setObject (i + 1, values.get (i));
                ResultSet rs = select.executeQuery();
                while (rs.next())
                {
                    Object[] row = new Object[rs.getMetaData().getColumnCount()];
                    for (int i = 0; i < row.length; i++) row[i] = rs.getObject (i + 1);
                    selected.add (row);
                }
            }
            try (PreparedStatement update = prepareStatement ((String)args.get (0)))
            {
                for (Object[] row : selected)
                {
                    for (int p = 1, col = 0; col < row.length || fixed.containsKey (p); p++)
                        update.setObject (p, fixed.containsKey (p) ? fixed.get (p) : row[col++]);
                    SQLRow result = newRow();
                    result.set (1, update.executeUpdate());
                    rows.add (result);
                }
            }
        }

        @Override
        public SQLRow nextRow()
        {
            return rows.poll();
        }
    }

    /** MULTI_UPDATE (table, 'SET clause', 'key columns', XArray of key XArrays): the SET clause on each keyed row. */
    static final class MultiUpdate extends DbSession
    {
        @Override
        public void executeBatch (XArray args) throws SQLException
        {
            String[] keys = ((String)args.get (2)).split (",");
            StringBuilder sql = new StringBuilder ("UPDATE ").append (args.get (0)).append (" SET ").append (args.get (1)).append (" WHERE ");
            for (int i = 0; i < keys.length; i++) sql.append (i > 0 ? " AND " : "").append (keys[i].trim()).append ("=?");
            try (PreparedStatement ps = prepareStatement (sql.toString()))
            {
                for (Object key : (List<?>)args.get (3))
                {
                    for (int i = 0; i < keys.length; i++) ps.setObject (i + 1, ((List<?>)key).get (i));
                    ps.executeUpdate();
                }
            }
        }
    }

    /**
     * VRFT_TPV_REENVIAR (submission, time zone): the point-of-sale tickets that VERI*FACTU rejected in that
     * submission become pending again, and VRFT_RUN sends the pending chain records in that time zone.
     */
    static final class TpvResend extends DbSession
    {
        @Override
        public void executeBatch (XArray args) throws SQLException
        {
            if (!tableExists ("VRFTTPV")) throw new SQLException ("No hay tickets de TPV en esta base de datos.");
            try (PreparedStatement ps = prepareStatement ("UPDATE VRFTCAD SET ENVIO=NULL,ESTADO=NULL WHERE ENVIO=? AND ESTADO LIKE 'Incorrecto%'"
                + " AND CADENA IN (SELECT CADENA FROM VRFTTPV)"))
            {
                ps.setObject (1, args.get (0));
                ps.executeUpdate();
            }
            try (DbSession run = newProcedure ("VRFT_RUN"))
            {
                run.setConnection (getConnection());
                run.getClass().getMethod ("setTimeZone", String.class).invoke (run, args.get (1));
                run.execute (new XArray());
            } catch (ReflectiveOperationException ex)
            {
                throw toSqlException (ex);
            }
        }
    }
}
