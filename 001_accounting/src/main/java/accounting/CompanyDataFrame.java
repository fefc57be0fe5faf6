/*
 * Edits the company's fiscal data and tax-submission settings in a two-tab form and writes them to
 * the EMPRESAS table. Each widget is bound to a column of the frame's record. The owner's record
 * holds the stored values: restoreRecord copies them in and hasChanges compares against them. The
 * stored TRIBCONFIG value, read at construction, decides which tax widgets are shown, captioned
 * and enabled. Saving passes through canSave for confirmation; performAction then builds an UPDATE
 * from every bound column, commits, copies the saved record back to the owner and reloads the
 * application.
 */
package accounting;

import java.awt.BorderLayout;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.JLabel;
import javax.swing.JPanel;

import lib.util.Equality;
import lib.util.XDate;

class CompanyDataFrame extends ActionDialog {

	private TextField name = new TextField(40);
	private TextField taxId = new StyledTextField();
	private TextField countryCode = new TextField(2, true);
	private TextField address = new TextField(40);
	private TextField address2 = new TextField(40);
	private TextField postalCode = new TextField(8, true);
	private TextField city = new TextField(40);
	private TextField province = new TextField(40);
	private ComboField taxType = new ComboField(false);
	private TextArea phones = new TextArea(4, 4);
	private OptionList taxMode = TaxParams.taxConfigChoices();
	private CheckBox siiAuto = new CheckBox("SII automático");
	private NumberField siiDays = new NumberField(2, false);
	/**
	 * Disabled in initTaxModes, so its value changes only through extraAction, which stamps it
	 * with the current timestamp.
	 */
	private TextField vrftInstallNumber = new TextField(40);
	private DateField vrftEndDate = new DateField();
	/**
	 * The three TicketBAI URL areas are made read-only but selectable in initTaxModes, so their
	 * text can be copied but not typed over.
	 */
	private TextArea tbaiAddUrl = new TextArea(2, 2);
	private TextArea tbaiCancelUrl = new TextArea(2, 2);
	private TextArea tbaiQrUrl = new TextArea(2, 2);
	private TextField lroeEpigraph = new TextField(10);

	/**
	 * Dialog whose record holds the stored company row; its TRIBCONFIG decides the layout and its
	 * CODIGO keys the update.
	 */
	final CompanyDataDialog owner;

	CompanyDataFrame(CompanyDataDialog owner) {
		super(owner);
		this.owner = owner;
		setFrameIcon(Icons.companyData);
		setResizable(true);
		setCancelable(false);
		setSavable(true);
		// The extra action, which regenerates the VERI*FACTU install number, is offered only when
		// the stored configuration is VERI*FACTU.
		setExtraActionEnabled(TaxParams.isVeriFactu(owner.record.getInteger("TRIBCONFIG")));
		// Widgets are configured and bound before the tabs are laid out. The layout reads the
		// stored configuration, so fields for a newly chosen mode appear only in a frame built
		// after saving.
		initTaxModes();
		bindFields();
		buildGeneralTab();
	}

	private void initTaxModes() {
		taxType.clear();
		taxType.addOption("Persona jurídica", "J");
		taxType.addOption("Persona física", "F");
		// Tax options
		taxMode.setEnabled(owner.record.isNull("TRIBCONFIG"));
		vrftInstallNumber.setEnabled(false);
		tbaiAddUrl.setEditable(false);
		tbaiAddUrl.setSelectable(true);
		tbaiCancelUrl.setEditable(false);
		tbaiCancelUrl.setSelectable(true);
		tbaiQrUrl.setEditable(false);
		tbaiQrUrl.setSelectable(true);
	}

	private void bindFields() {
		Record record = getRecord();
		record.put("NOMBRE", name);
		record.put("DNICIF", taxId);
		record.put("CODPAIS", countryCode);
		record.put("DOMICILIO", address);
		record.put("DOMICILIO2", address2);
		record.put("CPOSTAL", postalCode);
		record.put("POBLACION", city);
		record.put("PROVINCIA", province);
		record.put("FACETIPO", taxType);
		record.put("TELEFONOS", phones);
		// Tax options
		record.put("TRIBCONFIG", taxMode);
		// TRIBFECHA is a column with no widget, yet it still takes part in restoreRecord,
		// hasChanges and the UPDATE, and performAction can stamp it.
		record.add("TRIBFECHA");
		record.put("SIIAUTO", siiAuto);
		record.put("SIIDIAS", siiDays);
		record.put("VRFTNUMINS", vrftInstallNumber);
		record.put("VRFTFECHAFIN", vrftEndDate);
		record.put("TBAIALTA", tbaiAddUrl);
		record.put("TBAIBAJA", tbaiCancelUrl);
		record.put("TBAIQR", tbaiQrUrl);
		record.put("TBAIEPILROE", lroeEpigraph);
		// Captions, default values and lookups
		setCaption(name, "Nombre fiscal");
		setDefault(countryCode, "ES");
		setLookup(countryCode, "PAISES", "País");
		setDefault(siiDays, 0);
		// Captions for the URL areas are set only in TicketBAI mode, the same case in which
		// buildTaxTab shows them.
		if (TaxParams.isTicketBaiMode(owner.record.getInteger("TRIBCONFIG"))) {
			setCaption(tbaiAddUrl, "URL de alta en TicketBAI");
			setCaption(tbaiCancelUrl, "URL de anulación en TicketBAI");
			setCaption(tbaiQrUrl, "URL de lectura de QR");
		}
	}

	private void buildGeneralTab() {
		// Company data form
		FormPanel2 form1 = new FormPanel2();
		form1.setBorder(new SectionBorder());
		form1.addField("Nombre fiscal:", name);
		form1.addField("DNI o CIF:", taxId);
		form1.addFieldOnRow(" País:", countryCode);
		form1.addFieldOnRow(" C. postal:", postalCode);
		form1.addField("Domicilio:", address);
		form1.addField("'' :", address2);
		form1.addField("Población:", city);
		form1.addField("Provincia:", province);
		form1.setColumns(4);
		form1.addField("Tipo:", taxType);
		// Phones panel
		JPanel pane1 = new JPanel(new BorderLayout());
		pane1.add(new JLabel(" Teléfonos en membrete:"), BorderLayout.NORTH);
		pane1.add(phones, BorderLayout.CENTER);
		// Company data tab
		JPanel pane2 = new JPanel(new BorderLayout());
		pane2.add(form1, BorderLayout.NORTH);
		pane2.add(pane1, BorderLayout.CENTER);
		TabbedPane tab = new TabbedPane();
		tab.addTab("Datos de la empresa", pane2);
		tab.addTab("Configuración del envío tributario", buildTaxTab());
		getContentPane().add(tab, BorderLayout.CENTER);
	}

	private JPanel buildTaxTab() {
		// Uses the stored configuration, not the selector's current value, so the fields shown
		// follow what was last saved.
		Integer taxConfig = owner.record.getInteger("TRIBCONFIG");
		FormPanel2 form2 = new FormPanel2();
		form2.setBorder(new SectionBorder());
		form2.addField("Envío tributario:", taxMode);
		form2.setColumns(4);
		if (TaxParams.isVeriFactu(taxConfig)) {
			form2.addField("Nº instalación VERI*FACTU:", vrftInstallNumber);
			form2.addField("Fecha fin VERI*FACTU:", vrftEndDate);
		}
		if (TaxParams.isSiiMode(taxConfig)) {
			form2.addField("", siiAuto);
			form2.addFieldWithNote("Días de espera SII:", siiDays, "(excepto en la selección manual de registros)");
		}
		// Without TicketBAI the form alone is the tab; otherwise the LROE field and the three URL
		// areas are stacked below it.
		if (!TaxParams.isTicketBaiMode(taxConfig)) {
			return form2;
		}
		form2.addFieldWithNote("Epígrafe LROE:", lroeEpigraph, "(para Bizkaia)");
		BoxPanel boxPane = new BoxPanel(true);
		boxPane.add(new JLabel(" URL de alta en TicketBAI:"));
		boxPane.add(tbaiAddUrl, 1);
		boxPane.add(new JLabel(" URL de anulación en TicketBAI:"));
		boxPane.add(tbaiCancelUrl, 1);
		boxPane.add(new JLabel(" URL de lectura de QR:"));
		boxPane.add(tbaiQrUrl, 1);
		JPanel pane = new JPanel(new BorderLayout());
		pane.add(form2, BorderLayout.NORTH);
		pane.add(boxPane, BorderLayout.CENTER);
		return pane;
	}

	@Override
	public boolean canCancel() {
		// Returns false when nothing was edited, so no confirmation appears; with changes, returns
		// whether the user agrees to discard them.
		return hasChanges() &&
			   Dialogs.confirm(this, owner.getTitle(),
					   			   "¿Desea deshacer los cambios?",
					   			   "Sí", "No", Dialogs.DISCARD );
	}

	@Override
	public void restoreRecord() {
		// Overwrites every bound field with the stored values from the owner's record.
		getRecord().update(owner.record);
	}

	/**
	 * Compares each bound column of the form record, indexed from 1 to size(), with the same
	 * column in the owner's record, and returns true at the first difference.
	 */
	private boolean hasChanges() {
		Record record = getRecord();
		int count = record.size();
		for (int i = 1; i <= count; i++) {
			String fn = record.getFieldName(i);
			if (!Equality.areEqual(record.get(fn), owner.record.get(fn))) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean canSave() {
		// With nothing changed, the fields are reset and saving is refused without asking.
		if (!hasChanges()) {
			resetFields();
			return false;
		}
		Integer taxConfig = (Integer)taxMode.getObject();
		// An unchanged configuration needs only the plain confirmation.
		if (Equality.areEqual(taxConfig, owner.record.get("TRIBCONFIG"))) {
			return Dialogs.confirm(this, owner.getTitle(),
							 				 "¿Desea modificar los datos de la empresa?",
							 				 "Sí", "No", Dialogs.CONFIRM );
		}
		// The selector is editable only while no configuration is stored, so reaching here means
		// tax submission is being switched on, which the warning below says cannot be undone.
		assert taxConfig != null;
		String etiq;
		// Codes 1 to 4 name the mode in the warning; for example, 2 gives "TicketBAI". Any other
		// code raises AssertionError.
		switch (taxConfig) {
		case 1: etiq = "VERI*FACTU"; break;
		case 2: etiq = "TicketBAI"; break;
		case 3: etiq = "SII"; break;
		case 4: etiq = "SII y TicketBAI"; break;
		default: throw new AssertionError();
		}
		return Dialogs.confirm(this, owner.getTitle(),
			"ATENCIÓN:\n\n" +
			"Se dispone a activar el envío tributario para "+etiq+".\n"+
			"Tenga en cuenta que esta operación no se puede deshacer.\n\n" +
			"La activación del envío tributario se debe realizar antes de "+
			"emitir facturas en el día actual. Si hoy ha emitido facturas, éstas "+
			"quedarán como borradores a no ser que las marque como pendientes de "+
			"envío y ejecute el proceo de envío de facturas.\n\n"+
			"¿Desea modificar los datos de la empresa?",
			"Sí", "No", Dialogs.CONFIRM );
	}

	@Override
	public void refresh() throws IOException, SQLException {
		super.refresh();
		// After the base reload, the widgets are reset so they show the refreshed values.
		resetFields();
	}

	@Override
	public void performAction() throws IOException, SQLException {
		Record record = getRecord();
		int count = record.size();
		// Stamp the activation date when the tax submission is first enabled
		if (owner.record.isNull("TRIBCONFIG") &&
			!record.isNull("TRIBCONFIG") &&
			record.isNull("TRIBFECHA")) {
				record.put("TRIBFECHA", new XDate());
		}
		// Every bound column, TRIBFECHA included, becomes a placeholder. With columns NOMBRE and
		// DNICIF the text is "UPDATE EMPRESAS SET NOMBRE=?,DNICIF=? WHERE CODIGO=?", after
		// setLength drops the trailing comma.
		StringBuilder sql = new StringBuilder();
		sql.append("UPDATE EMPRESAS SET ");
		for (int i = 1; i <= count; i++) {
			sql.append(record.getFieldName(i)+"=?,");
		}
		sql.setLength(sql.length() - 1);
		sql.append(" WHERE CODIGO=?");
		try (Connection conn = getApp().openConnection(databaseName());
			 PreparedStatement pst = conn.prepareStatement(sql.toString())) {
			// Values are set in the same order as the column names above, so placeholder i matches
			// field i.
			for (int i = 1; i <= count; i++) {
				pst.setObject(i, record.getValue(i));
			}
			// The key fills the placeholder after the count value placeholders and comes from the
			// stored record, not the form.
			pst.setObject(count+1, owner.record.get("CODIGO"));
			int result = pst.executeUpdate();
			// Zero updated rows means no row matched the stored CODIGO. Throwing here skips the
			// commit and leaves the owner's record unchanged.
			if (result == 0) {
				throw new SQLException("No se han podido actualizar los datos de la empresa.");
			}
			conn.commit();
			// Syncing the owner's record makes later hasChanges calls compare against what was
			// just saved.
			owner.record.update(record);
		}
		// Runs only when the update succeeded, after try-with-resources has closed the connection.
		getApp().reload();
	}

	// Database name: last URL path segment up to the first underscore
	private String databaseName() throws SQLException {
		// For example, a URL ending in "/conta_main" gives "conta". The last segment must contain
		// an underscore, otherwise substring(0, -1) throws StringIndexOutOfBoundsException.
		String url = getConnection().getMetaData().getURL();
		int pos = url.lastIndexOf('/');
		String dn = url.substring(pos+1);
		pos = dn.indexOf('_');
		return dn.substring(0, pos);
	}
	
	@Override
	public void extraAction() {
		if (Dialogs.confirm(this, owner.getTitle(),
				"¿Desea actualizar el número de instalación para VERI*FACTU?\n\n" +
				"Tenga en cuenta que esta operación sólo se debe realizar en " +
				"caso de reinstalación de Cont4.",
				"Sí", "No", Dialogs.CONFIRM)) {
			// The new number is only placed in the widget and reaches the database on the next
			// save.
			vrftInstallNumber.setText(TaxParams.getCurrentTimestamp());
			reloadFields();
		}
	}


}
