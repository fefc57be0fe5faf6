package accounting;

import java.awt.BorderLayout;
import java.sql.PreparedStatement;
import java.sql.Types;

import javax.swing.JButton;

/**
 * Consultas SQL (QUERYDEF): la sentencia, o un script con la función queryGetSQL (ver ScriptRunner), sus parámetros
 * (QUERYPAR), sus columnas (QUERYCOL) y los usuarios que, sin ser DBA ni ADMIN, pueden usarla (QUERYUSR). El servidor
 * carga una consulta con CALL GET_QUERYDEF (código) (QueryFetcher), que comprueba el acceso del usuario y, si la
 * consulta no tiene columnas guardadas, las saca de la sentencia y las guarda: así las vuelve a leer esta ventana.
 */
public class QueryDefinitionsForm extends BaseFrame {
	private final PanelBaseAlt editor;
	private final Browser columns;

	public QueryDefinitionsForm(AppContext context) {
		super(context);
		setResizable(true);
		editor = new PanelBaseAlt(this, "QUERYDEF", "Consultas SQL");
		TextField file = new TextField(40);
		TextArea sql = new TextArea(10, 60);
		TabbedPane tabs = new TabbedPane();
		FormPanel2 form = editor.addCodeAndName(new NumberField(4, false), new TextField(40), tabs);
		editor.getRecord().bind("FICHERO", file);
		editor.getRecord().bind("SENTENCIA", sql);
		editor.setRequired(sql, "Sentencia");
		form.addRow("Fichero:", file);
		tabs.addTab("Sentencia", sql);
		ComboField parameterType = types(), columnType = types();
		CheckBox nulls = new CheckBox("Puede quedar vacío");
		Browser parameters = detail("QUERYPAR", "Parámetros de la consulta", "INDICE", "Número:", new NumberField(2, false),
			"NOMBRE", "Nombre:", new TextField(40), "TIPO", "Tipo:", parameterType, "LENGTH", "Longitud:", new NumberField(3, false),
			"NULLS", "", nulls, "DEFVAL", "Valor:", new TextField(40));
		parameters.setRequired("NOMBRE", "Nombre");
		parameters.setDefault(parameterType, Types.CHAR);
		parameters.setDefault(nulls, true);
		tabs.addTab("Parámetros", parameters.getPanel());
		columns = detail("QUERYCOL", "Columnas de la consulta", "INDICE", "Número:", new NumberField(3, false), "COLUMNA",
			"Columna:", new TextField(40), "NOMBRE", "Título:", new TextField(40), "TIPO", "Tipo:", columnType, "DEFVAL", "Valor:",
			new TextField(40));
		columns.setRequired("COLUMNA", "Columna");
		JButton read = new JButton("Leer columnas de la sentencia");
		read.addActionListener(e -> {
			try {
				readColumns();
			}
			catch (Exception ex) {
				showError(ex);
			}
		});
		columns.getPanel().add(read, BorderLayout.NORTH);
		tabs.addTab("Columnas", columns.getPanel());
		tabs.addTab("Usuarios", detail("QUERYUSR", "Usuarios de la consulta", "USUARIO", "Usuario:", new TextField(30, true)).getPanel());
		setTitle("Consultas SQL");
	}

	/** Tipos de los valores de parámetros y columnas: los de java.sql.Types que entiende QueryFetcher. */
	private static ComboField types() {
		ComboField types = new ComboField(false);
		types.addItem("Texto", Types.CHAR);
		types.addItem("Entero", Types.INTEGER);
		types.addItem("Decimal", Types.DECIMAL);
		types.addItem("Fecha", Types.DATE);
		types.addItem("Hora", Types.TIME);
		types.addItem("Sí/No", Types.BIT);
		return types;
	}

	/**
	 * Detalle de la consulta: la lista de sus filas y debajo los campos de la elegida, dados como columna, etiqueta y
	 * campo; la clave es CODIGO (el de la consulta) y la primera columna.
	 */
	private Browser detail(String table, String title, Object... fields) {
		Browser detail = new Browser(this, table, title);
		detail.getRecord().addColumn("CODIGO");
		detail.setKeyFields("CODIGO," + fields[0]);
		detail.setMaster(editor);
		ColumnSet list = detail.createColumns(6);
		FormPanel2 form = new FormPanel2();
		for (int i = 0; i < fields.length; i += 3) {
			String column = (String)fields[i], label = (String)fields[i + 1];
			detail.getRecord().bind(column, fields[i + 2]);
			form.addRow(label, fields[i + 2]);
			if (fields[i + 2] instanceof TextField field)
				list.addColumn(column, label.replace(":", ""), field instanceof NumberField ? -field.getColumns() : field.getColumns());
		}
		detail.getPanel().add(form, BorderLayout.SOUTH);
		return detail;
	}

	/** Vuelve a sacar de la sentencia las columnas de la consulta guardada: se borran y el servidor las guarda de nuevo. */
	void readColumns() throws Exception {
		if (editor.isNew())
			throw new DbException("Primero hay que guardar la consulta.");
		Object code = editor.getOriginal().get("CODIGO");
		editor.runInTransaction(() -> {
			try (PreparedStatement delete = getConnection().prepareStatement("DELETE FROM QUERYCOL WHERE CODIGO=?");
					PreparedStatement call = getConnection().prepareStatement("CALL GET_QUERYDEF (?)")) {
				delete.setObject(1, code);
				delete.executeUpdate();
				call.setObject(1, code);
				call.execute();
			}
		});
		columns.reloadList();
	}

	public static ListDefinition list(AppContext context) {
		return new ListDefinition(context, "Consultas SQL", "QUERYDEF", 4, 40);
	}
}
