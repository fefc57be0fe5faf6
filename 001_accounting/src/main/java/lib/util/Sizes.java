package lib.util;

/** Tamaños en bytes de los datos guardados en las páginas de la base de datos. */

public final class Sizes {

    private Sizes() {}

    /** Bytes que ocupa una fila además de sus valores: un byte de tipo por columna. */

    public static int rowOverhead (int columnCount)
    {
        return columnCount;
    }
}
