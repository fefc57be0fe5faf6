/*
 * Keeps one VAT register entry per key of year, series and number, in one of two kinds picked by
 * the case id IVAREP or IVASOP. The kind fixes the linked table, the lookup code and several
 * labels and totals. Setup binds on-screen fields to record keys, lookups and listeners. Any edit
 * to a base, rate, retention or extra amount triggers a recalculation that fills the rate rows and
 * the totals; it compares against the `pendingChanges` snapshot so a row is recomputed only when
 * its base or rate moved. Before load or save, journal and register flags and the breakdown lines
 * travel to the superclass through `setState`, and `validate` preselects the confirmation dialog
 * from what changed.
 */
package accounting;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import lib.util.ChangeHandler;
import lib.util.Equality;
import lib.util.CurrentSupplier;
import lib.util.ValueLink;
import lib.util.ObjectHolder;
import lib.util.XArray;
import lib.util.XDate;

/**
 * Abstract base for both register kinds. Subclasses supply `setupFields`, `setupTabs` and
 * `buildRectTab`, and may override `onFacturae` and `onDelete`. The optional holders and fields
 * `dua`, `docAuto`, `deducible`, `fechaRegistroDua`, the transit fields, `aranceles` and
 * `subjectType` are never assigned here. `initComponents` reads `dua`, `docAuto`, `deducible` and
 * the transit fields before it calls `setupFields`, so a subclass that wants them must create them
 * earlier.
 */
public abstract class VatForm extends FormBase {

	/**
	 * Builds every widget up front and leaves the per-row rate fields to `fillRecord`. Any caseId
	 * other than IVAREP or IVASOP fails with an AssertionError, so the naming fields are always
	 * set after construction.
	 */
	protected VatForm(final IvaFormBase parent, String caseId, String title, String kind) {
		super(parent, caseId, title, 10, true);
		context = parent;
		conceptoCod = new NumberField(context.config.getAdjustedLevel());
		conceptoDesc = new TextField(40-context.config.getAdjustedLevel());
		contrapartida = new ValidatedTextField(context.config);
		contrapartidaName = new TextField(40-context.config.getMovementLevel());
		contrapartidaAccount = new ObjectHolder();
		fechaReg = new DateField();
		fechaDoc = new DateField();
		fechaOpe = new DateField();
		// Each array has six slots, but only indexes 1 to 5 are filled, by `fillRecord`; slot 0
		// stays null.
		baseImponible = new AmountField2[6];
		ivaPorcentaje = new AmountField2[6];
		ivaImporte = new AmountField2[6];
		recBase = new AmountField2[6];
		recPorcentaje = new AmountField2[6];
		recImporte = new AmountField2[6];
		baseExenta = new AmountField2(this, 9, 2, true);
		pronPago = new AmountField2(this, 9, 2, true);
		gastosFinan = new AmountField2(this, 9, 2, true);
		suplidos = new AmountField2(this, 9, 2, true);
		baseRetencion = new AmountField2(this, 10, 2, true);
		porcentajeRetencion = new AmountField2(this, 4, 2);
		importeRetencion = new AmountField2(this, 10, 2);
		totalBase = new AmountField2(this, 10, 2);
		totalIva = new AmountField2(this, 10, 2);
		totalRecargo = new AmountField2(this, 10, 2);
		totalFactura = new AmountField2(this, 10, 2);
		totalPagar = new AmountField2(this, 10, 2);
		asiento = new NumberField(6);
		formaPago = new NumberField(2);
		formaPagoText = new TextField(22);
		diaFijo1 = new NumberField(2);
		diaFijo2 = new NumberField(2);
		rectificativa = new TextArea();
		descripcion = new TextArea();
		asientoCheck = new CheckBox("Registrar asiento");
		difAnyo = new NumberField(4);
		difSerie = new TextField(2);
		difNumero = new NumberField(6);
		numeroDua = new TextField(25);
		fechaDua = new DateField();
		deductibleFlag = new FlagGatedValue(this);
		recargoFlag = new FlagGatedValueAlt(this);
		tribPdtEnv = new CheckBox("Pdte. envío tributario");
		pendingChanges = new Record();
		hayCobrosPagos = new ObjectHolder(Boolean.FALSE);
		desgloseList = new ObjectHolder(new XArray());
		setKeepOpen(true);
		setFormId("FRM_IVA");
		// When true, the second column group of each rate row holds the non-deductible share
		// rather than a surcharge. That changes labels, default rates, total base and the
		// breakdown total. It is only ever true for the IVASOP kind.
		noDeducible = (isSop() && !parent.config.getTaxParams().isRequiresEquivalence());
		entityName = kind;
		registrarCheck = new CheckBox("Registrar "+kind);
		registration = new ConfirmUpdateDialog(this, kind);
		// `ivaTable` is used in the DELETE of `unlinkRecord`, and `ivaTypeCode` names the series
		// lookup and join. The document field is 15 characters wide for IVAREP and 20 for IVASOP.
		if (caseId.equals("IVAREP")) {
			opCode = "REP";
			flowName = "COBROS";
			singularFlow = "COBRO";
			ivaTable = "COBROSIVA";
			ivaTypeCode = "IVASREP";
			documento = new TextField(15);
		} else {
			if (!caseId.equals("IVASOP")) {
				throw new AssertionError();
			}
			opCode = "SOP";
			flowName = "PAGOS";
			singularFlow = "PAGO";
			ivaTable = "PAGOSIVA";
			ivaTypeCode = "IVASSOP";
			documento = new TextField(20);
		}
		setPrintable(true);
		setSearchable(true);
	}

	/**
	 * The order matters. `clearComputed` must declare the snapshot keys before any recalculation
	 * compares against them. `fillRecord` creates the rate-row fields that `buildIvaTable`,
	 * `buildLayout` and the listeners below use, so this method must run before `buildLayout`.
	 */
	public void initComponents() {
		clearComputed();
		fillRecord(getRecord());
		// Maps column names returned by the series lookup onto the holders that receive them.
		// `CONTRAP` feeds the counterpart field, and `IVAPOR1`..`IVAPOR5` feed the per-series rate
		// overrides read by `ivaSupplier`.
		Record series = new Record();
		series.put("CODIGO", context.seriesField);
		series.put("NOMBRE", nameField);
		series.put("TIPOFAC", ((IvaFormBase)context).typeHolder);
		series.put("EXENTO", exento);
		series.put("CONTRAP", new ValueLink(contrapartida));
		series.put("TIPOPER", tipoOperacion);
		series.put("TIPOREG", tipoRegistro);
		series.put("ISP", ispFlag);
		// These optional holders are only mapped when a subclass created them beforehand.
		if (dua != null) {
			series.put("DUA", dua);
		}
		if (docAuto != null) {
			series.put("DOCAUTO", docAuto);
		}
		if (deducible != null) {
			series.put("DEDUCIBLE", deducible);
		}
		for (int i = 1; i <= 5; ++i) {
			series.put("IVAPOR"+i, ivaPorFields[i] = new ObjectHolder());
		}
		addLookup("CODIGO", series, ivaTypeCode, "SERIE", "Serie");
		Record code = new Record();
		code.put("CODIGO", context.seriesField);
		code.put("CONTRAP", contrapartidaField);
		addJoin("CODIGO", code, ivaTypeCode);
		Record acc = new Record();
		acc.put("CODIGO", contrapartidaField);
		acc.put("IMPUTACION", imputacion);
		addJoin("CODIGO", acc, "CUENTAS");
		setKeyFields("ANYO,SERIE,NUMERO");
		setOrderFields("ANYO,NUMERO,FECHAREG");
		setupFields();
		linkFields(conceptoCod, fechaReg);
		addValueAction(context.seriesField, this::refreshEnabled);
		addFieldAction(conceptoCod, this::refreshIvaFields);
		// The series' default counterpart, filled through the `CONTRAP` join, becomes the default
		// of the counterpart field.
		setDefaultValue(contrapartida, contrapartidaField);
		if (AccountingParams.hasAccountingModule()) {
			AccountPicker.attach(this, contrapartida, contrapartidaName, contrapartidaAccount, "Contrapartida");
		} else {
			setFieldEnabled(contrapartida, false);
		}
		addCodeLookup(formaPago, formaPagoText, "FORMASPAGO", "Forma de pago");

		// `HAYCYP` and `DESGLOSE` are filled by the select query and read back in `refreshForm`.
		// That method casts them to Boolean and XArray, so the query must return those types.
		Record m = new Record();
		m.put("ANYO", context.yearField);
		m.put("SERIE", context.seriesField);
		m.put("NUMERO", context.numberField);
		m.put("CONTIP", subjectType);
		m.put("HAYCYP", hayCobrosPagos);
		m.put("DESGLOSE", desgloseList);
		if (transitAnyo != null) {
			m.put("TRDUANYO", transitAnyo);
			m.put("TRDUSERIE", transitSerie);
			m.put("TRDUNUMERO", transitNumero);
		}
		setSelectQuery("ANYO,SERIE,NUMERO,CONTIP", m, "IVA_SELECT");

		setDefaultValue(context.yearField, context.config.getYearIndex(new XDate()));
		setRequired(context.yearField, "Año");
		setRequired(context.seriesField, "Serie");
		setRequired(context.numberField, "Número");
		setRequired(fechaReg, "Fecha de registro");
		context.config.bindDefaultIntervalCheck(this, context.yearField, fechaReg);
		setRequired(formaPago, "Forma de pago");
		setAmountDefault(pronPago, Constants.ZERO);
		setAmountDefault(baseExenta, Constants.ZERO);
		setAmountDefault(gastosFinan, Constants.ZERO);
		setAmountDefault(suplidos, Constants.ZERO);
		// The default VAT rate is supplied lazily, as the series override or else the configured
		// type percent. The second group's rate defaults to that same VAT rate when `noDeducible`
		// holds, because the non-deductible share is taxed at the VAT rate. Otherwise it defaults
		// to the type's equivalence rate.
		for (int i = 1; i <= 5; ++i) {
			TaxRate type = context.config.getTaxParams().getVatType(i);
			CurrentSupplier rateFn = ivaSupplier(i);
			setFieldDefault("IVABIM"+i, Constants.ZERO);
			setFieldDefault("IVAPOR"+i, rateFn);
			setFieldDefault("IVAIMP"+i, Constants.ZERO);
			Object recValue = (noDeducible ? rateFn : type.getEquivalenceRate());
			setFieldDefault("RECBIM"+i, Constants.ZERO);
			setFieldDefault("RECPOR"+i, recValue);
			setFieldDefault("RECIMP"+i, Constants.ZERO);
		}
		setAmountDefault(baseRetencion, Constants.ZERO);
		setAmountDefault(importeRetencion, Constants.ZERO);
		setAmountDefault(totalBase, Constants.ZERO);
		setAmountDefault(totalIva, Constants.ZERO);
		setAmountDefault(totalRecargo, Constants.ZERO);
		setAmountDefault(totalFactura, Constants.ZERO);
		setAmountDefault(totalPagar, Constants.ZERO);
		boolean hasModule = AccountingParams.hasAccountingModule();
		TaxParams params = context.config.getTaxParams();
		// Journal and register checkboxes default on only when the matching regime is active. The
		// journal one also needs the accounting module. Both flags are reused by `validate`.
		if (opCode.equals("REP")) {
			aplicaAsiento = (hasModule && params.isReceivedExpenseRegime());
			aplicaRegistro = context.config.getTaxParams().isCollectionRegime();
		} else {
			if (!opCode.equals("SOP")) {
				throw new AssertionError();
			}
			aplicaAsiento = (hasModule && params.isIssuedExpenseRegime());
			aplicaRegistro = context.config.getTaxParams().isPaymentRegime();
		}
		setDefaultValue(asientoCheck, Boolean.valueOf(aplicaAsiento));
		setDefaultValue(registrarCheck, Boolean.valueOf(aplicaRegistro));
		setFirstFocus(context.yearField);
		// Every input that feeds a total shares the same recalculation listener. The DUA row keys
		// are only watched for the IVASOP kind.
		ChangeHandler totalFn = this::recalcTotals;
		for (int i = 1; i <= 5; ++i) {
			addFieldListener("IVABIM"+i, totalFn);
			addFieldListener("IVAPOR"+i, totalFn);
			addFieldListener("IVAIMP"+i, totalFn);
			addFieldListener("RECBIM"+i, totalFn);
			addFieldListener("RECPOR"+i, totalFn);
			addFieldListener("RECIMP"+i, totalFn);
			if (isSop()) {
				addFieldListener("DUABIM"+i, totalFn);
				addFieldListener("DUAPOR"+i, totalFn);
				addFieldListener("DUAIMP"+i, totalFn);
			}
		}
		addAmountListener(baseRetencion, totalFn);
		addAmountListener(porcentajeRetencion, totalFn);
		addAmountListener(importeRetencion, totalFn);
		addAmountListener(baseExenta, totalFn);
		addAmountListener(gastosFinan, totalFn);
		addAmountListener(suplidos, totalFn);
		// The lambda cannot declare a checked exception, so the SQLException is rethrown through
		// `sneakyThrow`. Blank is accepted; 0 or 32 is rejected.
		addFieldAction(diaFijo1, () -> {
			try {
				Integer day = diaFijo1.getInteger();
				if (day != null && (day < 1 || day > 31)) {
					throw new SQLException("El día debe estar comprendido entre 1 y 31.");
				}
			} catch (Throwable ex) {
				throw sneakyThrow(ex);
			}
		});
		addFieldAction(diaFijo2, () -> {
			try {
				Integer day = diaFijo2.getInteger();
				if (day != null && (day < 1 || day > 31)) {
					throw new SQLException("El día debe estar comprendido entre 1 y 31.");
				}
			} catch (Throwable ex) {
				throw sneakyThrow(ex);
			}
		});
		// Normalises the two fixed payment days when a record is processed. For example, blank and
		// 15 becomes 15 and blank; 10 and 10 becomes 10 and blank; 20 and 5 becomes 5 and 20. When
		// the second day is blank nothing changes.
		addRecordAction(() -> {
			Integer low = diaFijo1.getInteger();
			Integer high = diaFijo2.getInteger();
			if (high != null) {
				if (low == null) {
					diaFijo1.setObject(high);
					diaFijo2.setObject(null);
				} else if (low.equals(high)) {
					diaFijo2.setObject(null);
				} else if (low > high) {
					diaFijo1.setObject(high);
					diaFijo2.setObject(low);
				}
			}
		});
		// The breakdown grid exists only with the accounting module. Code that uses it later
		// either checks the module flag or checks for null.
		if (AccountingParams.hasAccountingModule()) {
			desgloseGrid = new DesgloseGrid(getApp(), context.config, contrapartida, contrapartidaAccount);
		}
		setFieldEnabled(totalBase, false);
		setFieldEnabled(totalIva, false);
		setFieldEnabled(totalRecargo, false);
		setFieldEnabled(totalFactura, false);
		setFieldEnabled(totalPagar, false);
		setFieldEnabled(asientoCheck, true);
		setFieldEnabled(registrarCheck, true);
		setFieldEnabled(asiento, false);
		setFieldEnabled(difAnyo, false);
		setFieldEnabled(difSerie, false);
		setFieldEnabled(difNumero, false);
		setDuaEnabled(false);
	}

	/**
	 * The rate is read when the default is applied, not when the supplier is built. So a rate
	 * loaded from a series later still wins; when it is absent, the configured percent of type
	 * `idx` is used.
	 */
	private CurrentSupplier ivaSupplier(final int idx) {
		return () -> {
			Object v = ivaPorFields[idx].getObject();
			if (v == null) {
				v = context.config.getTaxParams().getVatType(idx).getPercent();
			}
			return v;
		};
	}

	/**
	 * Runs whenever the series value changes. It enables the rectification tab and field for
	 * rectificative series, enables the DUA fields only for operation type "X", and re-derives the
	 * counterpart account.
	 */
	protected void refreshEnabled() {
		boolean rect = context.isRectificative();
		context.tabs.setEnabledAt(((IvaFormBase)context).rectificationTabIndex, rect);
		setFieldEnabled(rectificativa, rect);
		setDuaEnabled("X".equals(tipoOperacion.getObject()));
		updateContrapartida();
	}

	protected void setDuaEnabled(boolean t) {
		setFieldEnabled(numeroDua, t);
		setFieldEnabled(fechaDua, t);
	}

	/**
	 * A blank counterpart clears the account. A counterpart equal to the series default takes the
	 * series' imputation from the `CUENTAS` join. Any other value leaves the account untouched.
	 */
	private void updateContrapartida() {
		String v = contrapartida.getTextOrNull();
		if (v == null) {
			contrapartidaAccount.setObject(null);
		} else if (Equality.areEqual(v, contrapartidaField.getObject())) {
			contrapartidaAccount.setObject(imputacion.getObject());
		}
	}

	/**
	 * A null flag counts as false. Disabled base and amount fields are cleared so they drop out of
	 * the totals. A disabled rate is cleared only in read-only mode, which keeps its default for
	 * new entries. The totals are then recalculated.
	 */
	private void refreshIvaFields() {
		Boolean isDeductible = (Boolean)deductibleFlag.getObject();
		Boolean isRec = (Boolean)recargoFlag.getObject();
		boolean showDeduc = isDeductible == null ? false : isDeductible.booleanValue();
		boolean showRec = isRec == null ? false : isRec.booleanValue();
		Record cur = getRecord();
		for (int i = 1; i <= 5; ++i) {
			setFieldEnabled((JComponent)cur.getComponent("IVABIM"+i), showDeduc);
			setFieldEnabled((JComponent)cur.getComponent("IVAPOR"+i), showDeduc);
			setFieldEnabled((JComponent)cur.getComponent("IVAIMP"+i), showDeduc);
			if (!showDeduc) {
				if (isReadOnly()) {
					clearField("IVAPOR"+i);
				}
				clearField("IVABIM"+i);
				clearField("IVAIMP"+i);
			}
			setFieldEnabled((JComponent)cur.getComponent("RECBIM"+i), showRec);
			setFieldEnabled((JComponent)cur.getComponent("RECPOR"+i), showRec);
			setFieldEnabled((JComponent)cur.getComponent("RECIMP"+i), showRec);
			if (!showRec) {
				if (isReadOnly()) {
					clearField("RECPOR"+i);
				}
				clearField("RECBIM"+i);
				clearField("RECIMP"+i);
			}
		}
		recalcTotals();
	}

	/**
	 * Assembles the Datos, Otros and optional Desglose tabs, then the subclass tabs, then the
	 * rectification, description and documents tabs.
	 */
	public void buildLayout() {
		FormPanel2 topBar = buildHeader();
		FormPanel2 header = new FormPanel2();
		header.setBorder(new PanelBorder());
		if (subjectType instanceof JComponent) {
			header.addField("Tipo de sujeto:", (JComponent)subjectType);
			header.addFieldPair("Sujeto pasivo:", conceptoCod, conceptoDesc);
		} else {
			header.addFieldPair("Cliente:", conceptoCod, conceptoDesc);
		}
		if (AccountingParams.hasAccountingModule()) {
			header.addFieldPair("Contrapartida:", contrapartida, contrapartidaName);
			// Focus moves from the counterpart through the document to the first VAT base and then
			// the exempt base.
			UiUtil.setFocusChain(contrapartida, documento, baseImponible[1], baseExenta);
		}
		FormPanel2 grpReg = new FormPanel2();
		grpReg.setBorder(new PanelBorder());
		if (AccountingParams.hasAccountingModule()) {
			grpReg.addField("Asiento:", asiento);
			grpReg.addSpanning(asientoCheck, 2);
			grpReg.newLine();
		}
		grpReg.addSpanning(registrarCheck, 2);
		FormPanel2 grpPago = new FormPanel2();
		grpPago.setBorder(new PanelBorder());
		grpPago.addSpanning("Forma de pago:", 2);
		grpPago.newLine();
		grpPago.addCell(formaPago);
		grpPago.addCell(formaPagoText);
		grpPago.newLine();
		grpPago.addLabel("Días fijos de pago:", 2, FormPanel2.LABEL_ALIGN);
		grpPago.append(diaFijo1);
		grpPago.append(diaFijo2);
		FormPanel2 grpDoc = new FormPanel2(FormPanel2.COMPACT);
		grpDoc.setBorder(new PanelBorder());
		buildFooter(grpDoc);
		UiUtil.setFocusChain(fechaDoc, baseImponible[1], baseExenta);
		FormPanel2 grpOtros = new FormPanel2();
		grpOtros.setBorder(new PanelBorder());
		grpOtros.addLabelCell("Base exenta:");
		grpOtros.addFieldCell(baseExenta);
		grpOtros.addLabelCell("Gastos finan:");
		grpOtros.addFieldCell(gastosFinan);
		grpOtros.addLabelCell("Suplidos:");
		grpOtros.addFieldCell(suplidos);
		FormPanel2 grpDto = new FormPanel2();
		grpDto.setBorder(new PanelBorder());
		grpDto.addLabelCell("Dto. p. pago:");
		grpDto.addFieldCell(pronPago);
		// The same `noDeducible` switch relabels the third total here and the column header in
		// `buildIvaTable`.
		String recLabel = (noDeducible ? "Total no deducible:" : "Total recargo:");
		FormPanel2 col1 = new FormPanel2();
		col1.setBorder(new PanelBorder());
		col1.addText(" ");
		col1.addText("Total base:");
		col1.addText("  ");
		col1.addText("Total IVA:");
		col1.addText("  ");
		col1.addText(recLabel);
		col1.addText(" ");
		col1.newLine();
		col1.skipCell();
		col1.addCell(totalBase);
		col1.skipCell();
		col1.addCell(totalIva);
		col1.skipCell();
		col1.addCell(totalRecargo);
		col1.skipCell();
		col1.newLine();
		col1.skipCell();
		col1.addText("Base retención:");
		col1.skipCell();
		col1.addText("%:");
		col1.skipCell();
		col1.addText("Importe retención:");
		col1.skipCell();
		col1.newLine();
		col1.skipCell();
		col1.addCell(baseRetencion);
		col1.skipCell();
		col1.addCell(porcentajeRetencion);
		col1.skipCell();
		col1.addCell(importeRetencion);
		FormPanel2 col2 = new FormPanel2();
		col2.setBorder(new PanelBorder());
		JLabel totalLabel1 = new JLabel("Total factura:");
		totalLabel1.setFont(UiUtil.BOLD_FONT);
		col2.addText(" ");
		col2.addCell(totalLabel1);
		col2.addLabelCell(" ");
		col2.skipCell();
		col2.addFieldCell(totalFactura);
		JLabel totalLabel2 = new JLabel("Total a pagar:");
		totalLabel2.setFont(UiUtil.BOLD_FONT);
		col2.skipCell();
		col2.addFieldCell(totalLabel2);
		col2.skipCell();
		col2.addFieldCell(totalPagar);
		BoxPanel cxBoxPanel = new BoxPanel(false);
		cxBoxPanel.add(header, 1);
		cxBoxPanel.add(new GroupPanel(grpDoc, grpPago, true));
		BoxPanel cxBoxPanel2 = new BoxPanel(false);
		cxBoxPanel2.add(grpReg);
		cxBoxPanel2.add(getStatusPanel(), 1);
		cxBoxPanel2.add(new GroupPanel(grpPago, grpDoc, true));
		JPanel totalPanel = new JPanel(new BorderLayout());
		totalPanel.add(col1, "Center");
		totalPanel.add(col2, "East");
		JComponent imps = buildIvaTable();
		JPanel panel2 = new JPanel(new BorderLayout());
		JPanel panel1 = new JPanel(new BorderLayout());
		panel2.add(new GroupPanel(imps, grpOtros, false), "North");
		panel2.add(totalPanel, "Center");
		panel1.add(new GroupPanel(grpOtros, imps, false), "North");
		panel1.add(grpDto, "Center");
		JPanel componentPanel = new JPanel(new BorderLayout());
		componentPanel.add(panel1, "Center");
		componentPanel.add(panel2, "East");
		BoxPanel systemPanel = new BoxPanel(true);
		systemPanel.add(cxBoxPanel);
		systemPanel.add(cxBoxPanel2);
		systemPanel.add(componentPanel, 1);
		context.tabs.addTab("Datos", systemPanel);
		context.tabs.addTab("Otros", buildOtrosTab());
		if (AccountingParams.hasAccountingModule()) {
			context.tabs.addTab("Desglose", desgloseGrid.getPanel());
		}
		setupTabs();
		((IvaFormBase)context).rectificationTabIndex = context.tabs.getTabCount();
		context.tabs.addTab("Rectificativa", buildRectTab());
		context.tabs.addTab("Descripción", descripcion);
		context.tabs.addTab("Documentos", context.summary.getDocumentsPanel());
		getContentPanel().add(topBar, "North");
		getContentPanel().add(context.tabs, "Center");
	}

	/**
	 * Year, series with its name, number and registration date on one line. Tabbing out of the
	 * date goes to the subject code.
	 */
	protected FormPanel2 buildHeader() {
		FormPanel2 header = new FormPanel2();
		header.setBorder(new PanelBorder());
		header.addInline("Año:", context.yearField);
		header.addInline(" Serie:", context.seriesField);
		header.append(nameField);
		header.addInline(" Nº:", context.numberField);
		header.addInline(" Fecha:", fechaReg);
		UiUtil.setFocusChain(fechaReg, new JComponent[] { conceptoCod });
		return header;
	}

	protected void buildFooter(FormPanel2 grpDoc) {
		grpDoc.addField("Documento:", documento);
		grpDoc.addField("  Fecha:", fechaDoc);
	}

	/**
	 * One grid row per rate type, 1 to 5; the last row is twice as tall. Tab moves from each base
	 * to the next row's base, and the fifth base continues to the retention base and then wraps to
	 * the year.
	 */
	private JComponent buildIvaTable() {
		String recargoLabel = (noDeducible ? "IVA no deducible" : "Recargo de equivalencia");
		FormPanel2 header = new FormPanel2();
		header.beginTable();
		header.addLabel("", 2, 2);
		header.addLabel("I V A", 3, 2, 2);
		header.addLabel(recargoLabel, 3, 2, 2);
		header.newLine();
		header.addLabel(" Tipo ", 2, 2);
		header.addLabel("B. imponible", 2, 2);
		header.addLabel("%", 2, 2);
		header.addLabel("Importe", 2, 2);
		header.addLabel("B. imponible", 2, 2);
		header.addLabel("%", 2, 2);
		header.addLabel("Importe", 2, 2);
		header.newLine();
		for (int i = 1; i <= 5; ++i) {
			boolean isLast = (i == 5);
			int h = (isLast ? 2 : 1);
			header.addLabel(Integer.toString(i), 2, 2);
			header.addGridCell(baseImponible[i], 1, h);
			header.addGridCell(ivaPorcentaje[i], 1, h);
			header.addGridCell(ivaImporte[i], 2, h);
			header.addGridCell(recBase[i], 1, h);
			header.addGridCell(recPorcentaje[i], 1, h);
			header.addGridCell(recImporte[i], 2, h);
			header.newLine();
			if (isLast) {
				UiUtil.setFocusChain(baseImponible[i], baseRetencion, context.yearField);
				UiUtil.setFocusChain(recBase[i], baseRetencion, context.yearField);
			} else {
				UiUtil.setFocusChain(baseImponible[i], new JComponent[] { baseImponible[i+1] });
				UiUtil.setFocusChain(recBase[i], new JComponent[] { recBase[i+1] });
			}
		}
		return header;
	}

	protected JComponent buildOtrosTab() {
		JPanel left = new JPanel(new BorderLayout());
		left.add(buildDuaPanel(), "North");
		JPanel duaPanel = new JPanel(new BorderLayout());
		duaPanel.setBorder(new PanelBorder(duaLabel()));
		duaPanel.add(left, "West");
		JPanel center = new JPanel(new BorderLayout());
		center.add(buildFechasPanel(), "West");
		center.add(duaPanel, "Center");
		return center;
	}

	private String duaLabel() {
		return (opCode.equals("REP") ? "DUA exportación" : "DUA importación");
	}

	/**
	 * The deferred-VAT key fields shown here are display-only; `initComponents` disables them.
	 */
	protected FormPanel2 buildFechasPanel() {
		FormPanel2 gx = new FormPanel2();
		gx.setBorder(new PanelBorder());
		gx.addField("Fecha operación:", fechaOpe);
		gx.addFieldPair("IVA diferido:", difAnyo, difSerie);
		gx.append(difNumero);
		gx.addFiller(8);
		return gx;
	}

	/**
	 * The registration date, transit key and duties rows appear only when a subclass created
	 * `fechaRegistroDua`. In that case the transit fields and `aranceles` must exist as well.
	 */
	protected JComponent buildDuaPanel() {
		FormPanel2 gx = new FormPanel2();
		gx.addField("Número DUA:", numeroDua);
		gx.addField("Fecha DUA:", fechaDua);
		if (fechaRegistroDua != null) {
			gx.addField("Fecha registro:", fechaRegistroDua);
			gx.addFieldPair("Transitario:", transitAnyo, transitSerie);
			gx.append(transitNumero);
			gx.addField("Aranceles:", aranceles);
			gx.append(context.config.getCurrencySymbol());
			gx.addFiller(4);
		}
		return gx;
	}

	/**
	 * Amount with 9 digits and 2 decimals. Computed amounts are created read-only.
	 */
	private AmountField2 newAmountField(boolean editable) {
		return new AmountField2(this, 9, 2, editable);
	}

	private AmountField2 newRateField() {
		AmountField2 f = new AmountField2(this, 2, -1);
		f.setGrouping(false);
		return f;
	}

	/**
	 * The warning messages are reset so a previous load's warnings are not shown again. A state is
	 * built only when none has been set yet.
	 */
	@Override
	public void beforeLoad() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
		errorFecha = null;
		duplicadoMsg = null;
		if (getState() == null) {
			buildState();
		}
		super.beforeLoad();
	}

	/**
	 * The state list holds, in this order: journal flag, register flag, the IVASOP-kind flag, and
	 * the breakdown lines or null without a grid. `beforeSave` builds the same layout, and the
	 * reader of the state depends on this order.
	 */
	protected void buildState() {
		XArray state = new XArray();
		Boolean flag = asientoCheck.isSelected();
		state.add(flag);
		state.add(registrarCheck.isSelected());
		state.add(isSop());
		state.add(desgloseGrid == null ? null : desgloseGrid.getLines(flag.booleanValue()));
		setState(state);
	}

	/**
	 * Unlike `buildState`, the flags come from the confirmation dialog, which `validate`
	 * preselected and the user may have changed.
	 */
	@Override
	public void beforeSave() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
		errorFecha = null;
		duplicadoMsg = null;
		XArray state = new XArray();
		Boolean flag = registration.journalUpdateCheck.isSelected();
		state.add(flag);
		state.add(registration.recordUpdateCheck.isSelected());
		state.add(isSop());
		state.add(desgloseGrid == null ? null : desgloseGrid.getLines(flag.booleanValue()));
		setState(state);
		super.beforeSave();
	}

	@Override
	public void beforeDelete() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
		errorFecha = null;
		duplicadoMsg = null;
		super.beforeDelete();
	}

	/**
	 * The loading query must return the `ERRORFECHA` and `DUPLICADO` columns; either message is
	 * shown by `afterLoad` when it is not null.
	 */
	@Override
	protected void loadRow(ResultSet rs, String parameters) throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
		super.loadRow(rs, parameters);
		errorFecha = rs.getString("ERRORFECHA");
		duplicadoMsg = rs.getString("DUPLICADO");
	}

	/**
	 * The snapshot is emptied so a reopened form starts comparing from scratch.
	 */
	@Override
	public void beforeClose() throws DbException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
		pendingChanges.clear();
		super.beforeClose();
	}

	@Override
	public void afterLoad() {
		super.afterLoad();
		if (errorFecha != null) {
			activate();
			Dialogs.message(getWindow(), "Atención", errorFecha, "Aceptar", Dialogs.WARNING);
		}
		if (duplicadoMsg != null) {
			activate();
			Dialogs.message(getWindow(), "Atención", duplicadoMsg, "Aceptar", Dialogs.WARNING);
		}
	}

	/**
	 * Clears the breakdown and re-enables the counterpart for a fresh entry. IVAREP-kind
	 * rectificative series get the configured correction type prefilled.
	 */
	@Override
	public void afterShow() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
		super.afterShow();
		registrarCheck.setEnabled(true);
		refreshIvaFields();
		if (AccountingParams.hasAccountingModule()) {
			asientoCheck.setEnabled(true);
			desgloseGrid.clear();
			setFieldEnabled(contrapartida, true);
		}
		if (context.seriesField.getObject() != null && !isSop() && context.isRectificative()) {
			rectificativa.setObject(context.config.getTaxParams().getReceivedCorrectionType());
		}
	}

	/**
	 * Copying the loaded record into the snapshot stops the next `recalcTotals` from recomputing
	 * amounts that came from the database. `markClean` at the end keeps this refresh from counting
	 * as an edit.
	 */
	@Override
	public void refreshForm() {
		super.refreshForm();
		pendingChanges.copyFrom(getRecord());
		refreshIvaFields();
		recalcOnChange();
		// When linked collections or payments exist, the register checkbox is forced on and
		// locked.
		boolean hay = ((Boolean)hayCobrosPagos.getObject()).booleanValue();
		registrarCheck.setSelected(hay);
		registrarCheck.setEnabled(!hay);
		if (!AccountingParams.hasAccountingModule()) {
			return;
		}
		asientoCheck.setSelected(asiento.getObject() != null);
		asientoCheck.setEnabled(asiento.getObject() == null);
		XArray lines = (XArray)desgloseList.getObject();
		ArrayList<Record> desglose = new ArrayList<Record>(lines.size());
		// Each breakdown line holds five values, in order: account, name, imputation, imputation
		// name and amount.
		for (XArray line : (Iterable<XArray>)lines) {
			Record r = desgloseGrid.newRow();
			int k = 0;
			r.put("CUENTA", line.get(k++));
			r.put("NOMBRE", line.get(k++));
			r.put("IMPUTACION", line.get(k++));
			r.put("I.NOMBRE", line.get(k++));
			r.put("IMPORTE", line.get(k++));
			desglose.add(r);
		}
		// A single line that carries an imputation is shown as the counterpart instead of in the
		// grid. Otherwise the grid shows the lines, and the counterpart is editable only when
		// there are none.
		if (desglose.size() == 1 && ((Record)desglose.get(0)).hasValue("IMPUTACION")) {
			Record r = desglose.get(0);
			contrapartida.setObject(r.getValue("CUENTA"));
			contrapartidaName.setObject(r.getValue("NOMBRE"));
			setFieldEnabled(contrapartida, true);
			desgloseGrid.clear();
		} else {
			contrapartida.setObject(null);
			contrapartidaName.setObject(null);
			setFieldEnabled(contrapartida, desglose.isEmpty());
			desgloseGrid.setRows(desglose);
		}
		contrapartidaAccount.setObject(null);
		markClean();
	}

	/**
	 * Declares every key compared by `computeBase` and summed by `sumInto`, so snapshot lookups
	 * work before any value has been stored.
	 */
	protected void clearComputed() {
		for (int i = 1; i <= 5; ++i) {
			pendingChanges.declare("IVABIM"+i);
			pendingChanges.declare("IVAPOR"+i);
			pendingChanges.declare("IVAIMP"+i);
			pendingChanges.declare("RECBIM"+i);
			pendingChanges.declare("RECPOR"+i);
			pendingChanges.declare("RECIMP"+i);
		}
		pendingChanges.declare("BASERET");
		pendingChanges.declare("PORRET");
		pendingChanges.declare("IMPRET");
		pendingChanges.declare("BASEEX");
		pendingChanges.declare("GASTOSF");
		pendingChanges.declare("SUPLIDOS");
	}

	/**
	 * Each call creates fresh rate-row fields and stores them both in the arrays and in the
	 * record. Bases are editable; computed amounts are not.
	 */
	protected void fillRecord(Record cur) {
		cur.put("ANYO", context.yearField);
		cur.put("SERIE", context.seriesField);
		cur.put("NUMERO", context.numberField);
		cur.put("CONTIP", subjectType);
		cur.put("CONCOD", conceptoCod);
		cur.put("FECHAREG", fechaReg);
		cur.put("FECHADOC", fechaDoc);
		cur.put("FECHAOPE", fechaOpe);
		cur.put("DOCUMENTO", documento);
		cur.put("CAMBIO", exchangeRate);
		for (int i = 1; i <= 5; ++i) {
			cur.put("IVABIM"+i, baseImponible[i] = newAmountField(true));
			cur.put("IVAPOR"+i, ivaPorcentaje[i] = newRateField());
			cur.put("IVAIMP"+i, ivaImporte[i] = newAmountField(false));
			cur.put("RECBIM"+i, recBase[i] = newAmountField(true));
			cur.put("RECPOR"+i, recPorcentaje[i] = newRateField());
			cur.put("RECIMP"+i, recImporte[i] = newAmountField(false));
		}
		cur.put("BASEEX", baseExenta);
		cur.put("PRONPAGO", pronPago);
		cur.put("GASTOSF", gastosFinan);
		cur.put("SUPLIDOS", suplidos);
		cur.put("BASERET", baseRetencion);
		cur.put("PORRET", porcentajeRetencion);
		cur.put("IMPRET", importeRetencion);
		cur.put("ASIENTO", asiento);
		cur.put("FORMAPAGO", formaPago);
		cur.put("DFPAGO1", diaFijo1);
		cur.put("DFPAGO2", diaFijo2);
		cur.put("RECTIFM", rectificativa);
		cur.put("DIFANYO", difAnyo);
		cur.put("DIFSERIE", difSerie);
		cur.put("DIFNUMERO", difNumero);
		cur.put("DUANUMERO", numeroDua);
		cur.put("DUAFECHA", fechaDua);
		cur.put("TRIBPDTENV", tribPdtEnv);
		cur.put("OBSERV", descripcion);
	}

	/**
	 * Rounds half-up to two decimals, and a null input gives zero. For example, base 123.45 at 21
	 * gives 2592.45 / 100 = 25.9245, which rounds to 25.92.
	 */
	private BigDecimal percentOf(BigDecimal base, BigDecimal pct) {
		BigDecimal res = Constants.ZERO;
		if (base != null && pct != null) {
			res = base.multiply(pct).divide(Constants.HUNDRED, 2, RoundingMode.HALF_UP);
		}
		return res;
	}

	/**
	 * Skips the row when both base and rate equal the snapshot, so an amount written directly, as
	 * by `recalcFromGross`, survives. Otherwise it writes the amount (base 100 at 21 gives 21.00)
	 * and records base, rate and amount as the new snapshot.
	 */
	private void computeBase(String baseKey, String pctKey, String amountKey) {
		Record cur = getRecord();
		String[] watched = {baseKey, pctKey};
		if (cur.sameValues(pendingChanges, watched)) {
			return;
		}
		BigDecimal imp = percentOf(cur.getDecimal(baseKey), cur.getDecimal(pctKey));
		cur.put(amountKey, imp);
		for (String k : watched) {
			pendingChanges.put(k, cur.getValue(k));
		}
		pendingChanges.put(amountKey, imp);
	}

	/**
	 * Null amounts are skipped in the sum but are still written to the snapshot.
	 */
	private void sumInto(AmountField total, ArrayList<String> fields) {
		Record cur = getRecord();
		BigDecimal sum = Constants.ZERO;
		for (String f : fields) {
			BigDecimal imp = cur.getDecimal(f);
			pendingChanges.put(f, imp);
			if (imp != null) {
				sum = sum.add(imp);
			}
		}
		total.setObject(sum);
	}

	/**
	 * Derives every computed amount and total from the current record. Rows are recomputed only
	 * where they differ from the snapshot.
	 */
	private void recalcTotals() {
		Record cur = getRecord();
		Boolean re = (Boolean)recargoFlag.getObject();
		boolean isRE = re == null ? false : re.booleanValue();
		// With a surcharge, unless `noDeducible` holds or the subject type is "A", a VAT base that
		// changed since the snapshot is copied into the surcharge base. This must run before
		// `computeBase` refreshes the snapshot, or the change would no longer be detected.
		if (isRE && !noDeducible && !subjectType.getObject().equals("A")) {
			for (int i = 1; i <= 5; ++i) {
				if (!Equality.areEqual(cur.getValue("IVABIM"+i), pendingChanges.getValue("IVABIM"+i))) {
					cur.put("RECBIM"+i, cur.getValue("IVABIM"+i));
				}
			}
		}
		for (int i = 1; i <= 5; ++i) {
			computeBase("IVABIM"+i, "IVAPOR"+i, "IVAIMP"+i);
			computeBase("RECBIM"+i, "RECPOR"+i, "RECIMP"+i);
			if (isSop()) {
				computeBase("DUABIM"+i, "DUAPOR"+i, "DUAIMP"+i);
			}
		}
		computeBase("BASERET", "PORRET", "IMPRET");
		ArrayList<String> totBase = new ArrayList<String>();
		ArrayList<String> totIva = new ArrayList<String>();
		ArrayList<String> totRec = new ArrayList<String>();
		// Total base is the exempt base plus financial costs plus the five VAT bases, plus the
		// five second-group bases when `noDeducible` holds.
		totBase.add("BASEEX");
		totBase.add("GASTOSF");
		for (int i = 1; i <= 5; ++i) {
			totBase.add("IVABIM"+i);
			if (noDeducible) {
				totBase.add("RECBIM"+i);
			}
			totIva.add("IVAIMP"+i);
			totRec.add("RECIMP"+i);
		}
		sumInto(totalBase, totBase);
		sumInto(totalIva, totIva);
		sumInto(totalRecargo, totRec);
		totalFactura.setObject(totalBase.getDecimal().add(totalIva.getDecimal()).add(totalRecargo.getDecimal()));
		BigDecimal tot = totalFactura.getDecimal();
		BigDecimal retencion = importeRetencion.getDecimal();
		BigDecimal suplidosVal = suplidos.getDecimal();
		BigDecimal pagar = null;
		// Payable equals invoice total minus retention plus `suplidos`, or null when any of them
		// is null. For example, base 100, VAT 21, retention 15 and none extra gives 121 and 106.
		// When `needsAdjust` holds, VAT and surcharge come off as well, giving 85.
		if (tot != null && retencion != null && suplidosVal != null) {
			pagar = tot.subtract(retencion).add(suplidosVal);
		}
		if (pagar != null && needsAdjust()) {
			pagar = pagar.subtract(totalIva.getDecimal()).subtract(totalRecargo.getDecimal());
		}
		totalPagar.setObject(pagar);
		// The breakdown total is exempt base plus prompt-payment discount plus the VAT bases. When
		// `noDeducible` holds it adds the second-group bases and, unless `needsAdjust`, their
		// amounts.
		if (AccountingParams.hasAccountingModule()) {
			BigDecimal sum = baseExenta.getAmount().add(pronPago.getAmount());
			for (int i = 1; i <= 5; ++i) {
				sum = sum.add(baseImponible[i].getAmount());
			}
			if (noDeducible) {
				BigDecimal[] reBase = new BigDecimal[6];
				for (int i = 1; i <= 5; ++i) {
					reBase[i] = recBase[i].getAmount();
					sum = sum.add(reBase[i]);
				}
				if (!needsAdjust()) {
					// With an exchange rate of exactly 1 (compared by value, so 1.00 matches) the
					// stored amounts are used. Otherwise each amount is recomputed from its base
					// and rate.
					if (cur.getDecimal("CAMBIO").compareTo(Constants.ONE) == 0) {
						for (int i = 1; i <= 5; ++i) {
							sum = sum.add(recImporte[i].getAmount());
						}
					} else {
						for (int i = 1; i <= 5; ++i) {
							BigDecimal pct = recPorcentaje[i].getDecimal();
							sum = sum.add(percentOf(reBase[i], pct));
						}
					}
				}
			}
			desgloseGrid.setTotal(sum);
		}
	}

	/**
	 * The kind is decided by the table name, which is IVAREP or IVASOP.
	 */
	private boolean isRep() {
		return (getTableName().equals("IVAREP"));
	}

	private boolean isSop() {
		return (getTableName().equals("IVASOP"));
	}

	private boolean isIspFlag() {
		Boolean v = (Boolean)ispFlag.getObject();
		return v != null && v.booleanValue();
	}

	private boolean isIntracomunitaria() {
		return ("I".equals(tipoOperacion.getObject()));
	}

	/**
	 * True only for the IVASOP kind when the ISP flag is set or the operation type is "I". VAT and
	 * surcharge then drop out of the payable amount.
	 */
	private boolean needsAdjust() {
		return (isSop() && (isIspFlag() || isIntracomunitaria()));
	}

	/**
	 * The series' deductible percentage when present, else the configured one.
	 */
	private BigDecimal defaultPercent() {
		BigDecimal pct = (BigDecimal)deducible.getObject();
		if (pct == null) {
			pct = context.config.getTaxParams().getDeductiblePercent();
		}
		return pct;
	}

	/**
	 * The menu is built on the first call and cached, so its set of options is fixed by the
	 * conditions at that time. Options are matched by their label text, so the labels must stay
	 * unique.
	 */
	@Override
	public void showMenu() throws IOException, SQLException {
		String asLabel = (isSop() ? "Recibir" : "Guardar") + " factura electrónica (Facturae)";
		String asientoLabel = "Consultar asiento";
		String ctaLabel = "Apuntes de la cuenta del sujeto pasivo";
		String cleanLabel = "Limpiar el desglose de bases";
		String toNet = "Desglosar importe con IVA incluido";
		String prorateLabel = "Prorratear IVA deducible";
		String finIva = "Finalizar IVA diferido";
		String addCyp = "Vincular " + entityName;
		String dropCyp = "Desvincular " + entityName;
		String delLabel = "Anular/recuperar el registro de IVA";
		int iva = -1;
		Record cur = getRecord();
		boolean showProrat = isSop() && !context.config.getTaxParams().isRequiresEquivalence();
		if (menu == null) {
			menu = new PopupMenu(getApp(), "Registro de IVA - Menú");
			menu.addOption(asLabel);
			if (AccountingParams.hasAccountingModule()) {
				menu.addOption(asientoLabel);
				menu.addOption(ctaLabel);
				menu.addOption(cleanLabel);
			}
			menu.addOption(toNet);
			if (showProrat) {
				menu.addOption(prorateLabel);
			}
			menu.addOption(finIva);
			menu.addOption(addCyp);
			menu.addOption(dropCyp);
			if (!isSop()) {
				menu.addOption(delLabel);
			}
		}
		Object asientoId = asiento.getObject();
		Object cuentaId = subjectAccount.getObject();
		// The first VAT base row that holds focus becomes the target row for the gross-to-net
		// split and the proration. With no focused row, both options stay disabled.
		for (int i = 1; i <= 5 && iva == -1; ++i) {
			if (((Component)cur.getComponent("IVABIM"+i)).isFocusOwner()) {
				iva = i;
				menu.selectOption(toNet);
			}
		}
		if (AccountingParams.hasAccountingModule()) {
			menu.setOptionEnabled(asientoLabel, (asientoId != null));
			menu.setOptionEnabled(ctaLabel, (cuentaId != null));
		}
		menu.setOptionEnabled(toNet, (iva != -1));
		menu.setOptionEnabled(finIva, "D".equals(((IvaFormBase)context).typeHolder.getObject()));
		if (showProrat) {
			menu.setOptionEnabled(prorateLabel, (iva != -1));
		}
		boolean editable = !(isReadOnly() || isLocked());
		menu.setOptionEnabled(finIva, cur.hasValue("DIFANYO") && editable);
		menu.setOptionEnabled(addCyp, editable);
		menu.setOptionEnabled(dropCyp, editable);
		if (!isSop()) {
			menu.setOptionEnabled(delLabel, editable);
		}
		Object option = menu.choose();
		if (asLabel.equals(option)) {
			onFacturae();
		} else if (asientoLabel.equals(option)) {
			Record m = new Record();
			m.declare("CODIGO");
			m.put("CODIGO", asientoId);
			getApp().openForm("ASIENTOS", m);
		} else if (ctaLabel.equals(option)) {
			Record m = new Record();
			m.declare("CODIGO");
			m.put("CODIGO", cuentaId);
			getApp().openForm("ApuntesCuentas", m);
		} else if (cleanLabel.equals(option)) {
			desgloseGrid.clear();
			setFieldEnabled(contrapartida, true);
			UiUtil.focus(contrapartida);
		} else if (toNet.equals(option)) {
			recalcFromGross(iva);
		} else if (prorateLabel.equals(option)) {
			prorateDeductible(iva);
		} else if (finIva.equals(option)) {
			if (deferredPanel == null) {
				deferredPanel = new FinishDeferredIvaDialog(this);
			}
			deferredPanel.showDialog();
		} else if (addCyp.equals(option)) {
			linkRecord();
		} else if (dropCyp.equals(option)) {
			unlinkRecord();
		} else if (delLabel.equals(option)) {
			onDelete();
		}
	}

	/**
	 * Splits a gross amount typed into the base back into net and tax. For example, 121 at 21
	 * gives net 12100 / 121 = 100.00 and VAT 21.00. With a 5.2 surcharge, 126.20 gives net 100.00,
	 * VAT 21.00 and surcharge 5.20. The surcharge is taken as the remainder so the parts add up
	 * exactly to the gross.
	 */
	private void recalcFromGross(int colIndex) {
		Record cur = getRecord();
		// Whether a surcharge applies is judged from the first row's surcharge rate field being
		// enabled, and never when `noDeducible` holds.
		boolean esRE = recPorcentaje[1].isEnabled() && !noDeducible;
		BigDecimal grossAmount = cur.getDecimal("IVABIM"+colIndex);
		BigDecimal pctIva = cur.getDecimal("IVAPOR"+colIndex);
		BigDecimal pctRec = cur.getDecimal("RECPOR"+colIndex);
		BigDecimal totalPct = pctIva;
		BigDecimal netBase = Constants.ZERO;
		BigDecimal surchargeAmount = Constants.ZERO;
		BigDecimal vatAmount = Constants.ZERO;
		if (grossAmount != null && pctIva != null && pctRec != null) {
			if (esRE) {
				totalPct = totalPct.add(pctRec);
			}
			netBase = grossAmount.multiply(Constants.HUNDRED).divide(totalPct.add(Constants.HUNDRED), 2, RoundingMode.HALF_UP);
			if (esRE) {
				vatAmount = netBase.multiply(pctIva).divide(Constants.HUNDRED, 2, RoundingMode.HALF_UP);
				surchargeAmount = grossAmount.subtract(netBase).subtract(vatAmount);
			} else {
				vatAmount = grossAmount.subtract(netBase);
			}
		}
		// If any input was null, zeros are written. The snapshot is updated too, so `recalcTotals`
		// keeps these amounts instead of recomputing them.
		cur.put("IVABIM"+colIndex, netBase);
		cur.put("IVAIMP"+colIndex, vatAmount);
		pendingChanges.put("IVABIM"+colIndex, netBase);
		pendingChanges.put("IVAIMP"+colIndex, vatAmount);
		if (esRE) {
			cur.put("RECBIM"+colIndex, netBase);
			cur.put("RECIMP"+colIndex, surchargeAmount);
			pendingChanges.put("RECBIM"+colIndex, netBase);
			pendingChanges.put("RECIMP"+colIndex, surchargeAmount);
		}
		recalcTotals();
	}

	/**
	 * Moves the non-deductible part of a row's base into the second group. For example, base 1000
	 * with 80 percent deductible leaves 800 and moves 200. A null or zero base is left as it is.
	 * The snapshot is not touched, so `recalcTotals` recomputes both rows.
	 */
	private void prorateDeductible(int colIndex) {
		Record cur = getRecord();
		BigDecimal ivaBase = cur.getDecimal("IVABIM"+colIndex);
		if (ivaBase != null && ivaBase.signum() != 0) {
			BigDecimal deductivo = defaultPercent();
			BigDecimal base = ivaBase.multiply(deductivo).divide(Constants.HUNDRED, 2, RoundingMode.HALF_UP);
			BigDecimal prorrata = ivaBase.subtract(base);
			cur.put("IVABIM"+colIndex, base);
			cur.put("RECBIM"+colIndex, prorrata);
		}
		recalcTotals();
	}

	private void linkRecord() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
		if (linkPanel == null) {
			linkPanel = new LinkPanel(this);
		}
		linkPanel.showDialog();
		reload();
	}

	/**
	 * Asks for confirmation, then deletes every linked row of `ivaTable` for this key inside a
	 * transaction. Finding nothing to delete raises an SQLException, and the form is reloaded only
	 * on success.
	 */
	private void unlinkRecord() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
		String intro = "¿Desea desvincular los "+ entityName +" de este registro de IVA?";
		if (!Dialogs.confirm(getWindow(), "Atención", intro, "Sí", "No", Dialogs.WARNING)) {
			return;
		}
		runInTransaction(() -> {
			try {
				try (PreparedStatement st = getConnection().prepareStatement("DELETE FROM "+ivaTable+" WHERE ANYO=? AND SERIE=? AND NUMERO=?")) {
					int j = 1;
					st.setObject(j++, context.yearField.getObject());
					st.setObject(j++, context.seriesField.getObject());
					st.setObject(j++, context.numberField.getObject());
					if (st.executeUpdate() == 0) {
						throw new SQLException("No se han encontrado "+ entityName +".");
					}
				}
			} catch (Throwable ex) {
				throw sneakyThrow(ex);
			}
		});
		reload();
	}

	/**
	 * Same arithmetic as `computeBase`, but applied to the alternate values, with no snapshot
	 * check, so the row is always recomputed.
	 */
	private void recalcRow(String baseKey, String pctKey, String amountKey) {
		Record cur = getRecord();
		AmountField2 af = (AmountField2)cur.getComponent(baseKey);
		BigDecimal base = af.getAltValue();
		BigDecimal pct = cur.getDecimal(pctKey);
		AmountField2 resField = (AmountField2)cur.getComponent(amountKey);
		resField.setAltValue(percentOf(base, pct));
	}

	private BigDecimal amountOf(String key) {
		Record cur = getRecord();
		AmountField2 af = (AmountField2)cur.getComponent(key);
		return af.getAltValue();
	}

	/**
	 * Runs only while the currency toggle is selected. It mirrors `recalcTotals` on the alternate
	 * values, without the surcharge-base copy and without null checks on the payable inputs.
	 */
	@Override
	public void recalcOnChange() {
		super.recalcOnChange();
		if (!currencyToggle.isSelected()) {
			return;
		}
		for (int i = 1; i <= 5; ++i) {
			recalcRow("IVABIM"+i, "IVAPOR"+i, "IVAIMP"+i);
			recalcRow("RECBIM"+i, "RECPOR"+i, "RECIMP"+i);
		}
		recalcRow("BASERET", "PORRET", "IMPRET");
		BigDecimal sumBase = amountOf("BASEEX").add(amountOf("GASTOSF"));
		BigDecimal sumIva = Constants.ZERO;
		BigDecimal sumRec = Constants.ZERO;
		for (int i = 1; i <= 5; ++i) {
			sumBase = sumBase.add(amountOf("IVABIM"+i));
			sumIva = sumIva.add(amountOf("IVAIMP"+i));
			sumRec = sumRec.add(amountOf("RECIMP"+i));
			if (noDeducible) {
				sumBase = sumBase.add(amountOf("RECBIM"+i));
			}
		}
		totalBase.setAltValue(sumBase);
		totalIva.setAltValue(sumIva);
		totalRecargo.setAltValue(sumRec);
		BigDecimal retencion = amountOf("IMPRET");
		BigDecimal tot = sumBase.add(sumIva).add(sumRec);
		BigDecimal sup = amountOf("SUPLIDOS");
		BigDecimal pagar = tot.subtract(retencion).add(sup);
		if (needsAdjust()) {
			pagar = pagar.subtract(sumIva).subtract(sumRec);
		}
		totalFactura.setAltValue(tot);
		totalPagar.setAltValue(pagar);
	}

	/**
	 * Read-only forms pass without asking. A journal or register update is preselected only when
	 * something relevant changed and either the user ticked the box or the regime applies and the
	 * amount has just become non-zero. The dialog's answer decides the save.
	 */
	@Override
	public boolean validate() throws SQLException {
		if (isReadOnly()) {
			return true;
		}
		boolean changed = hasChanges();
		boolean updateAsiento = changed && (asientoCheck.isSelected() || (aplicaAsiento && shouldCheckAsiento()));
		boolean updateRegistro = changed && (registrarCheck.isSelected() || (aplicaRegistro && shouldCheckRegistro()));
		registration.journalUpdateCheck.setSelected(updateAsiento);
		registration.recordUpdateCheck.setSelected(updateRegistro);
		registration.showDialog();
		return registration.isAccepted();
	}

	/**
	 * Changes confined to the operation date or the pending-submission flag do not count as
	 * changes.
	 */
	private boolean hasChanges() {
		Record cur = getRecord();
		ArrayList<String> changed = cur.changedFields(getOriginalRecord());
		for (String name : changed) {
			if (!"FECHAOPE".equals(name) && !"TRIBPDTENV".equals(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True only when the original record's total was zero and the current one is not, as when
	 * amounts are entered for the first time.
	 */
	private boolean shouldCheckAsiento() throws SQLException {
		Boolean re = (Boolean)recargoFlag.getObject();
		Boolean isp = (Boolean)ispFlag.getObject();
		String tipo = (String)tipoOperacion.getObject();
		BigDecimal diff = VatRegister.computeTotalAmount(isRep(), re.booleanValue(), getOriginalRecord(), isp.booleanValue(), tipo);
		if (diff.signum() != 0) {
			return false;
		}
		diff = VatRegister.computeTotalAmount(isRep(), re.booleanValue(), getRecord(), isp.booleanValue(), tipo);
		return (diff.signum() != 0);
	}

	/**
	 * Same test as `shouldCheckAsiento`, using the net amount instead of the total.
	 */
	private boolean shouldCheckRegistro() throws SQLException {
		Boolean re = (Boolean)recargoFlag.getObject();
		Boolean isp = (Boolean)ispFlag.getObject();
		String tipo = (String)tipoOperacion.getObject();
		BigDecimal diff = VatRegister.computeNetAmount(isRep(), re.booleanValue(), getOriginalRecord(), isp.booleanValue(), tipo);
		if (diff.signum() != 0) {
			return false;
		}
		diff = VatRegister.computeNetAmount(isRep(), re.booleanValue(), getRecord(), isp.booleanValue(), tipo);
		return (diff.signum() != 0);
	}

	@Override
	public JComponent getSubjectComponent() {
		return context.seriesField;
	}

	/** Saves or receives the electronic invoice (Facturae); does nothing by default. */
	protected void onFacturae() throws IOException, SQLException {
	}

	/** Voids or recovers the record; does nothing by default. */
	protected void onDelete() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
	}

	/** Sets up the fields and lookups of the concrete form. */
	protected abstract void setupFields();

	/** Adds the form-specific tabs. */
	protected abstract void setupTabs();

	/** Build the "Rectificativa" tab. */
	protected abstract JComponent buildRectTab();

	/** Rethrows a checked exception without declaring it. */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Generic erasure removes the cast at runtime, so the original exception is thrown
		// unchanged. The declared return type lets callers write `throw`.
		throw (T) thrown;
	}

	/**
	 * Defaults from `aplicaAsiento`. `refreshForm` ticks and locks it when a journal entry already
	 * exists.
	 */
	private CheckBox asientoCheck;

	private CheckBox registrarCheck;

	/**
	 * The deferred-VAT key is display-only; `showMenu` checks `DIFANYO` to allow finishing it.
	 */
	private TextField difAnyo;

	private TextField difSerie;

	private TextField difNumero;

	protected TextField numeroDua;

	protected DateField fechaDua;

	/**
	 * When a subclass sets this, the DUA panel adds the registration, transit and duties rows.
	 */
	protected DateField fechaRegistroDua;

	protected AmountField aranceles;

	protected TextField transitAnyo;

	protected TextField transitSerie;

	protected TextField transitNumero;

	/**
	 * The journal entry number is read-only. A non-null value enables the menu option that opens
	 * the entry.
	 */
	private NumberField asiento;

	protected NumberField formaPago;

	protected TextField formaPagoText;

	protected NumberField diaFijo1;

	protected NumberField diaFijo2;

	protected TextArea rectificativa;

	protected TextArea descripcion;

	/**
	 * Set in `initComponents` from the regime and the accounting module; `validate` reuses it.
	 */
	private boolean aplicaAsiento;

	private boolean aplicaRegistro;

	/**
	 * Confirmation dialog; `beforeSave` reads its two checks into the saved state.
	 */
	private ConfirmUpdateDialog registration;

	private PopupMenu menu;

	/**
	 * Fixed in the constructor.
	 */
	private boolean noDeducible;

	boolean isNoDeducible() { return noDeducible; }

	String ivaTypeCode;

	String opCode;

	String flowName;

	String singularFlow;

	/**
	 * Linked-row table named in the DELETE of `unlinkRecord`.
	 */
	String ivaTable;

	/**
	 * The kind text given to the constructor, used in labels and messages.
	 */
	String entityName;

	private FinishDeferredIvaDialog deferredPanel;

	/**
	 * Filled by the select query with a Boolean, which `refreshForm` casts.
	 */
	private ObjectHolder hayCobrosPagos;

	private LinkPanel linkPanel;

	private String errorFecha;

	private String duplicadoMsg;

	/**
	 * The header adds a subject-type selector when this is a component. `recalcTotals` compares
	 * its value with "A".
	 */
	protected CurrentSupplier subjectType;

	/**
	 * `showMenu` reads its value as the account whose entries it opens.
	 */
	protected CurrentSupplier subjectAccount = new ObjectHolder();

	private TextField nameField = new TextField(30);

	/**
	 * Value "X" enables the DUA fields; "I" makes `needsAdjust` true for the IVASOP kind.
	 */
	protected ObjectHolder tipoOperacion = new ObjectHolder();

	protected ObjectHolder tipoRegistro = new ObjectHolder();

	protected ObjectHolder ispFlag = new ObjectHolder();

	protected ObjectHolder exento = new ObjectHolder();

	protected ObjectHolder contrapartidaField = new ObjectHolder();

	protected ObjectHolder dua;

	protected ObjectHolder docAuto;

	protected ObjectHolder deducible;

	/**
	 * Six slots, of which 1 to 5 receive per-series rate overrides from the series lookup.
	 */
	private ObjectHolder[] ivaPorFields = new ObjectHolder[6];

	/**
	 * Imputation returned by the `CUENTAS` join for the series' default counterpart.
	 */
	private ObjectHolder imputacion = new ObjectHolder();

	protected NumberField conceptoCod;

	protected TextField conceptoDesc;

	protected TextField contrapartida;

	protected TextField contrapartidaName;

	protected TextField documento;

	/**
	 * Account handed to the account picker and breakdown grid. `updateContrapartida` and
	 * `refreshForm` set or clear it.
	 */
	private CurrentSupplier contrapartidaAccount;

	protected DateField fechaReg;

	protected DateField fechaDoc;

	protected DateField fechaOpe;

	protected AmountField2[] baseImponible;

	protected AmountField2[] ivaPorcentaje;

	protected AmountField2[] ivaImporte;

	protected AmountField2[] recBase;

	protected AmountField2[] recPorcentaje;

	protected AmountField2[] recImporte;

	protected AmountField2 baseExenta;

	protected AmountField2 pronPago;

	protected AmountField2 gastosFinan;

	protected AmountField2 suplidos;

	protected AmountField2 baseRetencion;

	protected AmountField2 porcentajeRetencion;

	protected AmountField2 importeRetencion;

	protected AmountField2 totalBase;

	protected AmountField2 totalIva;

	protected AmountField2 totalRecargo;

	protected AmountField2 totalFactura;

	protected AmountField2 totalPagar;

	/**
	 * Boolean that enables and keeps the VAT columns; a null value counts as false.
	 */
	protected ObjectHolder deductibleFlag;

	/**
	 * Boolean that enables the second column group and, in `recalcTotals`, the base copy.
	 */
	protected ObjectHolder recargoFlag;

	protected CheckBox tribPdtEnv;

	/**
	 * Snapshot of base, rate and amount values from the last calculation or load. It is compared
	 * against the record to decide which rows to recompute.
	 */
	protected Record pendingChanges;

	final IvaFormBase context;

	/**
	 * Null without the accounting module.
	 */
	private DesgloseGrid desgloseGrid;

	/**
	 * XArray of five-value breakdown lines filled by the select query.
	 */
	private ObjectHolder desgloseList;
}
