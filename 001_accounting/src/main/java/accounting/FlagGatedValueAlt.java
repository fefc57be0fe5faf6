/*
 * Holds a value tied to a VatForm, and stores false instead of any given value whenever that
 * form's exento flag is true.
 */
package accounting;

import lib.util.ValueHolder;

class FlagGatedValueAlt extends ValueHolder {
    final VatForm owner;

    FlagGatedValueAlt(VatForm form) {
        super();
        owner = form;
    }

    @Override
    public void setValue(Object obj) {
        var exc = (Boolean) owner.exento.getObject();
        // A null exento value counts as not set, so the given value is stored unchanged.
        if ((null != exc) && (exc)) obj = false;
        super.setValue(obj);
    }
}
