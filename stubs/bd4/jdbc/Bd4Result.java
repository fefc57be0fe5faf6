package bd4.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import lib.util.XArray;
import lib.util.XDate;
import lib.util.XTime;
import org.h2.tools.SimpleResultSet;
import org.h2.tools.SimpleRowSource;

/**
 * Stand-in for the bd4 driver: a result set with bd4's values (XDate, XTime, Integer, exact BigDecimal, String,
 * Boolean, byte[], XArray) and labels (ALIAS.COL, found also by the bare column name).
 */
final class Bd4Result implements InvocationHandler
{
    private final ResultSet rs;
    private final String[] labels;
    private boolean wasNull;

    private Bd4Result (ResultSet rs) throws SQLException
    {
        this.rs = rs;
        labels = new String[rs.getMetaData().getColumnCount()];
        for (int i = 0; i < labels.length; i++) labels[i] = rs.getMetaData().getColumnLabel (i + 1);
    }

    static ResultSet of (ResultSet rs) throws SQLException
    {
        return (ResultSet)Proxy.newProxyInstance (Bd4Result.class.getClassLoader(), new Class<?>[] {ResultSet.class, ColumnSource.class}, new Bd4Result (rs));
    }

    /** The rows a procedure returns through fetch(), typed by its row type. */
    static ResultSet rows (DbSession proc, BaseConnection con) throws SQLException
    {
        SQLRowType type = proc instanceof TypedDbSession ? ((TypedDbSession)proc).getRowType() : null;
        int n = type == null ? 0 : type.getColumnCount();
        SimpleResultSet rs = new SimpleResultSet (new SimpleRowSource()
        {
            @Override
            public Object[] readRow() throws SQLException
            {
                con.checkCancelled();
                SQLRow row;
                con.serving++;
                try
                {
                    row = n == 0 ? null : ((TypedDbSession)proc).fetch();
                } finally
                {
                    con.serving--;
                }
                if (row == null) return null;
                Object[] values = new Object[n];
                for (int i = 0; i < n; i++) values[i] = row.get (i + 1);
                return values;
            }

            @Override
            public void close()
            {}

            @Override
            public void reset() throws SQLException
            {
                throw new SQLException ("Las filas de un procedimiento sólo se leen una vez.");
            }
        });
        for (int i = 1; i <= n; i++) rs.addColumn (type.getName (i), type.getType (i), 0, 0);
        return of (rs);
    }

    /** A result set of one text column with the given rows. */
    static ResultSet lines (String column, List<String> rows) throws SQLException
    {
        SimpleResultSet rs = new SimpleResultSet();
        rs.addColumn (column, Types.VARCHAR, 0, 0);
        for (String r : rows) rs.addRow (r);
        return of (rs);
    }

    /** A JDBC value as bd4 gives it. */
    static Object value (Object v) throws SQLException
    {
        if (v instanceof java.sql.Date && !(v instanceof XDate)) return new XDate ((java.sql.Date)v);
        if (v instanceof java.sql.Time && !(v instanceof XTime)) return new XTime ((java.sql.Time)v);
        if (v instanceof Long || v instanceof Short || v instanceof Byte) return ((Number)v).intValue();
        if (v instanceof BigDecimal && ((BigDecimal)v).scale() < 0) return ((BigDecimal)v).setScale (0);
        if (v instanceof Clob) return ((Clob)v).getSubString (1, (int)((Clob)v).length());
        if (v instanceof Blob) return ((Blob)v).getBytes (1, (int)((Blob)v).length());
        if (v instanceof Object[]) return XArray.valueOf ((Object[])v);
        return v;
    }

    static Object forward (Method m, Object target, Object[] args) throws Throwable
    {
        try
        {
            return m.invoke (target, args);
        } catch (InvocationTargetException ex)
        {
            throw ex.getCause();
        }
    }

    private static String bare (String label)
    {
        return label.substring (label.lastIndexOf ('.') + 1);
    }

    private int find (String label) throws SQLException
    {
        for (int i = 0; i < labels.length; i++) if (labels[i].equalsIgnoreCase (label)) return i + 1;
        for (int i = 0; i < labels.length; i++)
            if (bare (labels[i]).equalsIgnoreCase (bare (label)) && (label.indexOf ('.') < 0 || labels[i].indexOf ('.') < 0)) return i + 1;
        throw new SQLException ("No existe la columna: " + label);
    }

    @Override
    public Object invoke (Object proxy, Method m, Object[] a) throws Throwable
    {
        String name = m.getName();
        if (name.equals ("findColumn")) return find ((String)a[0]);
        // wasNull only follows the one-argument getters handled below; reading a column with a
        // forwarded getter such as getDouble leaves the earlier answer. JDBC has wasNull report on
        // the last column read by any getter.
        if (name.equals ("wasNull")) return wasNull;
        if (name.equals ("getMetaData")) return metaData (rs.getMetaData());
        if (a != null && a.length == 1 && name.matches ("get(Object|String|Int|Long|BigDecimal|Boolean|Date|Time|Bytes)"))
        {
            Object v = value (rs.getObject (a[0] instanceof String ? find ((String)a[0]) : (Integer)a[0]));
            wasNull = v == null;
            switch (name)
            {
                case "getString": return v == null ? null : v.toString();
                case "getInt": return v == null ? 0 : v instanceof Number ? ((Number)v).intValue() : Integer.parseInt (v.toString());
                case "getLong": return v == null ? 0L : v instanceof Number ? ((Number)v).longValue() : Long.parseLong (v.toString());
                case "getBigDecimal": return v == null || v instanceof BigDecimal ? v : new BigDecimal (v.toString());
                case "getBoolean": return Boolean.TRUE.equals (v) || v instanceof String && Boolean.parseBoolean ((String)v);
                case "getDate": return XDate.get (v);
                case "getTime": return XTime.get (v);
                default: return v;
            }
        }
        return forward (m, rs, a);
    }

    /** Metadata with bare column names, the labels, and bd4's types (BIT, DECIMAL, CHAR, INTEGER). */
    private Object metaData (ResultSetMetaData md)
    {
        return Proxy.newProxyInstance (getClass().getClassLoader(), new Class<?>[] {ResultSetMetaData.class}, (p, m, a) ->
        {
            switch (m.getName())
            {
                case "getColumnName": return bare (labels[(Integer)a[0] - 1]);
                case "getColumnLabel": return labels[(Integer)a[0] - 1];
                case "getColumnType":
                    int t = md.getColumnType ((Integer)a[0]);
                    return t == Types.BOOLEAN ? Types.BIT : t == Types.NUMERIC ? Types.DECIMAL : t == Types.VARCHAR ? Types.CHAR
                        : t == Types.BIGINT ? Types.INTEGER : t == Types.CLOB ? Types.LONGVARCHAR : t;
                default: return forward (m, md, a);
            }
        });
    }
}
