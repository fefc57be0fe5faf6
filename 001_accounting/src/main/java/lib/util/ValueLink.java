package lib.util;

/** Enlace a otro valor: lee de la fuente y escribe en el destino. Con un solo argumento fuente y
 destino son el mismo; con destino null lo asignado se ignora (el valor solo se lee). */

public class ValueLink implements CurrentSupplier {
    private final CurrentSupplier source;
    private final CurrentSupplier target;

    public ValueLink (CurrentSupplier field) {this (field, field);}

    public ValueLink (CurrentSupplier source, CurrentSupplier target)
    {
        this.source = source;
        this.target = target;
    }

    @Override public Object getObject() {return source.getObject();}

    @Override
    public void setObject (Object value)
    {
        if (target != null) target.setObject (value);
    }
}
