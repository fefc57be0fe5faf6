package accounting;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowReader;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.TreeMap;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Balance de sumas y saldos (CALL INF_BALANCE_SUMAS_Y_SALDOS (desde, hasta, nivel)): una fila por cuenta del nivel
 * con apuntes entre las fechas, con las sumas del debe y del haber y su saldo deudor o acreedor. Una cuenta suma los
 * apuntes de las cuentas que empiezan por su código; como las sumas por periodo de CUENTAS (EntryAccumulator), no
 * cuentan los apuntes de regularización y cierre (conceptos 2 y 3). Sus sumas las usan también el balance de
 * comprobación por niveles, la memoria y el modelo 200.
 */
public class SumsAndBalancesReport extends SQLRowReader {

	/** Importe cero con los dos decimales de los importes. */
	static final BigDecimal ZERO = new BigDecimal("0.00");

	/** Sumas de una cuenta. */
	static final class Sum {
		final String name;
		BigDecimal debit = ZERO, credit = ZERO;

		Sum(String name) {
			this.name = name;
		}

		/**
		 * Positive means a debit balance, negative a credit balance.
		 */
		BigDecimal balance() {
			return debit.subtract(credit);
		}
	}

	protected final ArrayDeque<SQLRow> rows = new ArrayDeque<>();

	public SumsAndBalancesReport() {
		defineRowType("CODIGO CHAR,NOMBRE CHAR,DEBE DECIMAL,HABER DECIMAL,SALDOD DECIMAL,SALDOH DECIMAL");
	}

	@Override
	public void setParams(XArray args) throws SQLException {
		rows.clear();
		for (Map.Entry<String, Sum> account : sums(args.getDate(0), args.getDate(1), args.getInt(2)).entrySet()) {
			Sum sum = account.getValue();
			BigDecimal balance = sum.balance();
			// At most one of SALDOD and SALDOH is nonzero. Example: debit 500 and credit 800 give
			// SALDOD 0.00 and SALDOH 300.
			add(account.getKey(), sum.name, sum.debit, sum.credit, balance.max(ZERO), balance.negate().max(ZERO));
		}
	}

	/** Añade una fila con los valores de sus columnas en orden. */
	protected void add(Object... values) {
		SQLRow row = newRow();
		for (int i = 0; i < values.length; i++)
			row.set(i + 1, values[i]);
		rows.add(row);
	}

	@Override
	public SQLRow nextRow() {
		return rows.poll();
	}

	/** Sumas de las cuentas del nivel que tienen apuntes entre las fechas, por código. */
	TreeMap<String, Sum> sums(XDate from, XDate to, int level) throws SQLException {
		// used keeps only accounts with at least one counted line, in code order.
		TreeMap<String, Sum> accounts = new TreeMap<>(), used = new TreeMap<>();
		try (PreparedStatement st = prepareStatement("SELECT CODIGO,NOMBRE FROM CUENTAS ORDER BY NIVEL,CODIGO INDEX NIVEL=?")) {
			st.setInt(1, level);
			ResultSet rs = st.executeQuery();
			while (rs.next())
				accounts.put(rs.getString(1), new Sum(rs.getString(2)));
		}
		try (PreparedStatement st = lines(from, to)) {
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				// floorKey gives the greatest level code not above the account. If the account
				// starts with that code, it is the account's parent at this level. Example with
				// codes 430 and 431: 43000012 maps to 430, while 44001 gets 431, is not a prefix
				// match, and is skipped.
				String account = rs.getString(1), code = accounts.floorKey(account);
				if (code == null || !account.startsWith(code) || excluded(rs.getInt(4)))
					continue;
				Sum sum = accounts.get(code);
				if (rs.getBoolean(2))
					sum.debit = sum.debit.add(rs.getBigDecimal(3));
				else
					sum.credit = sum.credit.add(rs.getBigDecimal(3));
				used.put(code, sum);
			}
		}
		return used;
	}

	/** Saldo deudor de cada cuenta con apuntes entre las fechas. */
	TreeMap<String, BigDecimal> balances(XDate from, XDate to) throws SQLException {
		TreeMap<String, BigDecimal> balances = new TreeMap<>();
		try (PreparedStatement st = lines(from, to)) {
			ResultSet rs = st.executeQuery();
			while (rs.next())
				if (!excluded(rs.getInt(4)))
					balances.merge(rs.getString(1), rs.getBoolean(2) ? rs.getBigDecimal(3) : rs.getBigDecimal(3).negate(), BigDecimal::add);
		}
		return balances;
	}

	/** Suma de los saldos de las cuentas que empiezan por los códigos de la lista; los que llevan '-' delante restan. */
	static BigDecimal total(TreeMap<String, BigDecimal> balances, String accounts) {
		BigDecimal total = ZERO;
		for (String code : accounts.split(",")) {
			boolean minus = code.startsWith("-");
			String prefix = minus ? code.substring(1) : code;
			for (BigDecimal value : balances.subMap(prefix, prefix + '\uffff').values())
				total = minus ? total.subtract(value) : total.add(value);
		}
		return total;
	}

	/** Los apuntes entre las fechas: CUENTA, ESDEBE, VALOR y CONCEP. */
	PreparedStatement lines(XDate from, XDate to) throws SQLException {
		// Both dates are inclusive.
		PreparedStatement st = prepareStatement("SELECT CUENTA,ESDEBE,VALOR,CONCEP FROM APUNTES WHERE FECHA>=? AND FECHA<=?");
		st.setObject(1, from);
		st.setObject(2, to);
		return st;
	}

	/** Regularización y cierre. */
	static boolean excluded(int concept) {
		return concept == 2 || concept == 3;
	}
}
