package lib.util;

/** Valor que recibe el resultado de una operación; las subclases reaccionan en onResult. */

public class Callback extends ObjectHolder {
    public void onResult (Object result) {super.setObject (result);}

    @Override public void setObject (Object value) {onResult (value);}
}
