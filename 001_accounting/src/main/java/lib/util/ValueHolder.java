package lib.util;

/** Valor modificable cuyas asignaciones pasan todas por setValue, que las subclases redefinen
 para filtrar el valor o reaccionar al cambio. */

public class ValueHolder extends ObjectHolder {
    public ValueHolder() {}

    public ValueHolder (Object value) {super (value);}

    public void setValue (Object value) {super.setObject (value);}

    @Override public void setObject (Object value) {setValue (value);}
}
