package accounting;

/** Acreedores: su contacto (ContactsForm.Editor) con los datos de ACREEDORES, los mismos que los de los proveedores. */
public class CreditorsForm extends BaseFrame {

	public CreditorsForm(AppContext context, AccountingParams params) {
		super(context);
		setResizable(true);
		SuppliersForm.addFields(new ContactsForm.Editor(this, params, "ACREEDORES", "Acreedores"), params);
		setTitle("Acreedores");
	}
}
