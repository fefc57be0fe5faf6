/*
 * Typed getters read an element and convert it only when asked. A null stays null, except in
 * getInt, which gives 0. A value already of the wanted type is returned unchanged. Any other value
 * is converted from its number value or from its trimmed text, so a string that does not parse
 * fails with the exception of the target type's parser.
 */
package lib.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/** Lista de valores que se intercambian con la base de datos: argumentos de procedimientos,
 columnas de tipo array y filas. Es un tipo raw porque los usuarios la recorren como
 Iterable de filas (Iterable&lt;XArray&gt;). */

@SuppressWarnings ("rawtypes")
public class XArray extends ArrayList {

    private static final long serialVersionUID = 1L;

    public XArray () {}

    public XArray (int capacity) {super (capacity);}

    public XArray (Collection<?> values) {super (values);}

    // A null array gives an empty list. A single null passed as a plain Object, as XMap does, is
    // wrapped by the varargs call and gives a one-element list that holds null.
    public static XArray valueOf (Object... values)
    {
        return values == null ? new XArray() : new XArray (Arrays.asList (values));
    }

    public String getString (int index)
    {
        Object value = get (index);
        return value == null ? null : value.toString();
    }

    public Integer getInteger (int index)
    {
        Object value = get (index);
        // Other numbers are truncated: a Double 12.7 gives 12. Text must be a whole number: "12.7"
        // throws NumberFormatException.
        if (value == null || value instanceof Integer) return (Integer) value;
        if (value instanceof Number) return ((Number) value).intValue();
        return Integer.valueOf (value.toString().trim());
    }

    public int getInt (int index)
    {
        Integer value = getInteger (index);
        return value == null ? 0 : value;
    }

    public BigDecimal getBigDecimal (int index)
    {
        Object value = get (index);
        if (value == null || value instanceof BigDecimal) return (BigDecimal) value;
        // Integer and Long convert exactly through their long value. Any other number goes through
        // its text, so a Double 0.1 gives its printed form, 0.1.
        if (value instanceof Integer || value instanceof Long) return BigDecimal.valueOf (((Number) value).longValue());
        return new BigDecimal (value.toString().trim());
    }

    public Boolean getBoolean (int index)
    {
        Object value = get (index);
        if (value == null || value instanceof Boolean) return (Boolean) value;
        // Only text equal to "true", ignoring case, gives true, so "1" or "yes" gives false.
        return Boolean.valueOf (value.toString().trim());
    }

    public XDate getDate (int index)
    {
        Object value = get (index);
        if (value == null || value instanceof XDate) return (XDate) value;
        if (value instanceof java.util.Date) return new XDate ((java.util.Date) value);
        return new XDate (value.toString());
    }

    public XArray getArray (int index)
    {
        Object value = get (index);
        if (value == null || value instanceof XArray) return (XArray) value;
        // Object arrays are spread into elements. A primitive array such as int[] is not an
        // Object[], so like any scalar it becomes the single element of a new list.
        if (value instanceof Collection) return new XArray ((Collection<?>) value);
        if (value instanceof Object[]) return valueOf ((Object[]) value);
        return valueOf (value);
    }
}
