package accounting;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * Listado de una tabla de códigos y nombres (CODIGO, NOMBRE), en orden de código, en el listado sencillo (TablePage):
 * con los anchos de código y nombre dados y varias parejas de columnas por línea, que se llenan de izquierda a derecha.
 */
public class SimpleTableReport extends ReportJob {

	private final String table;
	private final int codeLength, nameLength, pairs;

	public SimpleTableReport(AppContext app, String title, String table, int codeLength, int nameLength, int pairs) {
		super(app, title);
		this.table = table;
		this.codeLength = codeLength;
		this.nameLength = nameLength;
		this.pairs = pairs;
		new JobFrame(this).getContentPane().add(buildDestinationPanel());
	}

	@Override
	public PageSource createPage(Rectangle bounds, Connection conn, Record request) throws SQLException {
		TablePage page = new TablePage(bounds);
		for (int i = 0; i < pairs; i++) {
			page.addColumn("CODIGO" + i, "Código", new AccountFormat(codeLength));
			page.addColumn("NOMBRE" + i, "Nombre", new AccountFormat("N".repeat(nameLength)));
		}
		Object[] row = new Object[2 * pairs];
		int n = 0;
		try (PreparedStatement st = conn.prepareStatement("SELECT CODIGO,NOMBRE FROM " + table + " ORDER BY CODIGO")) {
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				row[n++] = rs.getObject(1);
				row[n++] = rs.getObject(2);
				if (n == row.length) {
					page.addRow(row.clone());
					n = 0;
				}
			}
		}
		if (n > 0) {
			Arrays.fill(row, n, row.length, null);
			page.addRow(row);
		}
		return page;
	}
}
