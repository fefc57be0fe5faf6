package accounting;

import bd4.jdbc.SQLRow;
import bd4.jdbc.TypedDbSession;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayDeque;

import lib.util.XArray;

/**
 * Sumas de una cuenta en unos periodos del ejercicio: CALL SUMAS_CUENTA (cuenta, periodo inicial, periodo final),
 * periodos de 0 (la apertura) a 13 (hasta la fecha máxima); sin ellos, todos. Devuelve la fila CUENTA, NOMBRE, DEBE,
 * HABER, SALDO con las sumas de las columnas DEBEn y HABERn de CUENTAS, que EntryAccumulator lleva en la cuenta y en
 * las superiores.
 */
public class AccountSums extends TypedDbSession {

	private final ArrayDeque<SQLRow> rows = new ArrayDeque<>();

	public AccountSums() {
		defineRowType("CUENTA CHAR,NOMBRE CHAR,DEBE DECIMAL,HABER DECIMAL,SALDO DECIMAL");
	}

	@Override
	public void executeBatch(XArray args) throws SQLException {
		// Clearing the rows means a reused session returns only this call's row.
		rows.clear();
		try (PreparedStatement st = prepareStatement("SELECT CODIGO,NOMBRE," + columns(period(args, 1, 0), period(args, 2, 13)) + " FROM CUENTAS WHERE CODIGO=?")) {
			st.setObject(1, args.getString(0));
			ResultSet rs = st.executeQuery();
			if (!rs.next())
				throw new SQLException("No existe la cuenta: " + args.getString(0));
			add(rs);
		}
	}

	/** El periodo del argumento, o el dado si no lo hay. */
	static int period(XArray args, int index, int otherwise) {
		// A missing or null argument takes the default, so with no periods the whole year, 0 to
		// 13, is summed.
		return args.size() > index && args.get(index) != null ? args.getInt(index) : otherwise;
	}

	/** Las dos sumas, del debe y del haber de los periodos, para una SELECT de CUENTAS. */
	static String columns(int from, int to) {
		StringBuilder debit = new StringBuilder(), credit = new StringBuilder();
		for (int i = from; i <= to; i++) {
			// For example, columns(1, 3) gives "DEBE1+DEBE2+DEBE3,HABER1+HABER2+HABER3", read by
			// add() as columns 3 and 4.
			debit.append(i > from ? "+" : "").append("DEBE").append(i);
			credit.append(i > from ? "+" : "").append("HABER").append(i);
		}
		return debit + "," + credit;
	}

	/** Añade la fila de la cuenta de la fila leída: código, nombre y las dos sumas. */
	void add(ResultSet rs) throws SQLException {
		// Columns 3 and 4 are the debit and credit sums built by columns(), in that order.
		BigDecimal debit = rs.getBigDecimal(3), credit = rs.getBigDecimal(4);
		SQLRow row = newRow();
		row.set("CUENTA", rs.getString(1).trim());
		row.set("NOMBRE", rs.getString(2));
		row.set("DEBE", debit);
		row.set("HABER", credit);
		row.set("SALDO", debit.subtract(credit));
		rows.add(row);
	}

	@Override
	public SQLRow nextRow() {
		return rows.poll();
	}
}
