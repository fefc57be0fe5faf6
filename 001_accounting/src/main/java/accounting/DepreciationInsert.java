package accounting;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import lib.util.XDate;

/**
 * Alta de una ficha de amortización (CALL AMORTIZ_INSERT, con los argumentos de los formularios FRM_*): el código se
 * numera dentro del tipo si va vacío; las cuentas de amortización acumulada y de dotación, si se dan, deben existir;
 * la baja no puede ser anterior a la adquisición ni a la fecha hasta la que está amortizada.
 */
public class DepreciationInsert extends BaseRegister {

	@Override
	public void loadTable() throws SQLException {
		defineTable("AMORTIZ", "TIPO,CODIGO", true);
	}

	@Override
	public void save() throws SQLException {
		check();
		super.save();
	}

	void check() throws SQLException {
		Row row = currentRow();
		XDate retired = row.getDate("FECHABAJ");
		for (String column : new String[] {"FECHAADQ", "FECHAFIN"})
			if (retired != null && row.getDate(column) != null && retired.compareTo(row.getDate(column)) < 0)
				throw new SQLException("La fecha de baja no puede ser anterior a la " + (column.equals("FECHAADQ") ? "de adquisición."
					: "fecha hasta la que está amortizada la ficha (" + row.getDate(column).getDMY() + ")."));
		try (PreparedStatement st = prepareStatement("SELECT CODIGO FROM CUENTAS WHERE CODIGO=?")) {
			for (String column : new String[] {"CUAMACU", "CUDOTAC"})
				if (row.getString(column) != null) {
					st.setObject(1, row.getString(column));
					if (!st.executeQuery().next())
						throw new SQLException("No existe la cuenta: " + row.getString(column));
				}
		}
	}
}
