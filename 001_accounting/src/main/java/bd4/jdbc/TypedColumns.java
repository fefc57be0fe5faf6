/*
 * Turns the untyped value that a subclass's get returns for a column into the typed results
 * callers need, so every typed getter shares one lookup and the null handling lives here.
 */
package bd4.jdbc;

import java.math.BigDecimal;

import lib.util.XDate;

/**
 * Typed reads by name of the columns of a row: those of {@link SQLQuery} and {@link SQLRow}.
 */
public abstract class TypedColumns
{
    public abstract Object get (String column);

    public String getString (String column)
    {
        Object value = get (column);
        return value == null ? null : value.toString();
    }

    public Integer getInteger (String column)
    {
        Object value = get (column);
        // Other numbers are narrowed with intValue, so a Long 5 gives 5 and a BigDecimal 2.7 gives
        // 2.
        return value == null || value instanceof Integer ? (Integer)value : (Integer)((Number)value).intValue();
    }

    public int getInt (String column)
    {
        Integer value = getInteger (column);
        // Null becomes 0, so a missing value and a stored 0 read the same.
        return value == null ? 0 : value;
    }

    public BigDecimal getBigDecimal (String column)
    {
        Object value = get (column);
        // Other types go through their text, so a Double 0.1 becomes BigDecimal 0.1 rather than
        // its binary expansion.
        return value == null || value instanceof BigDecimal ? (BigDecimal)value : new BigDecimal (value.toString());
    }

    public boolean getBoolean (String column)
    {
        // Only Boolean.TRUE gives true; null or a value of any other type gives false.
        return Boolean.TRUE.equals (get (column));
    }

    public XDate getDate (String column)
    {
        return XDate.get (get (column));
    }
}
