/*
 * Edits checks and promissory notes in the TALONARIO table, each identified by type, bank, series
 * and number. The constructor creates the fields and fills the combos, then setupFields binds them
 * to record columns and to name lookups. buildLayout arranges the fields and adds two payment tabs
 * taken from the owning window. Apart from the key fields and the looked-up names, the fields are
 * disabled, so only whole records are changed here. delete and extraAction call stored procedures
 * with the four key values. print runs a report for the current document alone.
 */
package accounting;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.PreparedStatement;

import javax.swing.JPanel;

import lombok.SneakyThrows;

/** Form para cheques y pagarés. */
class CheckBookForm extends PanelBaseAlt {

	private ComboField typeField;
	private TextField bankField;
	private TextField bankNameField;
	private TextField seriesField;
	private TextField numberField;
	private DateField issueDateField;
	private DateField dueDateField;
	private DateField chargeDateField;
	private ComboField contactTypeField;
	private TextField contactCodeField;
	private TextField contactNameField;
	private TextField amountField;
	private TextField issueEntryField;
	private TextField chargeEntryField;
	private TextField domiciliationField;
	private TextField conceptField;
	private TextField conceptNameField;
	private TextField counterpartField;
	private TextField counterpartNameField; 	
	private PopupMenu printDialog;
	private TabbedPane paymentTabs;

	/**
	 * Provides the code and account lengths, the two payment panels, the main form title and the
	 * window used for reports.
	 */
	final CheckBookWindow owner;

	CheckBookForm (final CheckBookWindow owner) {
		super (owner, "TALONARIO", "Cheques y pagarés");
		this.owner = owner;
		typeField = new ComboField ("Tipo:", true);
		bankField = new NumberField (owner.config.getCodeLength());
		bankNameField = new TextField (40);
		seriesField = new TextField (4);
		numberField = new NumberField (8);
		issueDateField = new DateField();
		dueDateField = new DateField();
		chargeDateField = new DateField();
		contactTypeField = new ComboField (false);
		contactCodeField = new NumberField (owner.config.getCodeLength());
		contactNameField = new TextField (34);
		amountField = new AmountField (9, 2);
		issueEntryField = new NumberField (6);
		chargeEntryField = new NumberField (6);
		domiciliationField = new NumberField (6);
		conceptField = new NumberField (3);
		conceptNameField = new TextField (15);
		counterpartField = new TextField (owner.config.getAccountLength());
		counterpartNameField = new TextField (30);
		paymentTabs = new TabbedPane();
		
		// Searching is turned off, while filtering, saving and printing stay available.
		setSearchable (false);
		setFilterable (true);
		setSaveable (true);
		setPrintable (true);
		// Clearing first means only the items added next are offered, with the stored codes "C"
		// and "P".
		typeField.clear();
		typeField.addItem ("Cheque", "C");
		typeField.addItem ("Pagaré", "P");
		contactTypeField.clear();
		contactTypeField.addItem ("Cliente", "C");
		contactTypeField.addItem ("Proveedor", "P");
		contactTypeField.addItem ("Acreedor", "A");
		// Runs last, because the bindings below refer to the fields and combo items created above.
		setupFields();
	}

	/**
	 * The four name fields are never put in the record; they are filled by the lookups registered
	 * here.
	 */
	private void setupFields () {
		Record rec = getRecord();
		rec.put ("TIPO",       typeField);
		rec.put ("BANCO",      bankField);
		rec.put ("SERIE",      seriesField);
		rec.put ("NUMERO",     numberField);
		rec.put ("FECHA",      issueDateField);
		rec.put ("FECHAVEN",   dueDateField);
		rec.put ("FCARGO",     chargeDateField);
		rec.put ("CONTIP",     contactTypeField);
		rec.put ("CONCOD",     contactCodeField);
		rec.put ("IMPORTE",    amountField);
		rec.put ("DOMPAGO",    domiciliationField);
		// Without the accounting module the concept, counterpart and entry fields still exist but
		// are not bound to any column.
		if (AccountingParams.hasAccountingModule()) {
			rec.put ("CONCEP",      conceptField);
			rec.put ("CONTRAP",     counterpartField);
			rec.put ("ASIENTOEMI",  issueEntryField);
			rec.put ("ASIENTOCAR",  chargeEntryField);
		}
		// The same four columns form both the key and the sort order, so records list by type,
		// bank, series and number.
		setKeyFields ("TIPO,BANCO,SERIE,NUMERO");
		setSortFields ("TIPO,BANCO,SERIE,NUMERO");
		BankLookup.bind (this, bankField, bankNameField, "BANCOS");
		Record recContacts = new Record();
		recContacts.put ("TIPO",    contactTypeField);
		recContacts.put ("CODIGO",  contactCodeField);
		recContacts.put ("NOMBREF", contactNameField);
		// The contact is found by the pair of type and code, so changing either one selects a
		// different CONTACTOS row.
		addLookup ("TIPO,CODIGO", recContacts, "CONTACTOS");
		
		Record recConcont = new Record();
		recConcont.put ("CODIGO", conceptField);
		recConcont.put ("NOMBRE", conceptNameField);
		// The concept and account lookups are registered whether or not the accounting module is
		// present.
		addLookup ("CODIGO", recConcont, "CONCONT");
		Record recCuentas = new Record();
		recCuentas.put ("CODIGO", counterpartField);
		recCuentas.put ("NOMBRE", counterpartNameField);
		addLookup ("CODIGO", recCuentas, "CUENTAS");
		// The entry fields are only disabled here when the module is active, which matches the
		// condition under which they were bound.
		if (AccountingParams.hasAccountingModule()) {
			setFieldEnabled (conceptField, false);
			setFieldEnabled (counterpartField, false);
			setFieldEnabled (issueEntryField, false);
			setFieldEnabled (chargeEntryField, false);
		}
		setFieldEnabled (contactTypeField, false);
		setFieldEnabled (contactCodeField, false);
		setFieldEnabled (issueDateField, false);
		setFieldEnabled (dueDateField, false);
		setFieldEnabled (chargeDateField, false);
		setFieldEnabled (amountField, false);
		setFieldEnabled (domiciliationField, false);
		setFieldEnabled (paymentTabs, false);
	}

	/**
	 * Must run after the owner has built clientPayments and supplierPayments, since their panels
	 * become the tab contents.
	 */
	final void buildLayout() {
		GridPanel bankPanel = new GridPanel();
		bankPanel.setBorder (new SectionBorder());
		bankPanel.add ("Banco:", bankField, bankNameField);
		bankPanel.add ("Serie:", seriesField);
		bankPanel.add ("N\u00famero:", numberField);
		JPanel topPanel = new JPanel (new BorderLayout());
		topPanel.add (typeField, BorderLayout.WEST);
		topPanel.add (bankPanel, BorderLayout.CENTER);
		FormPanel2 panel1 = new FormPanel2();
		panel1.setBorder (new SectionBorder());
		panel1.addRow ("Tipo de sujeto:", contactTypeField);
		panel1.add ("Sujeto pasivo:", contactCodeField, contactNameField);
		if (AccountingParams.hasAccountingModule()) {
			panel1.add ("Concepto:", conceptField, conceptNameField);
			panel1.add ("Contrapartida:", counterpartField, counterpartNameField);
		}
		panel1.addRow ("Vencimiento:", dueDateField);
		panel1.add ("  Importe:");
		panel1.add (amountField);
		FormPanel2 panel2 = new FormPanel2();
		panel2.setBorder (new SectionBorder());
		panel2.addRow ("Fecha de emisi\u00f3n:", issueDateField);
		if (AccountingParams.hasAccountingModule()) {
			panel2.addRow ("Asiento:", issueEntryField);
			panel2.addSpace (4);
		}
		panel2.addRow ("Fecha de cargo:", chargeDateField);
		if (AccountingParams.hasAccountingModule()) {
			panel2.addRow ("Asiento:", chargeEntryField);
			panel2.addSpace (4);
		}
		panel2.addRow ("Domiciliaci\u00f3n:", domiciliationField);
		JPanel checkPanel = new JPanel (new BorderLayout());
		checkPanel.add (panel1, BorderLayout.WEST);
		checkPanel.add (panel2, BorderLayout.CENTER);
		paymentTabs.addTab ("Pagos a cliente", owner.clientPayments.getPanel());
		paymentTabs.addTab ("Pagos a proveedor/acreedor", owner.supplierPayments.getPanel());
		// Both tabs start disabled; selectTab chooses which one is shown from the contact type.
		paymentTabs.setEnabledAt (0, false);
		paymentTabs.setEnabledAt (1, false);
		BoxPanel formPanel = new BoxPanel (true);
		formPanel.add (topPanel);
		formPanel.add (checkPanel);
		formPanel.add (paymentTabs, 1);
		getMainPanel().add (formPanel);
	}

	/**
	 * SneakyThrows lets the checked exceptions of the JDBC calls leave the method without being
	 * declared.
	 */
	@Override
	@SneakyThrows
	public void delete() {
		String stmt = "CALL TALONARIO_DELETE (?,?,?,?)";
		try (
			PreparedStatement pstm = getSession().prepareStatement (stmt);
		) {
			// Parameters go in the order TIPO, BANCO, SERIE, NUMERO, taken from the fields on
			// screen.
			int k = 1;
			pstm.setObject (k++, typeField.getObject());
			pstm.setObject (k++, bankField.getObject());
			pstm.setObject (k++, seriesField.getObject());
			pstm.setObject (k++, numberField.getObject());
			pstm.executeUpdate();
		}
	}

	/**
	 * Cancels the charge of the current document after the user confirms.
	 */
	@Override
	public void extraAction() throws DbException, EOFException, FileNotFoundException,
			InterruptedIOException, UnsupportedEncodingException, SocketException {
		// A document with no charge date has nothing to cancel, so the method returns without
		// asking.
		if (chargeDateField.getObject() == null) {
			return;
		}
		if (Dialogs.confirm (
			getParentWindow(),
			"Atención",
			"\u00bfDesea anular el cargo del cheque/pagaré actual?",
			"Sí",
			"No",
			Dialogs.WARNING)
		) {
			submit (() -> {
				String stmt = "CALL TALONARIO_ANULAR_CARGO (?,?,?,?)";
				try (
					PreparedStatement pstm = getSession().prepareStatement (stmt);
				) {
					int k = 1;
					// Here the key is read from the record, not from the fields as delete does.
					Record rec = getRecord();
					pstm.setObject (k++, rec.getValue ("TIPO"));
					pstm.setObject (k++, rec.getValue ("BANCO"));
					pstm.setObject (k++, rec.getValue ("SERIE"));
					pstm.setObject (k++, rec.getValue ("NUMERO"));
					pstm.executeUpdate();
				}
			});
			// Clears the charge date and charge entry on screen to match the change made by the
			// procedure.
			chargeDateField.setValue (null);
			chargeEntryField.setValue (null);
			// Copies the current record into the original snapshot so it reflects the cancelled
			// charge.
			getOriginal().copyFrom (getRecord());
		}
	}

	@Override
	public void print() {
		// The menu is built on first use and reused for later prints.
		if (printDialog == null) {
			printDialog = new PopupMenu (getParentWindow(), owner.getTitle());
			printDialog.addItem ("Imprimir cheque o pagaré", "TALONARIO");
			printDialog.addItem ("Imprimir carta", "TalonarioCartas");
		}
		// A null selection means no report was chosen, and nothing is run.
		String report = (String) printDialog.getSelection();
		if (report != null) {
			Record rec = new Record ("TIPO", "BANCO", "SERIE", "NUMINI", "NUMFIN");
			rec.put ("TIPO", typeField.getObject());
			rec.put ("BANCO", bankField.getObject());
			rec.put ("SERIE", seriesField.getObject());
			// NUMINI and NUMFIN both take the current number, so the range covers one document:
			// number 125 gives 125 to 125.
			rec.put ("NUMINI", numberField.getObject());
			rec.put ("NUMFIN", numberField.getObject());
			getParentWindow().runReport (report, rec);
		}
	}

	/**
	 * Shows the client tab for type "C" and the supplier/creditor tab for "P" or "A".
	 */
	@Override
	public void selectTab() {
		String type = (String) contactTypeField.getObject();
		if ("C".equals (type)) {
			paymentTabs.setSelectedIndex (0);
		}
		else if ("P".equals (type) || "A".equals (type)) {
			paymentTabs.setSelectedIndex (1);
		}
		else {
			// Any other value, including an empty type that yields null, raises AssertionError.
			throw new AssertionError();
		}
	}
}
