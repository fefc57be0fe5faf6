package accounting;

import bd4.jdbc.DbSession;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Cierre del ejercicio 2007 (NIC_CERRAR_EJERCICIO): el ejercicio siguiente empieza con el plan de cuentas de 2008.
 * process() traduce las cuentas de movimiento del ejercicio (NicEquivalence) y reúne las de los niveles de 1 a 4
 * dígitos que las acumulan; copyTo() las crea en la base de datos nueva, cuyas cuentas y balances no se copian.
 * La conexión con la base de datos principal no interviene en la traducción.
 */
public class CurrencySync extends DbSession {

	private int levelCount;
	private final TreeMap<String, String> accounts = new TreeMap<>();

	public void prepare(Connection mainConnection, int levelCount) {
		this.levelCount = levelCount;
		accounts.clear();
	}

	public void process() throws SQLException {
		try (PreparedStatement st = prepareStatement("SELECT CODIGO,NOMBRE,NIVEL FROM CUENTAS ORDER BY CODIGO")) {
			ResultSet rs = st.executeQuery();
			TreeMap<String, String> names = new TreeMap<>();
			while (rs.next()) {
				String code = rs.getString(1);
				names.put(code, rs.getString(2));
				if (rs.getInt(3) == levelCount)
					accounts.putIfAbsent(NicEquivalence.translateAccount(code), rs.getString(2));
			}
			for (String code : accounts.keySet().toArray(new String[0]))
				for (int n = 1; n <= 4; n++)
					accounts.putIfAbsent(code.substring(0, n), names.getOrDefault(code.substring(0, n), code.substring(0, n)));
		}
	}

	public void copyTo(Connection to) throws SQLException {
		try (PreparedStatement st = to.prepareStatement("INSERT INTO CUENTAS (CODIGO,NOMBRE,NIVEL,CACUM) VALUES (?,?,?,?)")) {
			for (Map.Entry<String, String> a : accounts.entrySet()) {
				String code = a.getKey();
				st.setObject(1, code);
				st.setObject(2, a.getValue());
				st.setObject(3, code.length() > 4 ? levelCount : code.length());
				st.setObject(4, code.length() > 4 ? code.substring(0, 4) : null);
				st.executeUpdate();
			}
		}
	}
}
