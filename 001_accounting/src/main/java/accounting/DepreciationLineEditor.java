package accounting;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Modificación de una línea de amortización (CALL AMORLIN_MODIFICAR, con los argumentos de los formularios FRM_*):
 * cambian su factor y su importe, que debe ser mayor que cero; la clave y el asiento se quedan. La diferencia de
 * importe pasa a la amortización acumulada de la ficha y, si la línea tiene asiento, a sus apuntes (JournalLine).
 * Las líneas las crea AMORTIZ_REALIZAR y las borra AMORTIZ_DESHACER.
 */
public class DepreciationLineEditor extends BaseRegister {

	@Override
	public void loadTable() throws SQLException {
		defineTable("AMORLIN", "TIPO,CODIGO,FECHAINI,FECHA");
	}

	@Override
	public void update() throws SQLException {
		Row row = currentRow(), old = originalRow();
		for (String column : new String[] {"TIPO", "CODIGO", "FECHAINI", "FECHA", "ASIENTO"})
			row.set(column, old.get(column));
		BigDecimal amount = row.getBigDecimal("IMPORTE");
		if (amount == null || amount.signum() <= 0)
			throw new SQLException("El importe de la línea de amortización debe ser mayor que cero.");
		super.update();
		try (PreparedStatement st = prepareStatement("UPDATE AMORTIZ SET ACUMULADA=ACUMULADA+? WHERE TIPO=? AND CODIGO=?")) {
			st.setObject(1, amount.subtract(old.getBigDecimal("IMPORTE")));
			st.setObject(2, row.get("TIPO"));
			st.setObject(3, row.get("CODIGO"));
			st.executeUpdate();
		}
		if (row.get("ASIENTO") != null)
			try (JournalLine line = new JournalLine(); PreparedStatement st = prepareStatement("SELECT LINEA FROM APUNTES WHERE ASIENTO=?")) {
				line.shareConnection(this);
				st.setObject(1, row.get("ASIENTO"));
				ResultSet rs = st.executeQuery();
				while (rs.next()) {
					line.loadTable();
					line.loadRows(new Object[] {row.get("ASIENTO"), rs.getObject(1)});
					line.currentRow().set("VALOR", amount);
					line.update();
				}
			}
	}
}
