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
 * CALL BANCO_CONCILIAR (banco, días): concilia los movimientos del extracto del banco (BANCONCIL) que aún no tienen
 * apunte con los apuntes de la cuenta contable del banco: un ingreso (importe positivo) con un apunte al debe y un cargo
 * con uno al haber, por el mismo importe, sin repasar y con la fecha del asiento a no más de los días indicados de la del
 * movimiento; de varios, el de fecha más próxima. El apunte queda repasado como en el repaso de cuentas (APUNTES_REPASAR,
 * LineReviewer) y el movimiento, con su asiento y línea. Devuelve una fila con el número de movimientos conciliados.
 */
public class BankReconciliation extends SQLQueryTask {

	private SQLRow result;

	public BankReconciliation() {
		defineRowType("CONCILIADOS INTEGER");
	}

	@Override
	public void executeBatch(XArray args) throws SQLException {
		Integer bank = args.getInteger(0);
		// A null day count means 0, so only postings on the same date as the statement line are
		// matched.
		int days = args.get(1) == null ? 0 : args.getInt(1);
		// Throws before touching anything if the bank has no ledger account.
		String account = bankAccount(bank);
		int matched = 0;
		try (PreparedStatement lines = prepareStatement("SELECT CODIGO,FECHA,IMPORTE FROM BANCONCIL WHERE BANCO=? AND ASIENTO=NULL ORDER BY BANCO,CODIGO");
				PreparedStatement postings = prepareStatement("SELECT ASIENTO,LINEA,VALOR,S.FECHA FROM APUNTES,ASIENTOS S"
					+ " WHERE ASIENTO=S.CODIGO AND CUENTA=? AND ESDEBE=? AND VALOR=? AND REPASO=FALSE");
				PreparedStatement link = prepareStatement("UPDATE BANCONCIL SET ASIENTO=?,LINEA=? WHERE BANCO=? AND CODIGO=?");
				LineReviewer reviewer = new LineReviewer()) {
			reviewer.shareConnection(this);
			lines.setObject(1, bank);
			ResultSet rs = lines.executeQuery();
			while (rs.next()) {
				XDate date = XDate.get(rs.getObject("FECHA"));
				BigDecimal amount = rs.getBigDecimal("IMPORTE");
				postings.setObject(1, account);
				// A deposit (positive) matches a debit posting, and a charge matches a credit
				// posting, always by absolute amount. A zero amount looks for credit postings of
				// 0.
				postings.setObject(2, amount.signum() > 0);
				postings.setObject(3, amount.abs());
				ResultSet found = postings.executeQuery();
				Object[] best = null;
				// Starting at days + 1 rejects postings further away than the allowed days. The
				// strict < keeps the first one found when distances tie.
				int bestDistance = days + 1;
				while (found.next()) {
					XDate posted = XDate.get(found.getObject("S.FECHA"));
					// The distance is the absolute number of days, whichever date comes first.
					int distance = posted.compareTo(date) < 0 ? XDate.getElapsedDays(posted, date) : XDate.getElapsedDays(date, posted);
					if (distance < bestDistance) {
						bestDistance = distance;
						best = new Object[] { found.getObject("ASIENTO"), found.getObject("LINEA"), found.getBigDecimal("VALOR") };
					}
				}
				if (best == null)
					continue;
				// The posting is marked as reviewed before the statement line is linked. Because
				// of REPASO=FALSE, a later statement line in the same run cannot take the same
				// posting.
				reviewer.executeBatch(XArray.valueOf(best[0], best[1], account, amount.signum() > 0, best[2], false));
				link.setObject(1, best[0]);
				link.setObject(2, best[1]);
				link.setObject(3, bank);
				link.setObject(4, rs.getObject("CODIGO"));
				link.executeUpdate();
				matched++;
			}
		}
		result = newRow();
		result.set("CONCILIADOS", matched);
		finishBatch();
	}

	private String bankAccount(Integer bank) throws SQLException {
		try (PreparedStatement st = prepareStatement("SELECT CUENTA FROM CONTACTOS WHERE TIPO='B' AND CODIGO=?")) {
			st.setObject(1, bank);
			ResultSet rs = st.executeQuery();
			String account = rs.next() ? rs.getString("CUENTA") : null;
			if (account == null)
				throw new SQLException("El banco " + bank + " no tiene cuenta contable.");
			return account;
		}
	}

	@Override
	public SQLRow nextRow() {
		// The count row is returned once, and later calls give null.
		SQLRow row = result;
		result = null;
		return row;
	}
}
