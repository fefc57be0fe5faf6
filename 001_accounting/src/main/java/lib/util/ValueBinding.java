package lib.util;

/** Enlace de lectura y escritura entre una columna y un control que no es un campo
 (por ejemplo un editor activado con una casilla). */

public abstract class ValueBinding implements CurrentSupplier {
    @Override public abstract void setObject (Object value);
}
