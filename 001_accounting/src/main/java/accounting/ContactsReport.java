/*
 * Builds a printable contact table. createPage picks the columns, runs either a SELECT on
 * CONTACTOS or the given procedure, and copies each result row into a TablePage by column name. A
 * null procedure gives the general listing, with a TIPO column and an optional type filter. A
 * procedure name gives a card report that receives only the code range. Options binds DESDE, HASTA
 * and, in the general listing, TIPO, and createPage reads these values back from the request.
 */
package accounting;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Listado de contactos (de un tipo o de todos) entre dos códigos, con su NIF, teléfono y e-mail y, con addresses, su
 * domicilio. Las fichas de clientes, proveedores... (CustomerCardsReport...) lo son de los de su tipo, con el domicilio,
 * y sus filas las da su procedimiento (CALL INF_FICHAS_..., ContactCardsQuery). Se imprime en TablePage.
 */
public class ContactsReport extends ReportJob {

	final AccountingParams params;
	/**
	 * Stored procedure called with (from, to). When it is null, the query on CONTACTOS is used
	 * instead.
	 */
	private final String procedure;
	/**
	 * Adds the address, postal code and town columns.
	 */
	private final boolean addresses;

	public ContactsReport(AppContext app, AccountingParams params, boolean addresses) {
		// The public constructor builds the general listing, while the card reports pass a
		// procedure name to the package constructor.
		this(app, params, "Listado de contactos", null, addresses);
	}

	ContactsReport(AppContext app, AccountingParams params, String title, String procedure, boolean addresses) {
		super(app, title);
		this.params = params;
		this.procedure = procedure;
		this.addresses = addresses;
		new Options();
	}

	@Override
	public PageSource createPage(Rectangle bounds, Connection conn, Record request) throws SQLException {
		TablePage page = new TablePage(bounds);
		List<String> columns = new ArrayList<>();
		// Only the general listing mixes types, so only it shows the type column.
		if (procedure == null)
			addColumn(page, columns, "TIPO", "T", "X");
		addColumn(page, columns, "CODIGO", "Código", "999999");
		addColumn(page, columns, "NOMBREF", "Nombre", "X".repeat(30));
		addColumn(page, columns, "DNICIF", "NIF", "X".repeat(12));
		if (addresses) {
			addColumn(page, columns, "DOMICILIO", "Domicilio", "X".repeat(25));
			addColumn(page, columns, "CPOSTAL", "C.P.", "99999");
			addColumn(page, columns, "POBLACION", "Población", "X".repeat(16));
		}
		addColumn(page, columns, "TELEFONO1", "Teléfono", "X".repeat(12));
		addColumn(page, columns, "EMAIL", "E-mail", "X".repeat(22));
		Object type = procedure == null ? request.get("TIPO") : null;
		String sql = procedure != null ? "CALL " + procedure + " (?,?)" : "SELECT TIPO," + ContactCardsQuery.COLUMNS
			+ " FROM CONTACTOS WHERE CODIGO>=? AND CODIGO<=?" + (type == null ? "" : " AND TIPO=?") + " ORDER BY TIPO,CODIGO";
		try (PreparedStatement st = conn.prepareStatement(sql)) {
			// Blank bounds become 0 and Integer.MAX_VALUE, so leaving both empty lists every code.
			st.setObject(1, request.get("DESDE") == null ? 0 : request.get("DESDE"));
			st.setObject(2, request.get("HASTA") == null ? Integer.MAX_VALUE : request.get("HASTA"));
			if (type != null)
				st.setObject(3, type);
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				Object[] row = new Object[columns.size()];
				for (int i = 0; i < row.length; i++)
					row[i] = rs.getObject(columns.get(i));
				page.addRow(row);
			}
		}
		return page;
	}

	/**
	 * Adds the column to the page and its name to the list in the same order, so index i of a row
	 * matches column i.
	 */
	private static void addColumn(TablePage page, List<String> columns, String name, String title, String sample) {
		page.addColumn(name, title, new AccountFormat(sample));
		columns.add(name);
	}

	/** Los códigos desde y hasta y, en el listado de todos los contactos, su tipo. */
	private class Options extends JobFrame {

		Options() {
			super(ContactsReport.this);
			// Both code fields are sized by the code length in the parameters.
			NumberField from = new NumberField(params.getCodeLength()), to = new NumberField(params.getCodeLength());
			FormPanel2 form = new FormPanel2();
			form.setBorder(new SectionBorder());
			if (procedure == null) {
				ComboField type = new ComboField(false);
				type.addItem("Todos", null);
				type.addItem("Clientes", "C");
				type.addItem("Proveedores", "P");
				type.addItem("Acreedores", "A");
				type.addItem("Bancos", "B");
				type.addItem("Representantes", "R");
				getParameters().bind("TIPO", type);
				form.addRow("Tipo:", type);
			}
			getParameters().bind("DESDE", from);
			getParameters().bind("HASTA", to);
			form.addRow("Desde el código:", from, " hasta:", to);
			getContentPane().add(form);
		}
	}
}
