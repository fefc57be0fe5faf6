package lib.util;

/** Valor modificable que no está ligado a ningún componente: se enlaza a columnas y búsquedas
 como un campo más. */

public class ObjectHolder implements CurrentSupplier {
    private Object value;

    public ObjectHolder() {}

    public ObjectHolder (Object value) {this.value = value;}

    @Override public Object getObject() {return value;}

    @Override public void setObject (Object value) {this.value = value;}
}
