package accounting;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.CurrentSupplier;

/**
 * Listado del menú contable en la página de tabla (TablePage): la ventana de sus opciones, con los campos que añade
 * addField (sus valores son los parámetros del listado) y el destino, y las columnas y filas que pone fill.
 */
abstract class LedgerListing extends ReportJob {

	static final MoneyFormat AMOUNT = new MoneyFormat(13, 2);

	final AccountingParams params;
	final JobFrame options;
	private final FormPanel2 form = new FormPanel2();

	LedgerListing(AppContext app, AccountingParams params, String title) {
		super(app, title);
		this.params = params;
		options = new JobFrame(this);
		form.setBorder(new SectionBorder());
		BoxPanel box = new BoxPanel(true);
		box.add(form);
		box.add(createPanel(false));
		options.getContentPane().add(box);
	}

	/** Pone las columnas y las filas del listado en la página. */
	abstract void fill(TablePage page, Connection conn, Record request) throws SQLException;

	@Override
	public PageSource createPage(Rectangle bounds, Connection conn, Record request) throws SQLException {
		TablePage page = new TablePage(bounds);
		fill(page, conn, request);
		return page;
	}

	/** Añade a la ventana de opciones una fila con el campo del parámetro, que toma el valor inicial al abrirla. */
	<T extends CurrentSupplier> T addField(String label, String name, T field, Object initial) {
		options.getParameters().bind(name, field);
		if (initial != null)
			options.setDefault(field, initial);
		form.addRow(label, field);
		return field;
	}

	/** Campo de una cuenta, con su nombre al lado; obligatorio si se da el nombre del dato. */
	TextField addAccount(String label, String name, String required) {
		TextField code = new TextField(params.getMovementLevel()), title = new TextField(30);
		title.setEnabled(false);
		options.getParameters().bind(name, code);
		options.addCodeLookup(code, title, "CUENTAS", label);
		if (required != null)
			options.getFields().require(code, required);
		form.addRow(label, code, title);
		return code;
	}

	/** Fechas inicial y final (FECHAINI, FECHAFIN), las del ejercicio al abrir la ventana, dentro de él y en orden. */
	void addDates() {
		DateField from = addField("Fecha inicial:", "FECHAINI", new DateField(), params.periodDate(0));
		DateField to = addField("Fecha final:", "FECHAFIN", new DateField(), params.periodDate(13));
		options.getFields().require(from, "Fecha inicial");
		options.getFields().require(to, "Fecha final");
		options.addValidator(params.dateIntervalValidator(from, to));
	}

	/** Lista de los periodos del ejercicio: la apertura, los meses y el periodo hasta la fecha máxima. */
	ComboField periods() {
		ComboField periods = new ComboField(false);
		for (int i = 0; i <= 13; i++)
			periods.addItem(params.getMonthName(i), i);
		return periods;
	}

	/** Primera cuenta del intervalo de las opciones CUENTAINI y CUENTAFIN. */
	static String firstAccount(Record request) {
		return request.isEmpty("CUENTAINI") ? "" : request.getString("CUENTAINI").trim();
	}

	/** Última cuenta del intervalo: la final con sus subcuentas (57 llega hasta 5799999999). */
	static String lastAccount(Record request) {
		String last = request.isEmpty("CUENTAFIN") ? "" : request.getString("CUENTAFIN").trim();
		return last + "9".repeat(10 - last.length());
	}

	/** Formato de un texto de la anchura dada. */
	static ValueFormat text(int width) {
		return new AccountFormat("X".repeat(width));
	}

	/** Lo que da una fila de la consulta: los valores de una fila del listado, o null para no añadir ninguna. */
	interface RowValues {
		Object[] of(ResultSet rs) throws SQLException;
	}

	/** Añade a la página las filas de la consulta (o del CALL) con los valores de sus parámetros. */
	static void addRows(TablePage page, Connection conn, String sql, RowValues values, Object... parameters) throws SQLException {
		try (PreparedStatement st = conn.prepareStatement(sql)) {
			for (int i = 0; i < parameters.length; i++)
				st.setObject(i + 1, parameters[i]);
			for (ResultSet rs = st.executeQuery(); rs.next();) {
				Object[] row = values.of(rs);
				if (row != null)
					page.addRow(row);
			}
		}
	}
}
