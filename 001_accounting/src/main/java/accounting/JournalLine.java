/*
 * Stores journal lines in table APUNTES, keyed by ASIENTO and LINEA, and keeps ledger
 * accumulations in step with each change through an EntryAccumulator that shares this register's
 * connection. save and update first validate the amount, then write the row, then add the new
 * amounts to the ledger or subtract the old ones. Deleting a line also closes the gap in the
 * numbering of the later lines in the same entry. After run, the entry's DEBE and HABER are read
 * into the DEBETOT and HABERTOT totals columns.
 */
package accounting;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import lib.util.XArray;

/**
 * Apunte del diario
 */
public class JournalLine extends BaseRegister {

	/**
	 * Statements are prepared on first use and reused; close sets them back to null so they are
	 * prepared again on the next use.
	 */
	private PreparedStatement renumberStatement;
	private PreparedStatement totalsStatement;
	private PreparedStatement accountStatement;
	private EntryAccumulator ledgerWriter;

	@Override
	public void run(XArray args) throws SQLException {
		super.run(args);
		// The first argument must be "INSERT", "UPDATE" or "DELETE"; lookupKey throws
		// AssertionError for any other value.
		loadTotals((String)args.get(0));
	}

	@Override
	protected void defineColumns(SQLRowType type) {
		super.defineColumns(type);
		type.add("DEBETOT", Types.DECIMAL);
		type.add("HABERTOT", Types.DECIMAL);
	}

	@Override
	public void loadTable() throws SQLException {
		defineTable("APUNTES", "ASIENTO,LINEA");
	}

	@Override
	public void save() throws SQLException {

		SQLRow current = currentRow();
		setField("REPASO", false);
		validateAmount();
		super.save();
		updateLedger(current, true);
		// A true flag saves a mirror line: CUENTA A, CONTRAP B as debit becomes CUENTA B, CONTRAP
		// A as credit, with the imputation of B. Each of the two saves is posted to the ledger.
		Boolean duplicate = (Boolean)getFlag();
		if (duplicate != null && duplicate) {
			String account = current.getString("CUENTA");
			String counterpart = current.getString("CONTRAP");
			current.set("CUENTA", counterpart);
			current.set("CONTRAP", account);
			current.set("ESDEBE", ! current.getBoolean("ESDEBE"));
			current.set("IMPUTACION", lookupImputation(counterpart));
			super.save();
			updateLedger(current, true);
		}
	}

	public void saveWithImputation() throws SQLException {
		SQLRow current = currentRow();
		current.set("IMPUTACION", lookupImputation(current.getString("CUENTA")));
		save();
	}

	@Override
	public void update() throws SQLException {
		validateAmount();
		super.update();
		// The original row is subtracted before the current row is added, so the ledger changes by
		// the net difference.
		updateLedger(originalRow(), false);
		updateLedger(currentRow(), true);
	}

	@Override
	public void delete() throws SQLException {
		renumberLines(true);
	}

	public void renumberLines(boolean accounting) throws SQLException {

		SQLRow orig = originalRow();

		Integer origEntry = (Integer)orig.get("ASIENTO");
		Integer origLine = (Integer)orig.get("LINEA");

		super.delete();
		updateLedger(originalRow(), false);

		if (accounting) {

			if (renumberStatement == null)
				renumberStatement = prepareStatement("UPDATE APUNTES SET LINEA=? WHERE ASIENTO=? AND LINEA=?");

			renumberStatement.setObject(2, origEntry);
			for (int l = origLine; true;) {
				renumberStatement.setObject(1, l);
				renumberStatement.setObject(3, l + 1);
				if (renumberStatement.executeUpdate() != 1)
					break;
				l++;
			}
		}
	}

	private void validateAmount() throws SQLException {

		SQLRow current = currentRow();
		boolean isDebit = current.getBoolean("ESDEBE");
		BigDecimal amount = current.getBigDecimal("VALOR");
		String doc = current.getString("DOCUM");
		// A null flag marks a new line. Only new lines have a negative amount turned into its
		// opposite side, so a debit of -50 becomes a credit of 50.
		boolean newLine = (getFlag() == null);

		int signum = amount.signum();
		if (signum == 0) {
			throw new SQLException("No se puede insertar un apunte nulo.");
		} else if (signum < 0 && newLine) {
			current.set("ESDEBE", ! isDebit);
			current.set("VALOR", amount.negate());
		}

		// DOCUM is cut to 20 characters, then trimmed.
		if (doc != null && doc.length() > 20)
			current.set("DOCUM", doc.substring(0, 20).trim());
	}

	private void updateLedger(SQLRow row, boolean add) throws SQLException {
		if (ledgerWriter == null) {
			ledgerWriter = new EntryAccumulator();
			ledgerWriter.shareConnection(this);
		}
		BigDecimal amount = row.getBigDecimal("VALOR");
		if (!add)
			amount = amount.negate();
		// The last argument tells the accumulator whether the row passed is the current row rather
		// than the original one.
		ledgerWriter.accumulate((Integer)row.get("ASIENTO"), row.getDate("FECHA"), row.getString("CUENTA"), (Integer)row.get("CONCEP"), row.getBoolean("ESDEBE"), amount, row.getBoolean("REPASO"),
				row == currentRow());
	}

	private void loadTotals(String op) throws SQLException {
		if (totalsStatement == null)
			totalsStatement = prepareStatement("SELECT DEBE,HABER FROM ASIENTOS WHERE CODIGO=?");
		totalsStatement.setObject(1, lookupKey(op));
		ResultSet rs = totalsStatement.executeQuery();
		rs.next();
		totals().set("DEBETOT", rs, "DEBE");
		totals().set("HABERTOT", rs, "HABER");
	}

	private Object lookupKey(String op) {
		if (op.equals("INSERT") || op.equals("UPDATE")) {
			return currentRow().get("ASIENTO");
		} else if (op.equals("DELETE")) {
			return originalRow().get("ASIENTO");
		}
		throw new AssertionError();
	}

	public String lookupImputation(String account) throws SQLException {
		if (accountStatement == null)
			accountStatement = prepareStatement("SELECT IMPUTACION FROM CUENTAS WHERE CODIGO=?");
		accountStatement.setObject(1, account);
		ResultSet rs = accountStatement.executeQuery();
		// An unknown account code raises SQLException instead of returning null.
		if (!rs.next())
			throw new SQLException("No existe la cuenta: " + account);
		return rs.getString(1);
	}

	@Override
	public void close() {
		super.close();
		closeQuietly(renumberStatement);
		renumberStatement = null;
		closeQuietly(totalsStatement);
		totalsStatement = null;
		closeQuietly(accountStatement);
		accountStatement = null;
		closeQuietly(ledgerWriter);
	}
}
