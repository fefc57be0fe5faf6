/*
 * Builds the amortization card window: an editor for the AMORTIZ card at the top, and two tabs
 * below it with AMORDAT data and AMORLIN lines, each shown as a list with its fields underneath.
 * The detail() helper makes each tab follow the current card by linking it to the editor as
 * master. The detail() keys begin with the card's TIPO,CODIGO. CardEditor switches its form name
 * just before each insert, update or delete, so each operation runs under the name set for it. The
 * static list() builds the search list over AMORTIZ, sorted the same way as the card key.
 */
package accounting;

import java.awt.BorderLayout;

import lombok.SneakyThrows;

/**
 * Fichas de amortización (AMORTIZ) con sus datos (AMORDAT: desde cuándo valen el método, el coste, el valor residual,
 * el deterioro, el coeficiente y el porcentaje) y sus líneas de amortización (AMORLIN). Las fichas se guardan con los
 * procedimientos del servidor AMORTIZ_INSERT, AMORTIZ_MODIFICAR y AMORTIZ_DELETE; de las líneas, que crea y borra la
 * realización de la amortización, solo se cambian el factor y el importe (AMORLIN_MODIFICAR).
 */
public class AmortizationsForm extends BaseFrame {

	/** Editor de las fichas: cada operación con su procedimiento; el servidor numera el código que va vacío. */
	private static class CardEditor extends PanelBaseAlt {
		CardEditor(BaseFrame owner) {
			super(owner, "AMORTIZ", "Fichas de amortización");
			// Starts with the insert name; after that, each overridden operation sets its own name
			// before delegating.
			setFormName("AMORTIZ_INSERT");
		}

		@Override
		@SneakyThrows
		public void insertRecord() {
			// The name stays set after the call, which is why update and delete also set theirs
			// before delegating.
			setFormName("AMORTIZ_INSERT");
			super.insertRecord();
		}

		@Override
		@SneakyThrows
		public void updateRecord() {
			setFormName("AMORTIZ_MODIFICAR");
			super.updateRecord();
		}

		@Override
		@SneakyThrows
		public void deleteRecord() {
			setFormName("AMORTIZ_DELETE");
			super.deleteRecord();
		}
	}

	public AmortizationsForm(AppContext context, AccountingParams config) {
		super(context);
		setResizable(true);
		CardEditor card = new CardEditor(this);
		// The width of the code field comes from the accounting parameters, so it follows the
		// level configured for the company.
		NumberField type = new NumberField(3, false), code = new NumberField(config.getAdjustedLevel(), false);
		TextField typeName = new TextField(30), name = new TextField(40), reason = new TextField(40);
		TextField reserve = new TextField(config.getAccountLength()), reserveName = new TextField(30);
		TextField expense = new TextField(config.getAccountLength()), expenseName = new TextField(30);
		DateField acquired = new DateField(), retired = new DateField(), until = new DateField();
		DecimalField factor = new DecimalField(3, 2, false), accumulated = new DecimalField(11, 2);
		Record r = card.getRecord();
		r.bind("TIPO", type);
		r.bind("CODIGO", code);
		r.bind("NOMBRE", name);
		r.bind("FECHAADQ", acquired);
		r.bind("FECHAFIN", until);
		r.bind("FECHABAJ", retired);
		r.bind("MOTIVOBAJ", reason);
		r.bind("ACUMULADA", accumulated);
		r.bind("FACTOR", factor);
		r.bind("CUAMACU", reserve);
		r.bind("CUDOTAC", expense);
		// The detail keys built in detail() begin with these same two columns.
		card.setKeyFields("TIPO,CODIGO");
		card.addSearchFields("TIPO,CODIGO,NOMBRE");
		card.setRequired(type, "Tipo");
		card.setRequired(name, "Nombre");
		card.setRequired(acquired, "Fecha de adquisición");
		// A new card starts with factor 1 and an accumulated amount of 0 unless the user types
		// something else.
		card.setDefault(factor, Numbers.ONE);
		card.setDefault(accumulated, Numbers.ZERO);
		card.addCodeLookup(type, typeName, "AMORTIP", "Tipo de amortización");
		card.addCodeLookup(reserve, reserveName, "CUENTAS", "Cuenta");
		card.addCodeLookup(expense, expenseName, "CUENTAS", "Cuenta");
		// The name fields only show what the lookups fill in, so the user cannot edit them.
		for (TextField shown : new TextField[] {typeName, reserveName, expenseName})
			shown.setEnabled(false);
		FormPanel2 form = new FormPanel2();
		form.setBorder(new SectionBorder());
		form.addCodeRow("Tipo:", type, typeName);
		form.addRow("Código:", code, "Nombre:", name);
		form.addRow("Adquisición:", acquired, "Amortizada hasta:", until);
		form.addRow("Baja:", retired, "Motivo:", reason);
		form.addCodeRow("Amort. acumulada:", reserve, reserveName);
		form.addCodeRow("Dotación:", expense, expenseName);
		form.addRow("Factor:", factor, "Acumulada:", accumulated);
		setFocusComponents(name);
		TabbedPane tabs = new TabbedPane();
		card.getPanel().add(form, BorderLayout.NORTH);
		card.getPanel().add(tabs, BorderLayout.CENTER);

		Browser data = detail(card, "AMORDAT", "Datos de amortización", "TIPO,CODIGO,FECHAINI");
		NumberField method = new NumberField(1, false);
		TextField methodName = new TextField(30);
		DecimalField coef = new DecimalField(3, 4, false), percent = new DecimalField(3, 2, false);
		DecimalField residual = new DecimalField(11, 2, false), impairment = new DecimalField(11, 2, false);
		ColumnSet dataList = data.createColumns(4);
		dataList.addDateColumn("FECHAINI", "Desde");
		dataList.addNumberColumn("METODO", "Método", 1);
		dataList.addNumberColumn("COSTEINI", "Coste", 12, 2);
		dataList.addNumberColumn("COEF", "Coeficiente", 8, 4);
		// These are triples of column, label and field. METODO is bound separately below because
		// it needs a code row with its name beside it.
		FormPanel2 dataForm = fields(data, "FECHAINI", "Desde:", new DateField(), "COSTEINI", "Coste:", new DecimalField(11, 2, false),
			"RESIDUAL", "Valor residual:", residual, "ACUMIMP", "Deterioro:", impairment,
			"COEF", "Coeficiente:", coef, "PORCENT", "Porcentaje:", percent);
		data.getRecord().bind("METODO", method);
		dataForm.addCodeRow("Método:", method, methodName);
		methodName.setEnabled(false);
		data.addCodeLookup(method, methodName, "AMORMET", "Método de amortización");
		data.setRequired(method, "Método");
		data.setRequired("COSTEINI", "Coste");
		data.setRequired(coef, "Coeficiente");
		data.setDefault(residual, Numbers.ZERO);
		data.setDefault(impairment, Numbers.ZERO);
		// Only method code 2, the one the message calls constant percentage, needs a percentage.
		// With method 2 and an empty percentage, saving fails; with method 1 and an empty
		// percentage, it passes.
		data.addValidation(percent, () -> {
			if (method.getIntValue() == 2 && percent.getObject() == null)
				throw new ValidationException("Falta el porcentaje del método de porcentaje constante.");
		});
		tabs.addTab("Datos", data.getPanel());

		Browser lines = detail(card, "AMORLIN", "Líneas de amortización", "TIPO,CODIGO,FECHAINI,FECHA");
		// Lines can only be modified here: inserting and deleting are turned off, and changes go
		// through AMORLIN_MODIFICAR.
		lines.setFormName("AMORLIN_MODIFICAR");
		lines.setInsertAllowed(false);
		lines.setDeletable(false);
		ColumnSet lineList = lines.createColumns(4);
		lineList.addDateColumn("FECHA", "Fecha");
		lineList.addNumberColumn("FACTOR", "Factor", 6, 2);
		lineList.addNumberColumn("IMPORTE", "Importe", 12, 2);
		lineList.addNumberColumn("ASIENTO", "Asiento", 8);
		NumberField entry = new NumberField(8);
		// The entry number is shown but cannot be edited.
		entry.setEnabled(false);
		fields(lines, "FECHAINI", "Datos desde:", new DateField(), "FECHA", "Fecha:", new DateField(), "FACTOR", "Factor:",
			new DecimalField(3, 2, false), "IMPORTE", "Importe:", new DecimalField(11, 2, false), "ASIENTO", "Asiento:", entry);
		tabs.addTab("Líneas", lines.getPanel());
		setTitle("Fichas de amortización");
	}

	/** Detalle de la ficha en la tabla dada, con la clave dada (la de la ficha y las suyas). */
	private Browser detail(PanelBase card, String table, String title, String keys) {
		Browser detail = new Browser(this, table, title);
		// TIPO and CODIGO are added to the detail record so that every detail row carries the card
		// key, even though no field is bound to them.
		detail.getRecord().addColumn("TIPO");
		detail.getRecord().addColumn("CODIGO");
		detail.setKeyFields(keys);
		// Linking to the card makes the detail follow the card that is currently selected.
		detail.setMaster(card);
		return detail;
	}

	/** Campos del detalle bajo su lista: columna, etiqueta y campo. */
	private static FormPanel2 fields(Browser detail, Object... fields) {
		FormPanel2 form = new FormPanel2();
		// The loop moves in steps of three, so the number of arguments must be a multiple of three
		// or it fails with an index error. For example, 12 arguments give 4 rows. Elements 0 and 1
		// of each triple must be Strings.
		for (int i = 0; i < fields.length; i += 3) {
			detail.getRecord().bind((String)fields[i], fields[i + 2]);
			form.addRow((String)fields[i + 1], fields[i + 2]);
		}
		// The fields go below the list, which the caller's createColumns fills in.
		detail.getPanel().add(form, BorderLayout.SOUTH);
		return form;
	}

	public static ListDefinition list(AppContext context, AccountingParams config) {
		ListDefinition list = new ListDefinition(context, "Fichas de amortización", "AMORTIZ", "TIPO,CODIGO");
		// Each column has its own sort order, and TIPO,CODIGO at the end breaks ties between rows
		// with the same value.
		list.addNumberColumn("TIPO", "Tipo", 3, "TIPO,CODIGO");
		list.addNumberColumn("CODIGO", " Código ", config.getAdjustedLevel(), "TIPO,CODIGO");
		list.addTextColumn("NOMBRE", "Nombre", 40, "NOMBRE,TIPO,CODIGO");
		list.addDateColumn("FECHAADQ", "Adquisición", "FECHAADQ,TIPO,CODIGO");
		return list;
	}
}
