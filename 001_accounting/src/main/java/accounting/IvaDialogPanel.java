/*
 * Edits the definition of a VAT series, either for issued invoices (code "IVASREP") or received
 * invoices (code "IVASSOP"), chosen by the code of the owning dialog. The constructor creates the
 * shared fields plus those of one variant, so the other variant's fields stay null. configure, the
 * validation setup and the layout methods repeat the same code test to touch only the fields that
 * exist. setupFields must run before buildLayout. save asks for confirmation before changing the
 * type of a series that already has VAT records, and extraAction opens a marking dialog kept on
 * the owning dialog.
 */
package accounting;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.Equality;

public class IvaDialogPanel extends PanelBaseAlt {

	/**
	 * Series code, the single key field and the first sort field.
	 */
	private TextField codeField = new TextField(2);
	private TextField nameField = new TextField(30);
	private TextField counterpartField;
	private TextField counterpartNameField;	
	private ComboField invoiceTypeField;
	private ComboField recordTypeField;
	private ComboField operationTypeField;
	private ComboField realEstateField;
	private ComboField ivaModel369Field;
	private CheckBox usedGoodsField;
	private CheckBox reverseChargeField;
	private CheckBox nonSubjectField;
	private CheckBox warehouseSpainField;
	private CheckBox agriculturalRegimeField;
	private CheckBox autoInvoiceField;
	private CheckBox duaField;
	private CheckBox exemptField;
	private CheckBox servicesField;
	private CheckBox thirdPartyField;
	/**
	 * Protected and final so subclasses can read the surcharge field; it is created for both
	 * variants.
	 */
	protected final CheckBox surchargeField;	
	private TextField taxTypeField;
	private TextField taxTypeNameField;
	private TextArea siiDescriptionField;	
	private TextArea legalTextField;
	private AmountField deductibleField;
	/**
	 * Entries 1 to 5 are filled in configure, each index matching the suffix of its IVAPOR column.
	 */
	private AmountField[] specialRates;

	/**
	 * Provides the code that selects the variant, the title, the table with its tax parameters and
	 * the shared send dialog.
	 */
	final IvaSopDialog context;

	protected IvaDialogPanel (final IvaSopDialog context) {
		super (context, context.code, context.title);
		this.context = context;
		counterpartField = new ValidatedTextField (
			context.table);
		counterpartNameField = new TextField (40);
		invoiceTypeField = new ComboField ("Tipo de factura");
		recordTypeField = new ComboField ("Tipo de registro");
		operationTypeField = new ComboField ("Tipo de operación");
		realEstateField = new ComboField (false);
		usedGoodsField = new CheckBox ("Régimen especial de bienes usados");
		duaField = new CheckBox ("Importación con DUA");
		exemptField = new CheckBox ("Exento");
		servicesField = new CheckBox ("Prestación de servicios");
		
		
			thirdPartyField = new CheckBox ("Facturas emitidas por terceros (SII)");
		
		surchargeField = new CheckBox ("Recargo equivalencia (TicketBAI)");
		
		specialRates = new AmountField [6];
		setPrintable (true);
		invoiceTypeField.clear();
		invoiceTypeField.addItem ("Normal", "N");
		invoiceTypeField.addItem ("Rectificativa", "R");
		invoiceTypeField.addItem ("Diferida", "D");
		recordTypeField.clear();
		operationTypeField.clear();
		// Everything created only in this branch stays null for received series and must not be
		// used for them.
		if (context.code.equals ("IVASREP")) {
			invoiceTypeField.addItem ("Tickets", "T");
			recordTypeField.addItem ("Facturas expedidas", "V");
			recordTypeField.addItem ("Bienes de inversión", "B");
			recordTypeField.addItem ("Determinadas op. intracomunitarias", "I");
			operationTypeField.addItem ("Nacional", "N");
			operationTypeField.addItem ("Exportación", "X");
			operationTypeField.addItem ("Entrega intracomunitaria", "I");
			reverseChargeField = new CheckBox (
				"Operaciones sujetas con inversión del sujeto pasivo");						
			nonSubjectField = new CheckBox ("Operaciones no sujetas por reglas de localización");
			taxTypeField = new TextField (2);
			taxTypeNameField = new TextField (30);
			legalTextField = new TextArea();	
			
			
				siiDescriptionField = new TextArea();
			
			ivaModel369Field = new ComboField (false);
			// The blank item lets a series have no model 369 regime.
			ivaModel369Field.addBlankItem();
			ivaModel369Field.addItem ("Unión", "U");
			ivaModel369Field.addItem ("Exterior", "X");
			ivaModel369Field.addItem ("Importación", "I");			
			warehouseSpainField = new CheckBox (
				"Almacén en España (modelo 369 - régimen unión)");
		}
		else {
			// Any code other than "IVASREP" is handled as a received-invoice series.
			assert context.code.equals ("IVASSOP");
			recordTypeField.addItem ("Facturas recibidas", "C");
			recordTypeField.addItem ("Bienes de inversión", "B");
			recordTypeField.addItem ("Determinadas op. intracomunitarias", "I");
			operationTypeField.addItem ("Nacional", "N");
			operationTypeField.addItem ("Importación", "X");
			operationTypeField.addItem ("Adquisición intracomunitaria", "I");
			reverseChargeField = new CheckBox ("Inversión del sujeto pasivo");							
			agriculturalRegimeField = new CheckBox (
				"Régimen especial de agricultura, ganadería y pesca");			
			autoInvoiceField = new CheckBox (
				"Calcular documento automáticamente (autofactura)");
			deductibleField = new AmountField (4, 2);
		}
		// The leading blank item lets a series have no real-estate type; these items are added for
		// both variants.
		realEstateField.addBlankItem();
		realEstateField.addItem ("Alquiler", "A");
		realEstateField.addItem ("Transmisión", "T");
	}

	/**
	 * configure runs first so that the columns and the special-rate fields exist before keys and
	 * validations refer to them; buildRatesPanel also reads those rate fields.
	 */
	final void setupFields () {
		configure (getRecord());
		setupValidation();
	}

	/**
	 * Takes the record as a parameter, so the same column mapping can be applied to a record other
	 * than this panel's own.
	 */
	protected void configure (Record record) {
		record.put ("CODIGO",   codeField);
		record.put ("NOMBRE",   nameField);
		if (AccountingParams.hasAccountingModule()) {
			record.put ("CONTRAP",  counterpartField);
		}
		record.put ("TIPOFAC",  invoiceTypeField);		
		record.put ("TIPOREG",  recordTypeField);
		record.put ("TIPOPER",  operationTypeField);
		record.put ("INMUEBLE", realEstateField);
		record.put ("EXENTO",   exemptField);
		record.put ("ISP",      reverseChargeField);
		record.put ("SERVICIOS", servicesField);		
		if (context.code.equals ("IVASREP")) {
			record.put ("NSRLOC",    nonSubjectField);			
			record.put ("REBU",      usedGoodsField);			
			record.put ("TAXTYPE",   taxTypeField);
			record.put ("TXTLEGAL",  legalTextField);
			
			
				record.put ("SIIDESCRIP", siiDescriptionField);
			
			record.put ("IVA369",    ivaModel369Field);
			record.put ("ALMESPANYA", warehouseSpainField);
			record.put ("REQUIV",    surchargeField);			
			
			
				record.put ("SIITERCEROS", thirdPartyField);
			
		}
		else {
			record.put ("DUA", duaField);
			record.put ("AGYP", agriculturalRegimeField);
			record.put ("DOCAUTO", autoInvoiceField);			
			record.put ("DEDUCIBLE", deductibleField);			
		}
		// Creates five fields, IVAPOR1 to IVAPOR5, and stores each at the matching array index;
		// calling configure again replaces them.
		for (int k = 1; k <= 5; k++) {
			record.put (
				"IVAPOR" + k,
				specialRates [k] = new AmountField (2, -1, false));
		}
	}

	protected void setupValidation () {
		setKeyFields ("CODIGO");
		setSortFields ("CODIGO,NOMBRE");		
		setLabel (nameField, "Nombre");
		if (AccountingParams.hasAccountingModule()) {
			AccountPicker.bind (this, counterpartField, counterpartNameField, "Contrapartida");
		}
		if (context.code.equals ("IVASREP")) {
			setupInvoiceRules();
		}
		else {
			setupPurchaseRules();
		}
		// Record type "I" requires operation type "I": for example "I" with "N" is rejected, while
		// operation "I" with record "C" is accepted.
		addValidation (operationTypeField,
			() -> {
				if ("I".equals (recordTypeField.getObject()) &&
					!"I".equals (operationTypeField.getObject())) {
					throw new SQLException (
						"En las determinadas operaciones intracomunitarias "
							+ "el tipo de operación también debe ser "
							+ "intracomunitario.");
				}
			}
		);
		// When the table's tax parameters require equivalence surcharge, the box is enabled and
		// defaults to checked; otherwise it is disabled and defaults to unchecked.
		boolean hasSurcharge = context.table.getTaxParams().isRequiresEquivalence();
		setFieldEnabled (surchargeField, hasSurcharge);
		setDefaultValue (surchargeField, Boolean.valueOf (hasSurcharge));		
	}

	/**
	 * Rules used only for issued-invoice series.
	 */
	private void setupInvoiceRules () {
		addValidation (recordTypeField,
			() -> {
				// A deferred invoice ("D") passes only with record type "V" and operation "N"; "D"
				// with "V" and "X" is rejected.
				if ("D".equals (invoiceTypeField.getObject()) &&
					!("V".equals (recordTypeField.getObject()) &&
						"N".equals (operationTypeField.getObject()))) {
					throw new SQLException (
						"Los registros de facturas diferidas sólo pueden ser "
							+ "facturas expedidas nacionales.");
				}
			}
		);
		addValidation (
			() -> {
				// Only the reverse-charge box is tested against used goods here; the not-subject
				// box is not part of this check.
				if (reverseChargeField.isSelected() && usedGoodsField.isSelected()) {
					throw new SQLException (
						"Las operaciones no sujetas o de inversión del sujeto pasivo "
							+ "no pueden pertenecer al régimen especial de bienes usados.");
				}
			}
		);
		// New issued series default to the warehouse-in-Spain box being checked.
		setDefaultValue (warehouseSpainField, Boolean.valueOf (true));
		bindLookup (
			taxTypeField,
			taxTypeNameField,
			"TAXTYPES",
			"Facturae: tipo de impuesto");
	}

	/**
	 * Rules used only for received-invoice series.
	 */
	private void setupPurchaseRules () {
		addValidation (recordTypeField,
			() -> {
                // A deferred invoice passes only with record type "C" and operation "N".
                if ("D".equals(invoiceTypeField.getObject())
                        && !("C".equals(recordTypeField.getObject())
                        && "N".equals(operationTypeField.getObject()))) {
                    throw new SQLException(
                            "Los registros de facturas diferidas "
                            + "sólo pueden ser facturas recibidas nacionales.");
                }
            }
        );
		addValidation (
			() -> {
                // Reverse charge and import with DUA cannot both be checked.
                if (reverseChargeField.isSelected() && duaField.isSelected()) {
                    throw new SQLException(
                            "La inversión del sujeto pasivo no puede ser "
                            + "importación con DUA.");
                }
            }
        );
		addValidation (deductibleField,
			() -> {
                // An empty amount passes; otherwise the bounds 0 and 100 are inclusive, so 100
                // passes while 100.01 or -1 fail.
                BigDecimal amount = deductibleField.getAmount();
                if (amount != null && (amount.signum() < 0
                        || amount.compareTo (Numbers.HUNDRED) > 0)) {
					throw new SQLException(
						"El % de prorrata de IVA deducible debe estar entar "
							+ "entre 0 y 100.");
				}
			}
		);
	}

	/**
	 * Issued series wrap the header in tabs with the Facturae legal text and the SII description;
	 * received series show the header alone, with the series panel above in both cases.
	 */
	final void buildLayout () {
		JPanel mainPanel = buildHeaderPanel();
		JComponent tabs = (context.code.equals ("IVASREP") ?
			buildTabs (mainPanel) : mainPanel);
		getMainPanel().add (buildSeriesPanel(), BorderLayout.NORTH);
		getMainPanel().add (tabs, BorderLayout.CENTER);
	}

	private JPanel buildHeaderPanel () {
		JPanel rightPanel = new JPanel (new BorderLayout());
		// The tax panel is added only for issued series, since its fields are created only for
		// them.
		if (context.code.equals ("IVASREP")) {
			rightPanel.add (buildTaxPanel(), BorderLayout.NORTH);
		}
		rightPanel.add (buildFlagsPanel(), BorderLayout.WEST);
		rightPanel.add (buildRatesPanel(), BorderLayout.CENTER);
		BoxPanel typePanel = new BoxPanel (false);
		typePanel.add (invoiceTypeField);
		typePanel.add (recordTypeField);
		typePanel.add (operationTypeField, 1);
		JPanel mainPanel = new JPanel (new BorderLayout());
		mainPanel.add (rightPanel, BorderLayout.NORTH);
		mainPanel.add (typePanel, BorderLayout.CENTER);
		return mainPanel;
	}

	private FormPanel2 buildSeriesPanel () {
		FormPanel2 panel = new FormPanel2();
		panel.setBorder (new SectionBorder());
		panel.addRow ("Serie:", codeField);
		panel.add (" Nombre:");
		panel.add (nameField);
		panel.add ("");
		panel.add (exemptField);
		if (AccountingParams.hasAccountingModule()) {
			UiUtil.linkFields (nameField, new JComponent [] {counterpartField});
			panel.add ("Contrapartida:", counterpartField, counterpartNameField);
		}
		// For received series the real-estate combo and deduction rate appear here, while issued
		// series show real estate in the tax panel.
		if (context.code.equals ("IVASSOP")) {
			panel.addSpace (2);
			panel.addRow ("Inmuebles:", realEstateField);
			panel.addSpace (2);
			panel.add ("Prorrata:", deductibleField, "% de IVA deducible");
		}
		return panel;
	}

	private FormPanel2 buildTaxPanel () {
		FormPanel2 panel = new FormPanel2();
		panel.setBorder (new SectionBorder());
		panel.addRow ("Inmuebles:", realEstateField);
		panel.addRow ("Régimen modelo 369:", ivaModel369Field);
		panel.addRow ("", warehouseSpainField);
		panel.addSpace (4);
		panel.add ("Tipo de impuesto:", taxTypeField, taxTypeNameField);
		panel.add ("(Facturae)");
		return panel;
	}

	private TabbedPane buildTabs (final JComponent mainPanel) {
		TabbedPane tabs = new TabbedPane();
		tabs.addTab ("Datos", mainPanel);
		tabs.addTab ("Facturae - texto legal", legalTextField);
		
		
			tabs.addTab ("SII / VERI*FACTU - descrip. operación", siiDescriptionField);
		
		return tabs;
	}

	private FormPanel2 buildRatesPanel () {
		FormPanel2 panel = new FormPanel2();
		panel.setBorder (new SectionBorder ("Tipos IVA especiales"));
		// Labels 1 to 5 match the IVAPOR column suffixes filled in configure.
		for (int k = 1; k <= 5; k++) {
			panel.add (k + ":", specialRates [k], "%");
		}
		return panel;
	}

	private FormPanel2 buildFlagsPanel () {
		FormPanel2 panel = new FormPanel2();
		panel.setBorder (new SectionBorder());		
		panel.addRow (reverseChargeField);
		panel.add ("    ");
		if (context.code.equals ("IVASREP")) {
			panel.addRow (nonSubjectField);
			panel.addRow (usedGoodsField);			
		}
		else {
			panel.addRow (duaField);
		}
		panel.addRow (servicesField);		
		if (context.code.equals ("IVASSOP")) {
			panel.addRow (agriculturalRegimeField);
			panel.addRow (autoInvoiceField);			
		}
		else {
			assert context.code.equals ("IVASREP");
			// Uses the same equivalence test as setupValidation, so the surcharge box is shown
			// only when it is also enabled.
			if (context.table.getTaxParams().isRequiresEquivalence()) {
				panel.addRow (surchargeField);
			}
			panel.addRow (thirdPartyField);
		}
		return panel;
	}		

	@Override
	public void save() throws EOFException, FileNotFoundException, InterruptedIOException,
			UnsupportedEncodingException, SocketException, SQLException {
		// New series are saved without this check; existing ones compare four type columns with
		// the values originally loaded.
		if (!isNew()) {
			Record rec = getRecord();
			Record orig = getOriginal();
			if (!Equality.areEqual (rec.getValue ("EXENTO"), orig.getValue ("EXENTO")) ||
					!Equality.areEqual (rec.getValue ("TIPOFAC"), orig.getValue ("TIPOFAC")) ||
					!Equality.areEqual (rec.getValue ("TIPOREG"), orig.getValue ("TIPOREG")) ||
					!Equality.areEqual (rec.getValue ("TIPOPER"), orig.getValue ("TIPOPER"))) {
				// The database is queried only when one of those columns changed, and answering No
				// leaves the method without saving.
				if (hasIvaRecords() && !Dialogs.confirm (
						getParentWindow(), context.title,
						"Existen registros de IVA con la serie " + rec.getValue ("CODIGO") + ".\n\n"
								+ "\u00bfSeguro que quiere modificar el tipo de la serie?",
						"Sí", "No", Dialogs.QUESTION)) {
					return;
				}
			}
		}
		super.save();
	}

	/**
	 * Tells whether any VAT record uses the current series code.
	 */
	private boolean hasIvaRecords () throws DbException, EOFException, FileNotFoundException,
			InterruptedIOException, UnsupportedEncodingException, SocketException {
		// A one-element array lets the lambda hand its result back, because it cannot assign a
		// local variable.
		final boolean answer [] = new boolean [1];
		submit (
			() -> {
				// The table name comes from the code after its fourth character: "IVASREP" gives
				// IVAREP and "IVASSOP" gives IVASOP.
				String stmt = "SELECT SERIE FROM IVA" + context.code.substring (4) +
					" ORDER BY SERIE INDEX SERIE=?";
				try (
					PreparedStatement pstm = getSession().prepareStatement (stmt);
				) {
					pstm.setObject (1, codeField.getObject());
					// Only the presence of a first row matters, so a single row is requested.
					pstm.setFetchSize (1);
					answer [0] = pstm.executeQuery().next();
				}
			}
		);
		return answer[0];
	}

	@Override
	public void extraAction () {
		// New or read-only series have nothing to mark, so no dialog opens.
		if (isNew() || isReadOnly()) {
			return;
		}
		// The dialog is created once and stored on the owning dialog, then reused and refilled
		// with this series' code and name on each call.
		if (context.sendDialog == null) {
			context.sendDialog = new IvaSendMarkDialog (context);
		}
		context.sendDialog.seriesField.setValue (codeField.getObject());
		context.sendDialog.seriesName.setValue (nameField.getObject());
		context.sendDialog.open();
	}
}
