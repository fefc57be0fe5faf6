package accounting;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Baja de una ficha de amortización (CALL AMORTIZ_DELETE): si alguna de sus líneas tiene asiento, antes hay que
 * deshacer la amortización; sus datos y sus líneas se borran con ella.
 */
public class DepreciationDelete extends DepreciationInsert {

	@Override
	public void delete() throws SQLException {
		try (PreparedStatement st = prepareStatement("SELECT ASIENTO FROM AMORLIN WHERE TIPO=? AND CODIGO=? AND ASIENTO<>NULL")) {
			st.setObject(1, originalRow().get("TIPO"));
			st.setObject(2, originalRow().get("CODIGO"));
			if (st.executeQuery().next())
				throw new SQLException("La ficha " + originalRow().get("TIPO") + "/" + originalRow().get("CODIGO")
					+ " tiene asientos de amortización: primero hay que deshacer la amortización.");
		}
		super.delete();
	}
}
