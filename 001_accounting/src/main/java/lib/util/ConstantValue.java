package lib.util;

/** Valor fijo para enlazar a una columna (clave o filtro); lo que se le asigne se ignora. */

public class ConstantValue implements CurrentSupplier {
    private final Object value;

    public ConstantValue (Object value) {this.value = value;}

    @Override public Object getObject() {return value;}

    @Override public void setObject (Object value) {}
}
