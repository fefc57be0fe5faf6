/*
 * Module for changing the entry lock date; it holds date fields for the previous and new lock and
 * the accounting parameters.
 */
package accounting;

/**
 * Modifica la fecha de bloqueo de los asientos.
 */
public class LockEntriesModule extends BaseAction {

    // Campos

    DateField previousLockField;
    DateField newLockField;
    AccountingParams config;

    public LockEntriesModule(AppContext manager, AccountingParams config) {
        super(manager, "Bloqueo de asientos");
        previousLockField = new DateField();
        newLockField = new DateField();
        this.config = config;
        // Built last, so both fields and config are already set if the dialog reads them while it
        // is being constructed.
        new LockEntriesDialog(this);
    }

}
