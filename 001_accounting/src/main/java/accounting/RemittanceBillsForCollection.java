package accounting;

import bd4.jdbc.SQLQueryTask;
import bd4.jdbc.SQLRow;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Efectos de una remesa que se cobran (CALL REMESAS_EF_ALCOBRO (remesa, fecha, cobros)): pasan de remesados a
 * pagados en la fecha y dejan el riesgo del banco y el pendiente del cliente. En las remesas al descuento
 * contabilizadas con cuentas de efectos descontados, un asiento cancela la deuda por el efecto (RCUDEFDES del banco)
 * contra el efecto descontado (RCUEFDES del cliente), con el concepto de efecto pagado (PARCYP.RCONEFPAG).
 */
public class RemittanceBillsForCollection extends SQLQueryTask {

	/**
	 * Statements and helpers are created on first use and reused for every bill of the batch.
	 * close() releases them.
	 */
	private PreparedStatement billQuery, situationUpdate, riskUpdate;
	private BalanceUpdater balance;
	private JournalEntry entries;
	private JournalLine lines;
	private AccountMapper mapper;
	private Integer entry;
	private int line;
	/** Conceptos de efecto pagado y de efecto impagado de la configuración. */
	Integer paidConcept, unpaidConcept;

	@Override
	public void executeBatch(XArray args) throws SQLException {
		// Arguments are remittance, date and an array of bill codes. A failing bill ends the loop,
		// and the bills before it have already been updated.
		for (Object bill : (XArray) args.get(2))
			collect((Integer) args.get(0), (Integer) bill, (XDate) args.get(1));
	}

	@Override
	public SQLRow nextRow() throws SQLException {
		return null;
	}

	/** El efecto remesado, con los datos de su remesa, su cliente y su banco; error si no está remesado. */
	ResultSet loadBill(Integer remittance, Integer bill) throws SQLException {
		// The first call also reads the paid and unpaid concepts. If PARCYP has no row with CODIGO
		// 1, they stay null.
		if (billQuery == null) {
			billQuery = prepareStatement("SELECT EXCLUSIVE C.CODIGO,C.SITUACION,C.CLIENTE,C.IMPORTE,C.DOCUMENTO,N.CUENTA,R.TIPO,R.CONTABLE,R.BANCO,"
					+ "R.RCUEFIMP,R.RCUEFDES,R.RCUDEFDES,B.CUENTA FROM COBROSREM,COBROS C,CONTACTOS N,REMESAS R,CONTACTOS B WHERE COBRO=C.CODIGO"
					+ " AND N.TIPO='C' AND C.CLIENTE=N.CODIGO AND REMESA=R.CODIGO AND B.TIPO='B' AND R.BANCO=B.CODIGO AND REMESA=? AND COBRO=?");
			try (PreparedStatement st = prepareStatement("SELECT RCONEFPAG,RCONEFIMP FROM PARCYP WHERE CODIGO=1")) {
				ResultSet rs = st.executeQuery();
				if (rs.next()) {
					paidConcept = (Integer) rs.getObject(1);
					unpaidConcept = (Integer) rs.getObject(2);
				}
			}
		}
		billQuery.setObject(1, remittance);
		billQuery.setObject(2, bill);
		ResultSet rs = billQuery.executeQuery();
		// Situation '1' is remitted. A bill missing from the remittance, or already in another
		// situation, is rejected.
		if (!rs.next() || !"1".equals(rs.getString("C.SITUACION")))
			throw new SQLException("El cobro " + bill + " no está remesado en la remesa " + remittance + ".");
		return rs;
	}

	/** Cobra el efecto en la fecha. */
	public void collect(Integer remittance, Integer bill, XDate date) throws SQLException {
		ResultSet rs = loadBill(remittance, bill);
		// rs comes from billQuery and is still read below. settle and the helpers use other
		// statements, so rs stays usable until the next loadBill.
		settle(rs, "2", date);
		if (balance == null) {
			balance = new BalanceUpdater();
			balance.shareConnection(this);
		}
		// The amount is subtracted from the client's pending balance.
		balance.updateBalance("C", (Integer) rs.getObject("C.CLIENTE"), rs.getBigDecimal("C.IMPORTE").negate());
		// Only discounted remittances that use discounted-bill accounts get a journal entry.
		if (isDiscounted(rs)) {
			startEntry(date);
			// paidConcept is null if the configuration row was missing.
			cancelDiscount(rs, date, paidConcept);
		}
	}

	/** Pone la situación del efecto y le quita su importe al riesgo del banco. */
	void settle(ResultSet rs, String situation, XDate paid) throws SQLException {
		if (situationUpdate == null) {
			situationUpdate = prepareStatement("UPDATE COBROS SET SITUACION=?,FECHAPAG=? WHERE CODIGO=?");
			riskUpdate = prepareStatement("UPDATE BANCOS SET RACTUAL=RACTUAL-? WHERE CODIGO=?");
		}
		situationUpdate.setObject(1, situation);
		situationUpdate.setObject(2, paid);
		situationUpdate.setObject(3, rs.getObject("C.CODIGO"));
		situationUpdate.executeUpdate();
		riskUpdate.setObject(1, rs.getBigDecimal("C.IMPORTE"));
		riskUpdate.setObject(2, rs.getObject("R.BANCO"));
		riskUpdate.executeUpdate();
	}

	/** Remesa al descuento contabilizada con cuentas de efectos descontados. */
	static boolean isDiscounted(ResultSet rs) throws SQLException {
		// A null RCUEFDES means the remittance is not posted to discounted-bill accounts.
		return "D".equals(rs.getString("R.TIPO")) && rs.getBoolean("R.CONTABLE") && rs.getString("R.RCUEFDES") != null;
	}

	/** Apuntes que cancelan la deuda por el efecto descontado contra el efecto. */
	void cancelDiscount(ResultSet rs, XDate date, Integer concept) throws SQLException {
		String debt = map(rs.getString("B.CUENTA"), rs.getString("R.RCUDEFDES"));
		String bill = map(rs.getString("N.CUENTA"), rs.getString("R.RCUEFDES"));
		BigDecimal amount = rs.getBigDecimal("C.IMPORTE");
		// Debit to the debt account, then credit to the bill account, each using the other as
		// counterpart and the same amount, so the entry balances.
		addLine(date, debt, concept, rs.getString("C.DOCUMENTO"), bill, true, amount);
		addLine(date, bill, concept, rs.getString("C.DOCUMENTO"), debt, false, amount);
	}

	/** La cuenta equivalente en el subgrupo, o la misma sin subgrupo. */
	String map(String account, String subgroup) throws SQLException {
		// Without a subgroup the account is returned unchanged and no mapper is created.
		if (subgroup == null)
			return account;
		if (mapper == null) {
			mapper = new AccountMapper();
			mapper.shareConnection(this);
		}
		return mapper.map(account, subgroup);
	}

	/** Empieza un asiento en la fecha. */
	void startEntry(XDate date) throws SQLException {
		if (entries == null) {
			entries = new JournalEntry();
			entries.shareConnection(this);
			lines = new JournalLine();
			lines.shareConnection(this);
		}
		entries.loadTable();
		SQLRow row = entries.getRow();
		row.set("FECHA", date);
		row.set("DIARIO", Integer.valueOf(1));
		entries.save();
		// CODIGO is read after save so the lines refer to the entry just stored.
		entry = row.getInteger("CODIGO");
		// Line numbers restart at 1 for each entry. addLine needs startEntry to have run first,
		// because that is where lines is created.
		line = 1;
	}

	/** Añade un apunte al asiento empezado. */
	void addLine(XDate date, String account, Integer concept, String document, String counterpart, boolean debit, BigDecimal amount)
			throws SQLException {
		lines.loadTable();
		SQLRow row = lines.getRow();
		row.set("ASIENTO", entry);
		row.set("LINEA", line++);
		row.set("FECHA", date);
		row.set("CUENTA", account);
		row.set("CONCEP", concept);
		row.set("DOCUM", document);
		row.set("CONTRAP", counterpart);
		row.set("ESDEBE", debit);
		row.set("VALOR", amount);
		lines.saveWithImputation();
	}

	@Override
	public void close() {
		closeQuietly(billQuery);
		closeQuietly(situationUpdate);
		closeQuietly(riskUpdate);
		// Nulling the fields lets lazy creation prepare them again if the object is used after
		// close.
		billQuery = situationUpdate = riskUpdate = null;
		closeQuietly(balance);
		closeQuietly(entries);
		closeQuietly(lines);
		closeQuietly(mapper);
		balance = null;
		entries = null;
		lines = null;
		mapper = null;
	}
}
