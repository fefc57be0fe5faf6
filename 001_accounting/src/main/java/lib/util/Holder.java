package lib.util;

/** Contenedor mutable de un objeto, para cambiarlo desde una lambda. */

public final class Holder {
    private Object value;

    public Holder (Object value) {this.value = value;}

    public Object get() {return value;}

    public void set (Object value) {this.value = value;}
}
