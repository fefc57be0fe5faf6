package accounting;

import bd4.jdbc.SQLQuery;
import bd4.jdbc.SQLRow;
import bd4.jdbc.TypedDbSession;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Map;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Base de las liquidaciones de IVA: recorre los registros de IVA repercutido y soportado (sin los diferidos ni los
 * anulados) con fecha de registro entre dos fechas y entrega cada base (exenta, de IVA o de recargo) a processLine;
 * de las facturas recibidas en criterio de caja, el IVA de los pagos del periodo va al grupo de pickMap.
 * Después buildReport compone las filas del informe con addGroup y appendRow.
 */
public abstract class ReportBase extends TypedDbSession {

	/** Todos los tipos que aparecen, en lugar de las casillas fijas del modelo. */
	protected boolean freeLayout;
	/** El recargo de equivalencia soportado es deducible (PARIVA.REQUIV). */
	protected boolean surchargeDeductible;
	/**
	 * Each row is handed out once by nextRow, which returns null when none are left.
	 */
	private final ArrayDeque<SQLRow> rows = new ArrayDeque<>();

	public abstract void loadParams(XArray params) throws SQLException;

	protected abstract void processLine(boolean issued, String invoiceType, String registerType, String operationType, boolean exempt,
			boolean reverseCharge, boolean notSubjected, boolean specialRegime, boolean specialRegimeAgricultural, boolean cashBasis,
			BigDecimal exchangeRate, BigDecimal bases, BigDecimal vatRate, BigDecimal vatAmounts, boolean surcharge) throws SQLException;

	/** Grupo del IVA deducible de un pago en criterio de caja, por el tipo de registro y de factura de la serie. */
	protected abstract Map pickMap(String registerType, String invoiceType, BigDecimal vatRate);

	protected abstract void buildReport();

	@Override
	public void executeBatch(XArray params) throws SQLException {
		// Only loadParams runs here, so a subclass must call load from it to produce rows.
		loadParams(params);
	}

	@Override
	public SQLRow nextRow() {
		return rows.poll();
	}

	/** Carga los registros de IVA entre las fechas y compone el informe. */
	protected void load(XDate from, XDate to, boolean freeLayout) throws SQLException {
		VatReportReader.checkDateRange(from, to);
		this.freeLayout = freeLayout;
		// Clears rows from a previous run so a repeated call does not append to them.
		close();
		try (PreparedStatement st = prepareStatement("SELECT REQUIV FROM PARIVA WHERE CODIGO=1")) {
			ResultSet rs = st.executeQuery();
			// With no PARIVA row, the surcharge is not deductible.
			surchargeDeductible = rs.next() && rs.getBoolean(1);
		}
		// Order: issued records, received records, cash-basis payments, then buildReport over
		// everything accumulated.
		loadRecords(true, from, to);
		loadRecords(false, from, to);
		loadCashPayments(from, to);
		buildReport();
	}

	private void loadRecords(boolean issued, XDate from, XDate to) throws SQLException {
		StringBuilder sql = new StringBuilder("SELECT CAMBIO,BASEEX,S.TIPOFAC,S.TIPOREG,S.TIPOPER,S.EXENTO,S.ISP,");
		// Issued records add NSRLOC, IVA369 and the annulment year. Received records add AGYP and
		// RECC.
		sql.append(issued ? "S.NSRLOC,S.IVA369,N.ANYO" : "S.AGYP,RECC");
		for (int i = 1; i <= 5; i++)
			sql.append(",IVABIM" + i + ",IVAPOR" + i + ",IVAIMP" + i + ",RECBIM" + i + ",RECPOR" + i + ",RECIMP" + i);
		// The outer join to IVANUL gives N.ANYO only for annulled invoices, which are skipped
		// below.
		sql.append(issued ? " FROM IVAREP,IVASREP S,IVANUL N WHERE SERIE=S.CODIGO AND ANYO*=N.ANYO AND SERIE*=N.SERIE AND NUMERO*=N.NUMERO"
				: " FROM IVASOP,IVASSOP S WHERE SERIE=S.CODIGO");
		// Series with invoice type 'D' are excluded.
		sql.append(" AND S.TIPOFAC<>'D' ORDER BY FECHAREG,ANYO,SERIE,NUMERO INDEX FECHAREG>?,FECHAREG<?");
		try (SQLQuery q = newQuery(sql.toString())) {
			q.set(1, from);
			q.set(2, to);
			for (q.run(); q.hasNext(); q.next()) {
				if (issued && q.get("N.ANYO") != null)
					continue;
				boolean exempt = q.getBoolean("S.EXENTO"), isp = q.getBoolean("S.ISP");
				boolean notSubjected = issued && q.getBoolean("S.NSRLOC"), special = issued && q.get("S.IVA369") != null;
				boolean agricultural = !issued && q.getBoolean("S.AGYP"), cash = !issued && q.getBoolean("RECC");
				String invoiceType = q.getString("S.TIPOFAC"), register = q.getString("S.TIPOREG"), operation = q.getString("S.TIPOPER");
				BigDecimal rate = q.getBigDecimal("CAMBIO");
				// The exempt base goes first for every record, with zero rate and amount, even
				// when it is zero.
				processLine(issued, invoiceType, register, operation, exempt, isp, notSubjected, special, agricultural, cash, rate,
						q.getBigDecimal("BASEEX"), Constants.ZERO, Constants.ZERO, false);
				// Five slots each of VAT and surcharge. A slot is passed only when its base or
				// amount is nonzero, and REC slots carry the surcharge flag.
				for (int i = 1; i <= 5; i++)
					for (String p : new String[] { "IVA", "REC" })
						if (q.getBigDecimal(p + "BIM" + i).signum() != 0 || q.getBigDecimal(p + "IMP" + i).signum() != 0)
							processLine(issued, invoiceType, register, operation, exempt, isp, notSubjected, special, agricultural, cash, rate,
									q.getBigDecimal(p + "BIM" + i), q.getBigDecimal(p + "POR" + i), q.getBigDecimal(p + "IMP" + i), p.equals("REC"));
			}
		}
	}

	/** IVA deducible de los pagos del periodo de facturas en criterio de caja, en proporción a sus vencimientos. */
	private void loadCashPayments(XDate from, XDate to) throws SQLException {
		StringBuilder sql = new StringBuilder("SELECT IMPORTE,I.ANYO,I.SERIE,I.NUMERO,I.CAMBIO,S.TIPOFAC,S.TIPOREG");
		for (int i = 1; i <= 5; i++)
			sql.append(",I.IVABIM" + i + ",I.IVAPOR" + i + ",I.IVAIMP" + i);
		sql.append(" FROM PAGOS,PAGOSIVA X,IVASOP I,IVASSOP S WHERE CODIGO=X.PAGO AND X.ANYO=I.ANYO AND X.SERIE=I.SERIE AND X.NUMERO=I.NUMERO"
				+ " AND I.SERIE=S.CODIGO AND I.RECC AND SITUACION='2' ORDER BY FECHAPAG,CODIGO INDEX FECHAPAG>?,FECHAPAG<?");
		try (SQLQuery q = newQuery(sql.toString());
				PreparedStatement dues = prepareStatement("SELECT D.IMPORTE FROM PAGOSIVA,PAGOS D WHERE PAGO=D.CODIGO AND ANYO=? AND SERIE=? AND NUMERO=?")) {
			q.set(1, from);
			q.set(2, to);
			for (q.run(); q.hasNext(); q.next()) {
				BigDecimal total = Constants.ZERO;
				// Parameters 1 to 3 are the invoice's year, series and number.
				for (int i = 1; i <= 3; i++)
					dues.setObject(i, q.get(i == 1 ? "I.ANYO" : i == 2 ? "I.SERIE" : "I.NUMERO"));
				ResultSet rs = dues.executeQuery();
				while (rs.next())
					total = total.add(rs.getBigDecimal(1));
				// Example: base 1000 and VAT 210, payments 600 and 400, exchange rate 1. The
				// payment of 600 gives base 1000*600/1000 = 600.00 and VAT 126.00.
				BigDecimal share = q.getBigDecimal("IMPORTE").multiply(q.getBigDecimal("I.CAMBIO"));
				for (int i = 1; i <= 5; i++) {
					BigDecimal rate = normalizeRate(q.getBigDecimal("I.IVAPOR" + i)), amount = q.getBigDecimal("I.IVAIMP" + i);
					// Slots with no VAT amount are skipped.
					if (amount.signum() != 0)
						accumulate(pickMap(q.getString("S.TIPOREG"), q.getString("S.TIPOFAC"), rate),
								q.getBigDecimal("I.IVABIM" + i).multiply(share).divide(total, 2, RoundingMode.HALF_UP), rate,
								amount.multiply(share).divide(total, 2, RoundingMode.HALF_UP));
				}
			}
		}
	}

	/** El tipo sin ceros finales, para que los tipos iguales den la misma clave. */
	protected static BigDecimal normalizeRate(BigDecimal rate) {
		return normalizeDecimal(rate);
	}

	/** Suma la base y la cuota en la fila del tipo del grupo, que se crea si no está. */
	protected void accumulate(Map group, BigDecimal bases, BigDecimal vatRate, BigDecimal vatAmounts) {
		// Groups are keyed by the normalized rate, so a rate accumulates into a single row.
		SQLRow row = (SQLRow) group.get(vatRate);
		if (row == null) {
			row = newRow();
			row.set("PORCENT", vatRate);
			row.set("BASE", Constants.ZERO);
			row.set("IMPORTE", Constants.ZERO);
			group.put(vatRate, row);
		}
		row.set("BASE", row.getBigDecimal("BASE").add(bases));
		row.set("IMPORTE", row.getBigDecimal("IMPORTE").add(vatAmounts));
	}

	/** Añade las filas del grupo con su título y las suma al total. */
	protected void addGroup(SQLRow total, Map group, String title) {
		// total must already hold nonnull BASE and IMPORTE. Each group row is titled, added to the
		// total and then queued.
		for (Object o : group.values()) {
			SQLRow row = (SQLRow) o;
			row.set("TIPO", title);
			total.set("BASE", total.getBigDecimal("BASE").add(row.getBigDecimal("BASE")));
			total.set("IMPORTE", total.getBigDecimal("IMPORTE").add(row.getBigDecimal("IMPORTE")));
			appendRow(row);
		}
	}

	protected void appendRow(SQLRow row) {
		rows.add(row);
	}

	@Override
	public void close() {
		rows.clear();
	}
}
