/*
 * Edits one supported-VAT register entry (table IVASOP) for a SuppliedVatWindow. It extends
 * VatForm with unregistered-subject data, a referenced import DUA, five DUA tax lines,
 * investment-asset data and rectified invoices. The constructor assigns the inherited fields that
 * initComponents needs and then calls it, which adds lookups, defaults and validators. fillRecord
 * binds each field to its column and creates the DUA line fields, setupFields adds the contact and
 * partner lookups, and the layout methods add these fields to the panels built by the superclass.
 * onFacturae refills the form from a Facturae source, attaches its file and saves through
 * host.ivaForm, while beforeClose proposes a registration date from the last entry of the series.
 */
package accounting;

import bd4.jdbc.SQLRow;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import lib.util.Bindable;
import lib.util.ValueHolder;
import lib.util.ValueLink;
import lib.util.ValueLink;
import lib.util.XArray;
import lib.util.XDate;

/**
 * Formulario del registro de IVA soportado.
 */
@SuppressWarnings("serial")
class IvaSupportedForm extends VatForm {

	/**
	 * Owning window; it supplies the series field, tabs, payments panel, attachments,
	 * configuration and the rectificative flag used throughout this form.
	 */
	final SuppliedVatWindow host;

	private TextField unregisteredName = new TextField(40);
	private TextField countryCode = new TextField(2, true);
	private NifTypeField nifType = Forms.createNifTypeField();
	private NifField unregisteredNif = new NifField();
	private CheckBox cashBasisRegime = new CheckBox("R.E. criterio caja");
	/**
	 * Set by the partner lookups through TIPORET; whether it holds a value decides if the
	 * retention fields can be edited.
	 */
	private ValueHolder retentionType = new ValueHolder();
	private TextField duaYear = new CodeField(4);
	private TextField duaSeries = new TextField(2);
	private TextField duaNumber = new CodeField(6);
	private CheckBox directPaymentToTax = new CheckBox("Directo a Hacienda");
	/**
	 * Fixed date holder passed as DUAFECHAREG in the DUA lookup map built by initComponents.
	 */
	private ValueLink registrationDateFilter = new ValueLink(new ValueHolder(new XDate("31-12-2500")));
	private DateField assetStartDate = new DateField();
	private TextField assetIdentifier = new TextField(17);
	private TextField exemptBase = new DecimalField(9, 2);
	/**
	 * Each array has six slots, but only indices 1 to 5 are used, matching the column suffixes 1
	 * to 5; the fields themselves are created in fillRecord.
	 */
	private TextField[]
			duaTaxBases = new DecimalField[6],
			duaRates = new DecimalField[6],
			duaAmounts = new DecimalField[6];
	private InvoiceListField rectifiedInvoices = new InvoiceListField();

	IvaSupportedForm(SuppliedVatWindow app) {
		super(app, "IVASOP", "Registro de IVA soportado", "pagos");
		host = app;

		// P stands for a supplier and A for a creditor; both partner lookups in addPartnerLookup
		// key on this TIPO value together with the code.
		OptionGroup subjectTypeOption = new OptionGroup(false);
		subjectTypeOption.clearOptions();
		subjectTypeOption.addOption("Proveedor", "P");
		subjectTypeOption.addOption("Acreedor", "A");
		subjectType = subjectTypeOption;

		// These inherited fields are assigned here, before initComponents runs, because it sets
		// defaults, enabled states and validators on them.
		fechaRegistroDua = new DateField();
		aranceles = new DecimalField(9, 2);

		transitAnyo = new CodeField(4);
		transitSerie = new TextField(2);
		transitNumero = new CodeField(6);

		dua = new ValueHolder();
		docAuto = new ValueHolder();
		deducible = new ValueHolder();

		initComponents();
	}

	@Override
	protected void clearComputed() {
		super.clearComputed();
		// Marks the five DUA base, rate and amount columns in pendingChanges, in addition to the
		// columns the superclass adds.
		for (int i = 1; i <= 5; i++) {
			pendingChanges.add("DUABIM" + i);
			pendingChanges.add("DUAPOR" + i);
			pendingChanges.add("DUAIMP" + i);
		}
	}

	@Override
	protected void fillRecord(Record record) {
		// Superclass columns are bound first; then each unregistered-subject, DUA and asset column
		// is bound to its field.
		super.fillRecord(record);
		record.put("NOMBREF", unregisteredName);
		record.put("CODPAIS", countryCode);
		record.put("TIPONIF", nifType);
		record.put("DNICIF", unregisteredNif);
		record.put("RECC", cashBasisRegime);
		record.put("TRDUANYO", duaYear);
		record.put("TRDUSERIE", duaSeries);
		record.put("TRDUNUMERO", duaNumber);
		record.put("TRDUDAT", directPaymentToTax);
		record.put("DUAFECHAREG", fechaRegistroDua);
		record.put("DUAARANCEL", aranceles);
		record.put("DUABASEEX", exemptBase);
		// The DUA line fields are created during binding and stored in the arrays, so
		// setDuaEnabled and buildDuaPanel work on the same instances the record uses.
		for (int i = 1; i <= 5; i++) {
			record.put("DUABIM" + i, duaTaxBases[i] = new DecimalField(9, 2));
			record.put("DUAPOR" + i, duaRates[i] = new DecimalField(2, -1, false));
			record.put("DUAIMP" + i, duaAmounts[i] = new DecimalField(9, 2));
		}
		record.put("BIENFECHA", assetStartDate);
		record.put("BIENCLAVE", assetIdentifier);
		record.put("RECTIFD", rectifiedInvoices);
	}

	@Override
	public void initComponents() {

		super.initComponents();

		// The country code is resolved against PAISES.
		linkTable(countryCode, "PAISES", "País");

		// Year, series and number locate an IVASOP entry as the referenced DUA; a search view on
		// NUMERO opens IvaSopDua with the same map.
		FieldMap dn = new FieldMap();
		dn.put("ANYO",  duaYear);
		dn.put("SERIE", duaSeries);
		dn.put("NUMERO", duaNumber);
		dn.put("DUAFECHAREG", registrationDateFilter);

		addLookup("ANYO,SERIE,NUMERO", dn, "IVASOP");
		addSearchView("NUMERO", dn, "IvaSopDua");

		setRequired(fechaReg, "Fecha de registro");
		setRequired(subjectType, "Tipo de sujeto");
		setLabel(conceptoCod, "Sujeto pasivo");
		// The retention percent defaults to zero, and the document date defaults to the
		// registration date.
		setDefault(porcentajeRetencion, Decimals.ZERO);
		setDefault(fechaDoc, fechaReg);

		// Whenever the subject code changes, the retention fields are enabled only if the partner
		// lookup produced a retention type. When there is none on a non-deductible entry, the
		// base, percent and amount are reset to zero, so earlier values are not kept.
		onChange(conceptoCod, () -> {
			boolean enable = retentionType.getObject() != null;
			setFieldEnabled(baseRetencion, enable);
			setFieldEnabled(porcentajeRetencion, enable);
			setFieldEnabled(importeRetencion, enable);
			if (!enable && isNoDeducible()) {
				baseRetencion.setValue(Decimals.ZERO);
				porcentajeRetencion.setValue(Decimals.ZERO);
				importeRetencion.setValue(Decimals.ZERO);
			}
		});

		setDefault(aranceles, Decimals.ZERO);
		setDefault(exemptBase, Decimals.ZERO);
		// DUA line defaults are set by column name, because the line fields exist only as array
		// entries created in fillRecord.
		for (int i = 1; i <= 5; i++) {
			setColumnDefault("DUABIM" + i, Decimals.ZERO);
			setColumnDefault("DUAPOR" + i, Decimals.ZERO);
			setColumnDefault("DUAIMP" + i, Decimals.ZERO);
		}

		// The transit DUA fields are display only and start empty; setDuaEnabled also disables the
		// DUA detail while transitAnyo holds a value.
		setFieldEnabled(transitAnyo, false);
		setFieldEnabled(transitSerie, false);
		setFieldEnabled(transitNumero, false);

		setDefault(transitAnyo, null);
		setDefault(transitSerie, null);
		setDefault(transitNumero, null);

		// An operation of type B requires an asset identifier.
		addValidator(assetIdentifier, () -> {
			if (assetIdentifier.getObject() == null && "B".equals(tipoOperacion.getObject())) {
				throw new ValidationException("Identificación del bien de inversión");
			}
		});
		// Fills a blank DUA registration date with the later of the registration date and the DUA
		// date. For example, a registration date after the DUA date yields the registration date.
		// Nothing changes when the DUA date is empty or a DUA registration date is already set.
		addValidator(fechaRegistroDua, () -> {
			XDate date = fechaReg.getDate(), date2 = fechaDua.getDate();
			if (date2 != null && fechaRegistroDua.getObject() == null) {
				fechaRegistroDua.setValue(date.compareTo(date2) > 0 ? date : date2);
			}
		});

		// Rectificative windows must list the rectified invoices. The check throws a checked
		// SQLException, which sneakyThrow lets escape the validator lambda.
		addValidator(rectifiedInvoices, () -> {
			try {
				if (host.isRectificative() && rectifiedInvoices.getObject() == null) {
					throw new SQLException("Es necesario introducir los documentos de las facturas rectificadas.");
				}
			} catch (Throwable thrown) {
				throw sneakyThrow(thrown);
			}
		});

		// New entries start marked as pending to send when the tax parameters enable SII.
		setDefault(tribPdtEnv, Boolean.valueOf(host.config.getTaxParams().isSiiEnabled()));
		// Unregistered-subject data is all or nothing. A blank name and a blank NIF are accepted;
		// otherwise the name, the NIF and the country must all be filled. A name without a NIF, or
		// a name and NIF without a country, are rejected.
		addValidator(unregisteredNif, () -> {
			try {
				if ((unregisteredName.getObject() == null && unregisteredNif.getObject() == null)
					|| (unregisteredName.getObject() != null && unregisteredNif.getObject() != null && countryCode.getObject() != null)) {
					return;
				}
				throw new SQLException("El nombre y el NIF del sujeto pasivo no registrado deben estar en blanco, o de lo contrario, hay que rellenar los dos campos, y además, el país.");
			} catch (Throwable thrown) {
				throw sneakyThrow(thrown);
			}
		});
	}

	@Override
	protected void refreshEnabled() {
		super.refreshEnabled();
		// Rectified invoices are editable only for rectificative windows. The document number is
		// locked when docAuto is true; a null docAuto leaves it editable.
		setFieldEnabled(rectifiedInvoices, host.isRectificative());
		Boolean automatic = (Boolean)docAuto.getObject();
		documento.setEnabled(automatic == null || !automatic);
	}

	@Override
	protected void setupFields() {

		// The contact lookup fills type, code, name, account, country and NIF type from CONTACTOS,
		// and the search link opens ContactosPorTipo.
		setTypeColumn("CONTIP");

		FieldMap dn = new FieldMap();
		dn.put("TIPO", subjectType);
		dn.put("CODIGO", conceptoCod);
		dn.put("NOMBREF", conceptoDesc);
		dn.put("CUENTA", subjectAccount);
		dn.put("CODPAIS", new ValueLink(countryCode));
		dn.put("TIPONIF", new ValueLink(nifType));

		addLookup("TIPO,CODIGO", dn, "CONTACTOS", "Sujeto pasivo");
		addSearchLink("CODIGO", dn, "ContactosPorTipo", "CONCOD");

		addPartnerLookup("PROVEEDORES");
		addPartnerLookup("ACREEDORES");
	}

	/**
	 * Adds a lookup over the given partner table, keyed on type and code. It copies currency,
	 * cash-basis flag, payment method, fixed payment days, retention data, counterpart account and
	 * VAT data into the form, then links the currency code to its name in MONEDAS.
	 */
	private void addPartnerLookup(String tableName) {

		ValueLink formaPago = new ValueLink(this.formaPago);
		ValueLink contrapartida = new ValueLink(this.contrapartida);
		ValueLink moneda = new ValueLink(currency);
		ValueLink monedas = new ValueLink(currencyName);

		// The supplier table passes null as the second argument of the payment-day and
		// retention-type links and links the counterpart to contrapartidaField; the creditor table
		// passes the fields themselves.
		boolean isSuppliers = tableName.equals("PROVEEDORES");
		FieldMap dn = new FieldMap();
		dn.put("TIPO", subjectType);
		dn.put("CODIGO", conceptoCod);
		dn.put("MONEDA", moneda);
		dn.put("RECC", new ValueLink(cashBasisRegime));
		dn.put("FORMAPAGO", new ValueLink(formaPago));
		dn.put("DFPAGO1", new ValueLink(diaFijo1, isSuppliers ? null : diaFijo1));
		dn.put("DFPAGO2", new ValueLink(diaFijo2, isSuppliers ? null : diaFijo2));
		dn.put("TIPORET", new ValueLink(retentionType, isSuppliers ? null : retentionType));
		dn.put("RETENCION", new ValueLink(porcentajeRetencion));
		if (isSuppliers) {
			dn.put("CONTRAP", new ValueLink(contrapartida, contrapartidaField));
		}
		else {
			dn.put("CONTRAP", new ValueLink(contrapartida));
		}
		dn.put("IVA", new IvaTaxField(this));

		addLookup("TIPO,CODIGO", dn, tableName);
		Forms.linkName(this, moneda, monedas, "MONEDAS");
	}

	@Override
	protected void setupTabs() {
		host.tabs.addTab("Pagos", host.payments.buildPanel());
	}

	/**
	 * The flag is applied inverted to the DUA reference fields, so referencing an import DUA and
	 * entering DUA detail exclude each other. The detail fields are enabled only when the flag is
	 * set, no transit year is present and dua holds true.
	 */
	@Override
	protected void setDuaEnabled(boolean enable) {

		setFieldEnabled(duaYear, !enable);
		setFieldEnabled(duaSeries, !enable);
		setFieldEnabled(duaNumber, !enable);
		setFieldEnabled(directPaymentToTax, !enable);

		enable = enable && transitAnyo.getObject() == null && (Boolean) dua.getObject();
		setFieldEnabled(numeroDua, enable);
		setFieldEnabled(fechaDua, enable);
		setFieldEnabled(fechaRegistroDua, enable);
		setFieldEnabled(aranceles, enable);
		setFieldEnabled(exemptBase, enable);

		for (int i = 1; i <= 5; i++) {
			setFieldEnabled(duaTaxBases[i], enable);
			setFieldEnabled(duaRates[i], enable);
			setFieldEnabled(duaAmounts[i], enable);
		}
	}

	@Override
	protected void buildFooter(FormPanel2 gx) {
		// The cash-basis checkbox row goes before the superclass footer rows.
		gx.addRow("", cashBasisRegime);
		super.buildFooter(gx);
	}

	@Override
	protected JComponent buildOtrosTab() {

		FormPanel2 gr = new FormPanel2();
		gr.setBorder(new FormBorder());
		gr.addRow("Sujeto pasivo no registrado:", unregisteredName);
		gr.addRow("País:", countryCode);
		gr.addRow("", nifType);
		gr.addRow("", unregisteredNif);

		// The unregistered-subject block sits at the top, and the superclass tab fills the
		// remaining space.
		JComponent sp = super.buildOtrosTab();

		JPanel outerPanel = new JPanel(new BorderLayout());
		outerPanel.add(gr, BorderLayout.NORTH);
		outerPanel.add(sp, BorderLayout.CENTER);

		return outerPanel;
	}

	@Override
	protected FormPanel2 buildFechasPanel() {
		FormPanel2 gx = super.buildFechasPanel();
		gx.addRow("DUA importación:", duaYear);
		gx.append(duaSeries);
		gx.append(duaNumber);
		gx.addRow("Pago DUA:", directPaymentToTax);
		gx.addSpace(8);
		gx.addTitle("Bienes de inversión", 2);
		gx.newLine();
		gx.addRow("Fecha inicio:", assetStartDate);
		gx.addRow("Identificación:", assetIdentifier);
		gx.addSpace(8);
		gx.addRow("", tribPdtEnv);
		return gx;
	}

	@Override
	protected JComponent buildDuaPanel() {

		// The currency symbol, followed by a space, labels every amount row.
		final String currencyLabel = host.config.getCurrencySymbol() + " ";
		FormPanel gx = new FormPanel();

		// The grid has a header row, an exempt-base row and one row for each DUA line from 1 to 5;
		// the superclass DUA panel is placed above it.
		gx.beginGrid();
		gx.addCell(" Tipo ", 2, 2);
		gx.addCell("Base", 2, 2);
		gx.addCell("%", 2, 2);
		gx.addCell("Importe", 2, 2);
		gx.addCell("", 2, 2);
		gx.newLine();

		gx.addCell(" Exento ", 2, 2);
		gx.addFieldCell(exemptBase, 2, 1);
		gx.addCell("", 2, 2);
		gx.addCell("", 2, 2);
		gx.addCell(currencyLabel, 2, 2);
		gx.newLine();

		for (int i = 1; i <= 5; i++) {
			final int h = i == 5 ? 2 : 1;
			gx.addCell(Integer.toString(i), 2, 2);
			gx.addFieldCell(duaTaxBases[i], 1, h);
			gx.addFieldCell(duaRates[i], 1, h);
			gx.addFieldCell(duaAmounts[i], 2, h);
			gx.addCell(currencyLabel, 2, 2);
			gx.newLine();
		}

		JPanel p = new JPanel(new BorderLayout());
		p.add(super.buildDuaPanel(), BorderLayout.NORTH);
		p.add(gx, BorderLayout.CENTER);

		return p;
	}

	@Override
	protected JComponent buildRectTab() {
		JPanel northPane = new JPanel(new BorderLayout());
		northPane.setBorder(new EmptyBorder(4, 0, 0, 0));
		northPane.add(new JLabel(" Facturas rectificadas:"), BorderLayout.NORTH);
		northPane.add(rectifiedInvoices, BorderLayout.CENTER);
		JPanel southPane = new JPanel(new BorderLayout());
		southPane.setBorder(new EmptyBorder(4, 0, 0, 0));
		southPane.add(new JLabel(" Motivo de la rectificación:"), BorderLayout.NORTH);
		southPane.add(rectificativa, BorderLayout.CENTER);
		SplitPane sp = new SplitPane(true, northPane, southPane);
		sp.setResizeWeight(.20);
		return sp;
	}

	@Override
	public void beforeClose() throws DbException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
		// The registration date is proposed before the superclass close handling runs.
		proposeRegistrationDate();
		super.beforeClose();
	}

	/**
	 * Propone la fecha de registro a partir del último registro de la serie de IVA,
	 * o del día siguiente a la fecha de cierre si ésta es posterior.
	 */
	private void proposeRegistrationDate() {
		// Any failure, including SQL errors, is rethrown unchanged through sneakyThrow. Without a
		// series, no date is proposed.
		try {
			String serie = host.seriesField.getString();
			XDate date = new XDate();
			if (serie == null) {
				return;
			}
			// Rows for the given series come in descending date, year and number order, so the
			// first row is the latest entry; a fetch size of 1 fits reading only that row.
			try (PreparedStatement ps = getConnection().prepareStatement("SELECT FECHAREG FROM IVASOP "
					+ "ORDER BY SERIE DESC,FECHAREG DESC,ANYO DESC,NUMERO DESC INDEX SERIE=?")) {
				ps.setFetchSize(1);
				ps.setObject(1, serie);
				ResultSet rs = ps.executeQuery();
				if ( rs.next() ) {
					date = (XDate) rs.getObject("FECHAREG");
				}
				// A null stored date falls back to a fresh XDate, the same value used when no row
				// exists.
				if (date == null) {
					date = new XDate();
				}
				// When the lock date is on or after the candidate, the proposal moves to the day
				// after the lock date. For example, a last entry dated on the lock date itself
				// gives the following day.
				XDate closingDate = host.config.getTaxParams().getLockDate();
				if (closingDate != null && closingDate.compareTo(date) >= 0) {
					GregorianCalendar gc = new GregorianCalendar();
					gc.setTime(closingDate);
					gc.add(Calendar.DATE, 1);
					date = new XDate(gc.getTime());
				}
				fechaReg.setValue(date);
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	@Override
	protected void onFacturae() throws IOException, SQLException {

		// A Facturae import needs a series, which is checked before the source is opened.
		if (host.seriesField.getObject() == null) {
			throw new SQLException("Es necesario introducir la serie de IVA.");
		}

		IvaSource source = (IvaSource) getApp().getReport("Facturae");

		source.choose();
		source.load();

		final String type = source.getContactType();
		final Integer code = source.getContactCode();
		// Without a contact code the form is left unchanged.
		if (code == null) {
			return;
		}

		// The registration date is saved across clearForm and restored, so the import keeps the
		// date already on screen.
		final XDate d = fechaReg.getDate();

		clearForm();
		fechaReg.setValue(d);
		subjectType.setObject(type);
		conceptoCod.setValue(code);
		documento.setValue(source.getDocument());
		fechaDoc.setValue(source.getDocumentDate());

		// conceptoCod is checked only after both type and code are set, because the lookups key on
		// TIPO and CODIGO.
		conceptoCod.checkValue(true);

		fillTaxLines(source);
		fillRetention(source);
		fillRectification(source);
		// The exempt base is checked after fillTaxLines, which may have set it from a zero-rate
		// line.
		baseExenta.checkValue(true);
		fillExtraValues(source);

		// Enabled states are refreshed after the imported values and lookups have changed the
		// fields.
		refreshEnabled();

		// Attaching and saving come last, so the saved entry holds all imported values; the
		// repaint is deferred through Tasks.runLater.
		attachFile(source);

		SuppliedVatWindow h = host;
		Tasks.runLater(4, () -> h.repaint());
	}

	/**
	 * Lines with a zero VAT rate set the exempt base, and a later zero-rate line overwrites an
	 * earlier one. Other lines fill slots 1 to 5 in order, and any line past the fifth is dropped.
	 * The surcharge base equals the line base only when the surcharge rate is nonzero. For
	 * example, lines at 21 on 100, 0 on 50 and 10 on 200 give slot 1 at 21, an exempt base of 50
	 * and slot 2 at 10.
	 */
	private void fillTaxLines(IvaSource source) {

		int n = 1;
		FieldMap dn = getFieldMap();

		for (SQLRow row : source.getTaxLines()) {
			if (row.getBigDecimal("IVAPOR").signum() == 0) {
				baseExenta.setValue(row.getBigDecimal("IVABIM"));
			}
			else if (n <= 5){
				final BigDecimal b = row.getBigDecimal("IVABIM");
				final BigDecimal rp = row.getBigDecimal("RECPOR");
				dn.put("IVABIM" + n, b);
				dn.put("IVAPOR" + n, row.getBigDecimal("IVAPOR"));
				dn.put("IVAIMP" + n, row.getBigDecimal("IVAIMP"));
				dn.put("RECBIM" + n, rp.signum() == 0 ? Decimals.ZERO : b);
				dn.put("RECPOR" + n, rp);
				dn.put("RECIMP" + n, row.getBigDecimal("RECIMP"));
				n++;
			}
		}

		gastosFinan.setValue(source.getFinancialExpenses());
		suplidos.setValue(source.getSuplidos());
	}

	/**
	 * Retention base, percent and amount come from the single retention row of the source.
	 */
	private void fillRetention(IvaSource source) {
		SQLRow row = source.getRetention();
		baseRetencion.setValue(row.getBigDecimal("BASERET"));
		porcentajeRetencion.setValue(row.getBigDecimal("PORRET"));
		importeRetencion.setValue(row.getBigDecimal("IMPRET"));
	}

	/**
	 * The rectified invoices and the reason are copied only for rectificative windows.
	 */
	private void fillRectification(IvaSource source) {
		if (host.isRectificative()) {
			rectifiedInvoices.setValue(source.getRectifiedInvoices());
			rectificativa.setObject(source.getRectificationReason());
		}
	}

	/**
	 * Extra values are cleared first so that data from an earlier import does not remain; nothing
	 * is added when the source has no additional data.
	 */
	private void fillExtraValues(IvaSource source) {
		getExtraValues().clear();
		XArray additionalData = buildEntryArray(source);
		if (additionalData != null) {
			getExtraValues().add(additionalData);
		}
	}

	/**
	 * Each additional-data entry becomes a two-element array holding its key and value; an empty
	 * map yields null rather than an empty array.
	 */
	private XArray buildEntryArray(IvaSource source) {
		XArray array = new XArray();
		for (Map.Entry entry : source.getAdditionalData().entrySet()) {
			XArray subArray = new XArray(2);
			subArray.add(entry.getKey());
			subArray.add(entry.getValue());
			array.add(subArray);
		}
		return array.isEmpty() ? null : array;
	}

	/**
	 * Attaches the source file to the window and saves the master form.
	 */
	private void attachFile(IvaSource source) throws IOException, SQLException {
		File f = source.getFile();
		host.attachments.attach(f);
		host.ivaForm.save();
	}

	/**
	 * Relanza la excepción sin necesidad de declararla.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked under erasure, so a checked exception leaves unchanged
		// without a throws clause. The RuntimeException return type only lets callers write throw
		// sneakyThrow(...); the method never returns.
		throw (T) thrown;
	}

}
