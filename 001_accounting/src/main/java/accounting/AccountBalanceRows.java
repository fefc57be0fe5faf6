package accounting;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import lib.util.XArray;

/**
 * Saldos de las cuentas (CALL INF_SALDOS_CUENTAS (nivel, cuenta inicial, cuenta final, periodo inicial, periodo
 * final)): las cuentas del nivel (sin él, las de movimiento) entre los dos códigos, con movimiento en los periodos,
 * cada una con sus sumas y su saldo como las da SUMAS_CUENTA.
 */
public class AccountBalanceRows extends AccountSums {

	@Override
	public void executeBatch(XArray args) throws SQLException {
		ArrayList<Object> values = new ArrayList<>();
		StringBuilder sql = new StringBuilder("SELECT CODIGO,NOMBRE," + columns(period(args, 3, 0), period(args, 4, 13)) + " FROM CUENTAS WHERE NIVEL=");
		if (args.get(0) != null)
			sql.append(args.getInt(0));
		else
			sql.append("(SELECT NIVMOV FROM PARCONT WHERE CODIGO=1)");
		if (args.get(1) != null) {
			sql.append(" AND CODIGO>=?");
			values.add(args.get(1));
		}
		if (args.get(2) != null) {
			sql.append(" AND CODIGO<=?");
			values.add(args.get(2));
		}
		try (PreparedStatement st = prepareStatement(sql.append(" ORDER BY CODIGO").toString())) {
			for (int i = 0; i < values.size(); i++)
				st.setObject(i + 1, values.get(i));
			ResultSet rs = st.executeQuery();
			while (rs.next())
				if (rs.getBigDecimal(3).signum() != 0 || rs.getBigDecimal(4).signum() != 0)
					add(rs);
		}
	}
}
