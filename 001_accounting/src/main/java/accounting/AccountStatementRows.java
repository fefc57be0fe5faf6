package accounting;

import bd4.jdbc.SQLRow;
import bd4.jdbc.TypedDbSession;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Map;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Extracto de cuentas (CALL INF_EXTRACTO_CUENTAS (cuenta inicial, cuenta final, fecha inicial, fecha final)): por
 * cada cuenta de movimiento entre las dos con apuntes hasta la fecha final, una fila con la CUENTA, su NOMBRE y el
 * SALDO anterior a la fecha inicial; una por apunte entre las fechas (FECHA, ASIENTO, LINEA, CONCEPTO: el nombre del
 * concepto, DOCUM, CONTRAP, OBSERV, DEBE o HABER y el SALDO tras él) y la de los totales (CONCEPTO "Total cuenta",
 * las sumas del DEBE y del HABER entre las fechas y el SALDO final).
 */
public class AccountStatementRows extends TypedDbSession {

	static final String COLUMNS = "CUENTA CHAR,NOMBRE CHAR,FECHA DATE,ASIENTO INTEGER,LINEA INTEGER,CONCEPTO CHAR,DOCUM CHAR,CONTRAP CHAR,"
		+ "OBSERV CHAR,DEBE DECIMAL,HABER DECIMAL,SALDO DECIMAL";

	private final ArrayDeque<SQLRow> rows = new ArrayDeque<>();
	private String account, name;
	private BigDecimal balance, debit, credit;
	private boolean opened;

	public AccountStatementRows() {
		defineRowType(COLUMNS);
	}

	@Override
	public void executeBatch(XArray args) throws SQLException {
		XDate from = args.getDate(2), to = args.getDate(3);
		Map<Object, String> concepts = JournalRows.names(this, "CONCONT");
		try (PreparedStatement st = prepareStatement("SELECT P.CUENTA,C.NOMBRE,P.FECHA,P.ASIENTO,P.LINEA,P.CONCEP,P.DOCUM,P.CONTRAP,P.OBSERV,P.ESDEBE,"
			+ "P.VALOR FROM APUNTES P,CUENTAS C WHERE P.CUENTA=C.CODIGO AND P.CUENTA>=? AND P.CUENTA<=?"
			+ (to == null ? "" : " AND P.FECHA<=?") + " ORDER BY P.CUENTA,P.FECHA,P.ASIENTO,P.LINEA")) {
			// Without an initial account, "" is used as the lower bound. Without a final account,
			// "9999999999" is used as the upper bound.
			st.setObject(1, args.get(0) == null ? "" : args.get(0));
			st.setObject(2, args.get(1) == null ? "9999999999" : args.get(1));
			if (to != null)
				st.setObject(3, to);
			for (ResultSet rs = st.executeQuery(); rs.next();) {
				// Rows come ordered by account. A new code closes the previous account with
				// finish() and resets the balance, the sums and the opened flag.
				if (!rs.getString(1).trim().equals(account)) {
					finish();
					account = rs.getString(1).trim();
					name = rs.getString(2);
					balance = debit = credit = BigDecimal.ZERO;
					opened = false;
				}
				BigDecimal amount = rs.getBigDecimal(11);
				boolean isDebit = rs.getBoolean(10);
				// The balance takes in every entry up to the end date. Entries before the start
				// date only build the previous balance and are not listed.
				balance = isDebit ? balance.add(amount) : balance.subtract(amount);
				if (from != null && XDate.get(rs.getObject(3)).compareTo(from) < 0)
					continue;
				// This undoes the current entry to get the balance before it. For example, a
				// balance of 100 after a debit of 30 gives a previous balance of 70. The account
				// row is written once per account.
				open(isDebit ? balance.subtract(amount) : balance.add(amount));
				debit = isDebit ? debit.add(amount) : debit;
				credit = isDebit ? credit : credit.add(amount);
				add(null, null, rs.getObject(3), rs.getObject(4), rs.getObject(5), JournalRows.name(concepts, rs.getObject(6)), rs.getObject(7),
					rs.getObject(8), rs.getObject(9), isDebit ? amount : null, isDebit ? null : amount, balance);
			}
			// This closes the last account. With no rows, account is null and nothing is added.
			finish();
		}
	}

	/** La fila de la cuenta con el saldo anterior, si aún no está. */
	private void open(BigDecimal previous) {
		if (!opened)
			add(account, name, null, null, null, null, null, null, null, null, null, previous);
		opened = true;
	}

	/** Los totales de la cuenta en curso. */
	private void finish() {
		if (account == null)
			return;
		// If all entries fall before the start date, the account row is still written, with the
		// whole balance as its previous balance, followed by totals with zero sums.
		open(balance);
		add(null, null, null, null, null, "Total cuenta", null, null, null, debit, credit, balance);
		account = null;
	}

	/**
	 * Values go in the order of COLUMNS, starting at column 1.
	 */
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
