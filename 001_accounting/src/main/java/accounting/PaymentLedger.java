package accounting;

import bd4.jdbc.DbSession;
import bd4.jdbc.SQLRow;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Base de los procedimientos de pagos que cambian su situación ('0' pendiente, '1' emitido en un cheque o pagaré,
 * '2' pagado) y hacen sus asientos con los registros del diario (JournalEntry, JournalLine): llevan el pendiente de
 * cada proveedor o acreedor (PAGOSPDT) y leen los pagos de los cheques y pagarés (PAGOSTAL).
 */
abstract class PaymentLedger extends DbSession {

	/** Columnas de un pago leído (loadPayment). */
	static final int CODE = 0, TYPE = 1, CONTACT = 2, AMOUNT = 3, SITUATION = 4, DOCUMENT = 5, VALUE = 6;

	private JournalEntry entry;
	private JournalLine line;
	private BalanceUpdater balances;
	private int lineNumber;

	/** El pago: código, tipo y código de contacto, importe, situación, documento e importe por el cambio; null si no existe. */
	Object[] loadPayment(Object code) throws SQLException {
		try (PreparedStatement st = prepareStatement("SELECT CODIGO,CONTIP,CONCOD,IMPORTE,SITUACION,DOCUMENTO,CAMBIO FROM PAGOS WHERE CODIGO=?")) {
			st.setObject(1, code);
			ResultSet rs = st.executeQuery();
			if (!rs.next())
				return null;
			BigDecimal amount = rs.getBigDecimal(4);
			// VALUE is IMPORTE times CAMBIO, rounded half up to 2 decimals. For example, 100.00 ×
			// 0.85345 = 85.345, which becomes 85.35.
			return new Object[] { rs.getObject(1), rs.getString(2), rs.getObject(3), amount, rs.getString(5), rs.getString(6),
				amount.multiply(rs.getBigDecimal(7)).setScale(2, RoundingMode.HALF_UP) };
		}
	}

	/** Situación, fecha de pago y banco del pago; el pendiente de su contacto baja (o sube, si vuelve a pendiente). */
	void setPayment(Object[] payment, String situation, XDate paid, Integer bank) throws SQLException {
		try (PreparedStatement st = prepareStatement("UPDATE PAGOS SET SITUACION=?,FECHAPAG=?,BANCO=? WHERE CODIGO=?")) {
			st.setObject(1, situation);
			st.setObject(2, paid);
			st.setObject(3, bank);
			st.setObject(4, payment[CODE]);
			st.executeUpdate();
		}
		// The balance changes only when the payment enters or leaves pending. Going from '1' to
		// '2' leaves it as it is. Leaving pending subtracts the amount, and returning to pending
		// adds it.
		boolean wasPending = "0".equals(payment[SITUATION]);
		if (wasPending != situation.equals("0")) {
			if (balances == null) {
				balances = new BalanceUpdater();
				balances.shareConnection(this);
			}
			BigDecimal amount = (BigDecimal) payment[AMOUNT];
			balances.updateBalance((String) payment[TYPE], (Integer) payment[CONTACT], wasPending ? amount.negate() : amount);
		}
		// The array is updated so that a later call with the same payment compares against the new
		// situation.
		payment[SITUATION] = situation;
	}

	/** Valor de una columna de la fila de configuración (CODIGO=1) de la tabla, o null. */
	Object setting(String table, String column) throws SQLException {
		// Only the row with CODIGO=1 is read.
		try (PreparedStatement st = prepareStatement("SELECT " + column + " FROM " + table + " WHERE CODIGO=1")) {
			ResultSet rs = st.executeQuery();
			return rs.next() ? rs.getObject(1) : null;
		}
	}

	/** Cuenta contable del contacto; sin ella no se puede hacer el asiento. */
	String accountOf(String type, Object code) throws SQLException {
		try (PreparedStatement st = prepareStatement("SELECT CUENTA FROM CONTACTOS WHERE TIPO=? AND CODIGO=?")) {
			st.setObject(1, type);
			st.setObject(2, code);
			ResultSet rs = st.executeQuery();
			String account = rs.next() ? rs.getString(1) : null;
			// A blank account counts as missing.
			if (account == null || account.isBlank())
				throw new SQLException((type.equals("B") ? "El banco " : type.equals("A") ? "El acreedor " : "El proveedor ") + code
					+ " no tiene cuenta contable.");
			return account;
		}
	}

	/** Asiento de los pagos: cada uno al debe de la cuenta de su proveedor o acreedor y el total al haber de la contrapartida. */
	Integer postPayments(XDate date, Integer concept, String counterAccount, List<Object[]> payments) throws SQLException {
		if (counterAccount == null || counterAccount.isBlank())
			throw new SQLException("Falta la cuenta de contrapartida del asiento.");
		// Every account is resolved before newEntry, so a missing account fails before any entry
		// is written.
		List<String> accounts = new ArrayList<>();
		for (Object[] p : payments)
			accounts.add(accountOf((String) p[TYPE], p[CONTACT]));
		Integer id = newEntry(date);
		BigDecimal total = BigDecimal.ZERO;
		// The list must not be empty, because get(0) fails otherwise.
		String account = accounts.get(0), document = (String) payments.get(0)[DOCUMENT];
		for (int i = 0; i < payments.size(); i++) {
			Object[] p = payments.get(i);
			addLine(accounts.get(i), concept, (String) p[DOCUMENT], counterAccount, true, (BigDecimal) p[VALUE]);
			total = total.add((BigDecimal) p[VALUE]);
			// The credit line keeps the contra account and the document only if every payment
			// shares them. For example, two payments to the same supplier with documents F1 and F2
			// keep that supplier's account but get a null document.
			account = valuesEqual(account, accounts.get(i)) ? account : null;
			document = valuesEqual(document, p[DOCUMENT]) ? document : null;
		}
		// The credit total is the sum of the debits, so the entry balances.
		addLine(counterAccount, concept, document, account, false, total);
		return id;
	}

	/** Empieza un asiento de esa fecha y devuelve su código. */
	Integer newEntry(XDate date) throws SQLException {
		openRegisters();
		entry.loadTable();
		entry.getRow().set("FECHA", date);
		entry.save();
		// Line numbers restart at 1 for each entry, so addLine must come after newEntry.
		lineNumber = 1;
		return entry.getRow().getInteger("CODIGO");
	}

	/** Apunte del último asiento empezado. */
	void addLine(String account, Integer concept, String document, String counterAccount, boolean debit, BigDecimal amount)
		throws SQLException {
		SQLRow header = entry.getRow();
		line.loadTable();
		SQLRow row = line.getRow();
		row.set("ASIENTO", header.get("CODIGO"));
		row.set("LINEA", lineNumber++);
		row.set("FECHA", header.get("FECHA"));
		row.set("CUENTA", account);
		row.set("CONCEP", concept);
		row.set("DOCUM", document);
		row.set("CONTRAP", counterAccount);
		row.set("ESDEBE", debit);
		row.set("VALOR", amount);
		line.saveWithImputation();
	}

	/** Borra el asiento con sus apuntes, si lo hay. */
	void deleteEntry(Object id) throws SQLException {
		if (id == null)
			return;
		openRegisters();
		entry.loadTable();
		entry.loadRows(new Object[] { id });
		entry.delete();
	}

	private void openRegisters() {
		// Both registers are created together, so line is non-null exactly when entry is.
		if (entry == null) {
			entry = new JournalEntry();
			entry.shareConnection(this);
			line = new JournalLine();
			line.shareConnection(this);
		}
	}

	/** La fila del cheque o pagaré de la clave (tipo, banco, serie, número) con las columnas pedidas; error si no existe. */
	Object[] loadTalon(XArray key, String columns) throws SQLException {
		try (PreparedStatement st = talonStatement("SELECT " + columns + " FROM TALONARIO", key)) {
			ResultSet rs = st.executeQuery();
			if (!rs.next())
				throw new SQLException("No existe el cheque o pagaré " + key.get(3) + ".");
			Object[] row = new Object[rs.getMetaData().getColumnCount()];
			for (int i = 0; i < row.length; i++)
				row[i] = rs.getObject(i + 1);
			return row;
		}
	}

	/** Sentencia sobre el cheque o pagaré de la clave, que va en sus cuatro últimos parámetros. */
	PreparedStatement talonStatement(String sql, XArray key) throws SQLException {
		PreparedStatement st = prepareStatement(sql + " WHERE TIPO=? AND BANCO=? AND SERIE=? AND NUMERO=?");
		// The key parameters follow the ones already in sql. For example, with one ? in sql the
		// key goes in parameters 2 to 5.
		int first = DbQueries.countParameters(sql);
		for (int i = 0; i < 4; i++)
			st.setObject(first + i + 1, key.get(i));
		return st;
	}

	/** Los pagos del cheque o pagaré (PAGOSTAL). */
	List<Object[]> talonPayments(XArray key) throws SQLException {
		return payments(talonStatement("SELECT PAGO FROM PAGOSTAL", key));
	}

	/** Los pagos cuyos códigos da la consulta (en su primera columna), leídos con loadPayment. */
	List<Object[]> payments(PreparedStatement query) throws SQLException {
		List<Object[]> payments = new ArrayList<>();
		try (PreparedStatement st = query) {
			ResultSet rs = st.executeQuery();
			while (rs.next())
				payments.add(loadPayment(rs.getObject(1)));
		}
		return payments;
	}

	@Override
	public void close() {
		closeQuietly(entry);
		closeQuietly(line);
		closeQuietly(balances);
		entry = null;
		line = null;
		balances = null;
	}
}
