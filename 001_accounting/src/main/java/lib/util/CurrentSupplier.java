package lib.util;

/** Fuente de un valor: un campo, una celda o un valor calculado en el momento (la fecha u hora de hoy). */

@FunctionalInterface
public interface CurrentSupplier {

    Object getObject();

    /** Cambia el valor; las fuentes de solo lectura no lo admiten. */

    default void setObject (Object value)
    {
        throw new UnsupportedOperationException ("Valor de solo lectura");
    }

    default void set (Object value) {setObject (value);}
}
