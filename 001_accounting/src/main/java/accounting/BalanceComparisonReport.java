package accounting;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowReader;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import lib.util.XArray;

/**
 * Comprobación de balances (CALL INF_COMP_BALANCES), la que imprime BalanceCheckReport: los balances de situación y de
 * pérdidas y ganancias van por parejas (1 y 2, 3 y 4) y el 5 solo; por cada pareja o balance que existe, las cuentas
 * de movimiento (las que no tienen subcuentas) que no están asignadas a ningún epígrafe, directamente o por una cuenta
 * de la que son subcuenta. Delante van las filas del balance o de los dos balances (CODIGO, NOMBRE y UTILIZ nulo); en
 * las de las cuentas, UTILIZ dice si tienen apuntes. Los balances sin cuentas sin asignar no salen.
 */
public class BalanceComparisonReport extends SQLRowReader {

	/**
	 * Balances 1 and 2, and balances 3 and 4, are checked as pairs, and 5 is checked alone. An
	 * account assigned in either balance of a pair counts as assigned.
	 */
	private static final int[][] GROUPS = { { 1, 2 }, { 3, 4 }, { 5 } };
	private final ArrayDeque<SQLRow> rows = new ArrayDeque<>();

	public BalanceComparisonReport() {
		defineRowType("CODIGO CHAR,NOMBRE CHAR,UTILIZ CHAR");
	}

	@Override
	public void setParams(XArray args) throws SQLException {
		rows.clear();
		TreeMap<String, String> accounts = new TreeMap<>();
		TreeMap<Integer, String> balances = new TreeMap<>();
		Set<String> used = new HashSet<>();
		try (PreparedStatement st = prepareStatement("SELECT CODIGO,NOMBRE FROM CUENTAS ORDER BY CODIGO")) {
			ResultSet rs = st.executeQuery();
			while (rs.next())
				accounts.put(rs.getString(1), rs.getString(2));
		}
		try (PreparedStatement st = prepareStatement("SELECT CODIGO,NOMBRE FROM BALANCES ORDER BY CODIGO")) {
			ResultSet rs = st.executeQuery();
			while (rs.next())
				balances.put(rs.getInt(1), rs.getString(2));
		}
		try (PreparedStatement st = prepareStatement("SELECT CUENTA FROM APUNTES ORDER BY CUENTA,ASIENTO,LINEA")) {
			ResultSet rs = st.executeQuery();
			while (rs.next())
				used.add(rs.getString(1));
		}
		try (PreparedStatement st = prepareStatement("SELECT CUENTA FROM BALEPICU ORDER BY BALANCE,GRUPO,EPIGRAFE,CUENTA INDEX BALANCE=?")) {
			for (int[] group : GROUPS) {
				Set<String> assigned = new HashSet<>();
				for (int balance : group) {
					st.setInt(1, balance);
					ResultSet rs = st.executeQuery();
					while (rs.next())
						assigned.add(rs.getString(1));
				}
				List<String> missing = new ArrayList<>();
				for (String code : accounts.keySet()) {
					// Codes are sorted, so an account has subaccounts exactly when the next code
					// starts with it. For example, "430" followed by "4300001" is not a posting
					// account.
					String next = accounts.higherKey(code);
					if ((next == null || !next.startsWith(code)) && !isAssigned(code, assigned))
						missing.add(code);
				}
				// A group is listed only when it has unassigned accounts and both its first and
				// last balances exist. For group {5}, both are 5.
				if (missing.isEmpty() || !balances.keySet().containsAll(List.of(group[0], group[group.length - 1])))
					continue;
				for (int balance : group)
					add(Integer.toString(balance), balances.get(balance), null);
				for (String code : missing)
					add(code, accounts.get(code), used.contains(code) ? "*** SI ***" : "");
			}
		}
	}

	/** La cuenta o una de las que la contienen está asignada. */
	private static boolean isAssigned(String code, Set<String> assigned) {
		// Checks every prefix, including the full code. For example, "4300001" counts as assigned
		// if "43" is assigned.
		for (int n = 1; n <= code.length(); n++)
			if (assigned.contains(code.substring(0, n)))
				return true;
		return false;
	}

	private void add(Object... values) {
		SQLRow row = newRow();
		for (int i = 0; i < values.length; i++)
			row.set(i + 1, values[i]);
		rows.add(row);
	}

	@Override
	public SQLRow nextRow() {
		return rows.poll();
	}
}
