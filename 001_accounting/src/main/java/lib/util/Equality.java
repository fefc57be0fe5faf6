package lib.util;

import java.math.BigDecimal;

/** Igualdad de valores que admite null. Dos BigDecimal son iguales si tienen el mismo valor
 aunque difiera la escala (1.0 y 1.00). */

public final class Equality {
    private Equality() {}

    public static boolean areEqual (Object a, Object b)
    {
        if (a == b) return true;
        if (a == null || b == null) return false;
        if (a instanceof BigDecimal && b instanceof BigDecimal) return ((BigDecimal) a).compareTo ((BigDecimal) b) == 0;
        return a.equals (b);
    }

    public static boolean areEqual (Object[] a, Object[] b)
    {
        if (a == b) return true;
        if (a == null || b == null || a.length != b.length) return false;
        for (int i = 0; i < a.length; ++i)
            if (!areEqual (a[i], b[i])) return false;
        return true;
    }
}
