package lib.util;

import java.math.BigDecimal;
import java.util.LinkedHashMap;

/** Mapa de valores por nombre que conserva el orden de inserción: objetos JSON y parámetros con nombre.
 Es un tipo raw porque los usuarios recorren entrySet() como Set&lt;Map.Entry&gt;. */

@SuppressWarnings ("rawtypes")
public class XMap extends LinkedHashMap {

    private static final long serialVersionUID = 1L;

    public String getString (String key)
    {
        Object value = get (key);
        return value == null ? null : value.toString();
    }

    public BigDecimal getBigDecimal (String key)
    {
        return XArray.valueOf (get (key)).getBigDecimal (0);
    }
}
