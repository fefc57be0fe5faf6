package accounting;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Importación de inventarios de un fichero CSV separado por ';' (como en AmortizationImport), una línea de inventario
 * por línea del fichero: inventario (código); nombre del inventario; cuenta; descripción; cantidad; precio. El
 * inventario se crea con la primera línea que lo nombra; las líneas se añaden tras las que ya tiene.
 */
public class InventoryImport extends AmortizationImport {

	public InventoryImport(AppContext app, AccountingParams config) {
		super(app, "Importación de inventarios");
	}

	@Override
	String importLine(Connection conn, String[] fields) throws SQLException {
		Integer inventory = integer(fields, 0);
		int line = 1;
		try (PreparedStatement st = conn.prepareStatement("SELECT MAX(LINEA) FROM INVENLIN WHERE CODIGO=?")) {
			st.setObject(1, inventory);
			ResultSet rs = st.executeQuery();
			if (rs.next() && rs.getObject(1) != null)
				line = rs.getInt(1) + 1;
		}
		try (PreparedStatement st = conn.prepareStatement("SELECT CODIGO FROM INVENCAB WHERE CODIGO=?")) {
			st.setObject(1, inventory);
			if (!st.executeQuery().next())
				insert(conn, "INSERT INTO INVENCAB (CODIGO,NOMBRE,CUENTA) VALUES (?,?,?)", inventory, text(fields, 1), text(fields, 2));
		}
		insert(conn, "INSERT INTO INVENLIN (CODIGO,LINEA,NOMBRE,CANTIDAD,PRECIO) VALUES (?,?,?,?,?)", inventory, line, text(fields, 3),
			decimal(fields, 4) == null ? Numbers.ONE : decimal(fields, 4), decimal(fields, 5));
		return "Inventario " + inventory + ", línea " + line + ": " + text(fields, 3);
	}

	private static void insert(Connection conn, String sql, Object... values) throws SQLException {
		try (PreparedStatement st = conn.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++)
				st.setObject(i + 1, values[i]);
			st.executeUpdate();
		}
	}
}
