package accounting;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import bd4.jdbc.SQLProcess;
import lib.util.XArray;

/**
 * CALL BORRAR_EMPRESA (empresa) en la base de datos principal: borra los ejercicios de la empresa (sus bases de
 * datos, como BORRAR_EJERCICIO) y la empresa.
 */
public class CompanyDelete extends SQLProcess {

	@Override
	public void setParams(XArray params) throws SQLException {
		Integer company = (Integer) params.get(0);
		List<Integer> years = new ArrayList<>();
		try (PreparedStatement st = prepareStatement("SELECT ANYO FROM BDDATOS WHERE EMPRESA=?")) {
			st.setObject(1, company);
			ResultSet rs = st.executeQuery();
			while (rs.next())
				years.add(rs.getInt(1));
		}
		for (Integer year : years)
			FiscalYearDelete.deleteYear(this, company, year);
		try (PreparedStatement st = prepareStatement("DELETE FROM EMPRESAS WHERE CODIGO=?")) {
			st.setObject(1, company);
			if (st.executeUpdate() == 0)
				throw new SQLException("No existe la empresa " + company + ".");
			commitLocal();
		}
	}
}
