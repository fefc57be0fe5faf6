/*
 * Builds the customer window. A ContactsForm.Editor on CLIENTES gets extra partner fields, with
 * lookups that show the names for the entered codes. Below it, a Browser edits the CLICUBAN bank
 * accounts of the customer being shown. The Browser is tied to the editor as its master, and its
 * fixedValues reads the editor's current CODIGO, so new account rows carry that customer.
 * account() gives every accounting-account field the account length from the parameters.
 */
package accounting;

import java.awt.BorderLayout;

/**
 * Clientes: su contacto (ContactsForm.Editor) con los datos de CLIENTES (moneda, forma de pago, e-mail de facturas,
 * recargo de equivalencia, cuentas de descuento por pronto pago, gastos financieros y retenciones, formato de las cartas
 * de cobros, datos de Facturae) y sus cuentas bancarias (CLICUBAN), de las que CUEBAN es la de sus recibos.
 */
public class CustomersForm extends BaseFrame {

	public CustomersForm(AppContext context, AccountingParams params) {
		super(context);
		setResizable(true);
		ContactsForm.Editor editor = new ContactsForm.Editor(this, params, "CLIENTES", "Clientes");
		// Currency, payment method, letter format and bank account number take two digits. The
		// Facturae bank takes a full contact code length.
		NumberField currency = new NumberField(2), payment = new NumberField(2), letter = new NumberField(2), bankAccount = new NumberField(2),
			facturaeBank = new NumberField(params.getCodeLength());
		// The name fields are filled by the lookups below. The three account fields come from
		// account(params).
		TextField currencyName = new TextField(30), paymentName = new TextField(30), letterName = new TextField(30),
			facturaeBankName = new TextField(40), invoiceMail = new TextField(60, 120), discountAccount = account(params),
			expensesAccount = account(params), retentionAccount = account(params);
		CheckBox surcharge = new CheckBox("Recargo de equivalencia");
		// Facturae person type: blank, J (legal person) or F (natural person).
		ComboField person = new ComboField(false);
		person.addBlankItem();
		person.addItem("Persona jurídica", "J");
		person.addItem("Persona física", "F");
		// Each addPartner call binds a CLIENTES column to its field. MONEDA is passed 1 as its
		// last argument, REQUIV false, and the rest null.
		editor.addPartner("MONEDA", currency, 1);
		editor.addPartner("FORMAPAGO", payment, null);
		editor.addPartner("FACMAIL", invoiceMail, null);
		editor.addPartner("REQUIV", surcharge, false);
		editor.addPartner("CUDPPAGO", discountAccount, null);
		editor.addPartner("CUGASFIN", expensesAccount, null);
		editor.addPartner("CURETFIS", retentionAccount, null);
		editor.addPartner("FORCOBROSCARTA", letter, null);
		editor.addPartner("FACETIPO", person, null);
		editor.addPartner("FACEBANCO", facturaeBank, null);
		editor.addPartner("CUEBAN", bankAccount, null);
		// Currency is the only partner field that must be filled.
		editor.setRequired(currency, "Moneda");
		// Each lookup checks the code against its table and shows the matching name beside it.
		editor.addCodeLookup(currency, currencyName, "MONEDAS", "Moneda");
		editor.addCodeLookup(payment, paymentName, "FORMASPAGO", "Forma de pago");
		editor.addCodeLookup(letter, letterName, "FORCOBROSCARTA", "Formato de carta de cobros");
		// All three accounting-account fields are linked to CUENTAS.
		editor.linkTable(discountAccount, "CUENTAS", "Cuenta");
		editor.linkTable(expensesAccount, "CUENTAS", "Cuenta");
		editor.linkTable(retentionAccount, "CUENTAS", "Cuenta");
		// The Facturae bank code is looked up in BANCOS, and its name is shown in the field next
		// to it.
		BankLookup.attach(editor, facturaeBank, facturaeBankName, "BANCOS", "Banco");
		FormPanel2 form = editor.partnerForm;
		form.addRow("Moneda:", currency, currencyName);
		form.addRow("Forma de pago:", payment, paymentName);
		form.addRow("Cuenta bancaria:", bankAccount);
		form.addRow("E-mail de facturas:", invoiceMail);
		form.addRow("", surcharge);
		form.addRow("Cuenta de pronto pago:", discountAccount, " Gastos financieros:", expensesAccount, " Retenciones:", retentionAccount);
		form.addRow("Carta de cobros:", letter, letterName);
		form.addRow("Facturae:", person, " Banco:", facturaeBank, facturaeBankName);

		// fixedValues builds a new record on each call from the editor's CODIGO at that moment, so
		// it follows whichever customer is displayed.
		Browser accounts = new Browser(this, "CLICUBAN", "Cuentas bancarias del cliente") {
			@Override
			Record fixedValues() {
				Record fixed = new Record();
				fixed.put("CLIENTE", editor.getRecord().get("CODIGO"));
				return fixed;
			}
		};
		NumberField number = new NumberField(2);
		TextField iban = new TextField(34, true), bic = new TextField(11, true), mandate = new TextField(35);
		// CLIENTE is a record column with no field on screen; its value comes from fixedValues.
		accounts.getRecord().addColumn("CLIENTE");
		accounts.getRecord().bind("CODIGO", number);
		accounts.getRecord().bind("IBAN", iban);
		accounts.getRecord().bind("BIC", bic);
		accounts.getRecord().bind("CLAVE", mandate);
		// The number is unique only within one customer, so customers 12 and 15 can each have an
		// account 1.
		accounts.setKeyFields("CLIENTE,CODIGO");
		accounts.setRequired(iban, "IBAN");
		// Making the editor the master links the account list to the customer it shows.
		accounts.setMaster(editor);
		ColumnSet list = accounts.createColumns(4);
		list.addNumberColumn("CODIGO", "Número", 3);
		list.addColumn("IBAN", "IBAN", 34);
		list.addColumn("BIC", "BIC", 11);
		list.addColumn("CLAVE", "Referencia del mandato", 35);
		FormPanel2 fields = new FormPanel2();
		fields.addRow("Número:", number, " IBAN:", iban, " BIC:", bic);
		fields.addRow("Referencia del mandato:", mandate);
		accounts.getPanel().add(fields, BorderLayout.SOUTH);
		accounts.getPanel().setBorder(new SectionBorder("Cuentas bancarias"));
		// The bank-account section sits at the bottom of the editor panel.
		editor.getPanel().add(accounts.getPanel(), BorderLayout.SOUTH);
		setTitle("Clientes");
	}

	/** Campo de una cuenta contable. */
	static TextField account(AccountingParams params) {
		// The field length comes from the account length in the parameters.
		return new TextField(params.getAccountLength());
	}
}
