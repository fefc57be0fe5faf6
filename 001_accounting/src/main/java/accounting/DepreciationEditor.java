package accounting;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Modificación de una ficha de amortización (CALL AMORTIZ_MODIFICAR): las comprobaciones del alta; el tipo y el
 * código no cambian y, si la ficha ya tiene líneas de amortización, su amortización acumulada y la fecha hasta la que
 * está amortizada son las que han dejado las líneas.
 */
public class DepreciationEditor extends DepreciationInsert {

	@Override
	public void update() throws SQLException {
		Row row = currentRow(), old = originalRow();
		if (!valuesEqual(row.get("TIPO"), old.get("TIPO")) || !valuesEqual(row.get("CODIGO"), old.get("CODIGO")))
			throw new SQLException("No se puede cambiar el tipo ni el código de una ficha de amortización.");
		try (PreparedStatement st = prepareStatement("SELECT FECHA FROM AMORLIN WHERE TIPO=? AND CODIGO=?")) {
			st.setObject(1, old.get("TIPO"));
			st.setObject(2, old.get("CODIGO"));
			if (st.executeQuery().next()) {
				row.set("ACUMULADA", old.get("ACUMULADA"));
				row.set("FECHAFIN", old.get("FECHAFIN"));
			}
		}
		check();
		super.update();
	}
}
