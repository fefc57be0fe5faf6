/*
 * Holds one value per column of its SQLRowType in an array indexed from 0, while callers use
 * positions from 1 or column names resolved through the type. Every write, whether from a plain
 * value, another row, a ResultSet or an SQLQuery, funnels into set(int, Object), so numbers are
 * always coerced to the column's declared type. The bulk loaders fill the array column by column,
 * and getDifferentColumns compares rows by name.
 */
package bd4.jdbc;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashSet;

import lib.util.Equality;
import lib.util.XDate;

/**
 * A row of values typed by a {@link SQLRowType}; columns are read and written by name or by position from 1.
 */
public class SQLRow extends TypedColumns implements ColumnSource
{
    private final SQLRowType type;
    private final Object[] values;

    public SQLRow (SQLRowType type)
    {
        this.type = type;
        // The array length is fixed here, so a column added to the type later has no slot and get
        // or set on it fails with an index out of bounds.
        values = new Object[type.getColumnCount()];
    }

    public SQLRow (SQLRow row)
    {
        this (row.type);
        // The copy shares the same SQLRowType object, and values are copied by reference.
        System.arraycopy (row.values, 0, values, 0, values.length);
    }

    public SQLRow (SQLRowType type, ResultSet rs) throws SQLException
    {
        this (type);
        set (rs);
    }

    public SQLRow (SQLRowType type, SQLQuery query)
    {
        this (type);
        set (query);
    }

    private int index (String name)
    {
        int i = type.indexOf (name);
        // indexOf returns 0 when the name is absent (list index -1 plus 1), so name lookup is
        // exact and case-sensitive.
        if (i == 0) throw new IllegalArgumentException ("Columna desconocida: " + name);
        return i;
    }

    public Object get (int index)
    {
        // Position 0, or one past the column count, throws ArrayIndexOutOfBoundsException.
        return values[index - 1];
    }

    public Object get (String name)
    {
        return get (index (name));
    }

    @Override
    public Object getObject (String name)
    {
        return get (name);
    }

    public XDate getDate (int index)
    {
        return XDate.get (get (index));
    }

    public boolean isNull (String name)
    {
        return get (name) == null;
    }

    /** Sets a value; a number takes the column's type (Integer or BigDecimal). */
    public void set (int index, Object value)
    {
        int t = type.getType (index);
        // Example: a Long 5 into an INTEGER column is stored as Integer 5 (intValue truncates
        // values beyond int range); a Double 1.5 into DECIMAL becomes new BigDecimal("1.5")
        // through its text, avoiding the binary expansion; any other column keeps the number as
        // given.
        values[index - 1] = !(value instanceof Number) ? value
            : t == Types.INTEGER || t == Types.SMALLINT || t == Types.TINYINT ? ((Number)value).intValue()
            : (t == Types.DECIMAL || t == Types.NUMERIC) && !(value instanceof BigDecimal) ? new BigDecimal (value.toString()) : value;
    }

    public void set (String name, Object value)
    {
        set (index (name), value);
    }

    /** Copies the column of the same name from another row. */
    public void set (String name, SQLRow row)
    {
        set (name, row.get (name));
    }

    public void set (String name, SQLRow row, String column)
    {
        set (name, row.get (column));
    }

    public void set (String name, ResultSet rs) throws SQLException
    {
        set (name, rs.getObject (name));
    }

    public void set (String name, ResultSet rs, String column) throws SQLException
    {
        set (name, rs.getObject (column));
    }

    public void set (String name, SQLQuery query)
    {
        set (name, query.get (name));
    }

    public void set (String name, SQLQuery query, String column)
    {
        set (name, query.get (column));
    }

    /** Reads the columns of this row that the result set has from its current row, by name; the others keep their values. */
    public void set (ResultSet rs) throws SQLException
    {
        ResultSetMetaData md = rs.getMetaData();
        HashSet<String> names = new HashSet<>();
        for (int c = 1; c <= md.getColumnCount(); c++)
        {
            // Both label and name are uppercased, so a column matches whether the query aliased it
            // or not, in any case.
            names.add (md.getColumnLabel (c).toUpperCase());
            names.add (md.getColumnName (c).toUpperCase());
        }
        // The match is case-insensitive, but the read passes this row's own spelling to getObject.
        for (int i = 1; i <= values.length; i++)
            if (names.contains (type.getName (i).toUpperCase())) set (i, rs.getObject (type.getName (i)));
    }

    public void set (SQLQuery query)
    {
        // Unlike the ResultSet loader, every column is overwritten with whatever the query yields
        // for its name.
        for (int i = 1; i <= values.length; i++) set (i, query.get (type.getName (i)));
    }

    public void setNull (String name)
    {
        set (index (name), null);
    }

    public void setNulls()
    {
        Arrays.fill (values, null);
    }

    /** Names of the columns whose values differ from those of the given row. */
    public HashSet<String> getDifferentColumns (SQLRow row)
    {
        HashSet<String> names = new HashSet<>();
        for (int i = 1; i <= values.length; i++)
            if (!Equality.areEqual (get (i), row.get (type.getName (i)))) names.add (type.getName (i));
        return names;
    }
}
