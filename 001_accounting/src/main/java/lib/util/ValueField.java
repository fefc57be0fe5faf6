package lib.util;

import javax.swing.JTextField;

/** Campo de texto que guarda un valor y lo muestra con {@link TextUtil#toText}. Es la base de
 los campos de los formularios; sin añadirlo a un panel sirve de valor enlazado oculto. */

public class ValueField extends JTextField implements Bindable {
    private Object value;

    @Override public Object getObject() {return value;}

    @Override public void setObject (Object value) {setValue (value);}

    public void setValue (Object value)
    {
        this.value = value;
        setText (TextUtil.toText (value));
    }
}
