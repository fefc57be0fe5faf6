/*
 * Cancels or restores one VAT register entry identified by year, series and number. setConnection
 * reads the tax mode to set sentToAgency and to pick the table checked before a restore. The sales
 * and ticket checks exist only when VENFACTURAS exists. A cancel checks, in order, for a ticket
 * link, then removes the journal entry, deletes the collections through a dispatcher, writes an
 * IVANUL row and updates TRIBPDTENV. A restore refuses if the cancellation is already in the
 * mode's table, then deletes the IVANUL row. Statements and helper sessions are created lazily and
 * reused until close.
 */
package accounting;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import bd4.jdbc.DbSession;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XTime;

/**
 * <p>
 * Anula o recupera registros de la tabla de registro de IVA.
 * </p>
 */
public class VatCancellation extends DbSession {

	/**
	 * This is true in TicketBAI or VeriFactu mode and is the value written to TRIBPDTENV when an
	 * entry is cancelled.
	 */
	private boolean sentToAgency;
	private PreparedStatement cancelLogStmt;
	private PreparedStatement deleteLogStmt;
	private PreparedStatement setSentStmt;
	private PreparedStatement journalIdStmt;
	private PreparedStatement recoveryCheckStmt;
	private PreparedStatement salesCheckStmt;
	private PreparedStatement ticketCheckStmt;
	private JournalEntry journalWriter;
	private IvaSalesDispatcher collectionsDispatcher;

	@Override
	public void setConnection(Connection source) {
		super.setConnection(source);
		//
		Integer taxMode = TaxParams.readTaxConfig(this);
		sentToAgency = TaxParams.isTicketBaiMode(taxMode)
				|| TaxParams.isVeriFactu(taxMode);
		// The result is null when neither mode applies, and checkRecovery then allows every
		// restore.
		recoveryCheckStmt = prepareTypeCheck(taxMode);
		//
		if(tableExists("VENFACTURAS")) {
			ticketCheckStmt = prepareTicketCheck();
			salesCheckStmt = prepareSalesCheck();
		}
	}

	@Override
	public void executeBatch(XArray parms) throws SQLException {
		int i=0;
		// The expected parameters are the cancel flag, year, series and number, exactly four of
		// them.
		boolean isCancel = parms.getBoolean(i++);
		Integer year = parms.getInteger(i++);
		String series = parms.getString(i++);
		Integer number = parms.getInteger(i++);
		assert i==parms.size();
		process(isCancel,year,series,number);
	}

	private void process(boolean cancel, Integer year, String series,
			Integer number) throws SQLException {
		// The sales check runs before either path, so entries that belong to a sales invoice can
		// be neither cancelled nor restored here.
		checkSalesInvoice(year,series,number);
		if(cancel) {
			cancelInvoice(year,series,number);
		} else {
			restoreInvoice(year,series,number);
		}
	}
	
	private PreparedStatement prepareSalesCheck() {
		String sql = "SELECT ANYO FROM VENFACTURAS WHERE ANYO=? AND SERIE=? AND NUMERO=?";
		return prepareStatement(sql);
	}

	private void checkSalesInvoice(Integer year, String series,
			Integer number) throws SQLException {
		if(null==salesCheckStmt) {
			return;
		}
		int col=1;
		salesCheckStmt.setObject(col++,year);
		salesCheckStmt.setObject(col++,series);
		salesCheckStmt.setObject(col++,number);
		ResultSet rs = salesCheckStmt.executeQuery();
		if(rs.next()) {
			String message = "La anulación/recuperación de este registro de IVA se debe hacer desde la factura de ventas.";
			throw new SQLException(message);
		}
	}

	protected void cancelInvoice(Integer year, String series, Integer number) throws SQLException {
		// The ticket check comes before any write. removeJournalEntry then throws for a missing
		// entry before collections or logs are touched. A failure in a later step does not undo
		// the earlier writes of the same call here.
		checkTicketLink(year, series, number);
		removeJournalEntry(year, series, number);
		deleteCollections(year,series,number);
		writeCancelLog(year, series, number);
		updateSentFlag(year,series,number);
	}

	private PreparedStatement prepareTicketCheck() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("SELECT EXCLUSIVE ANYO FROM TICKETS");
		buffer.append(" ORDER BY ANYO,IVASERIE,IVANUMERO");
		buffer.append(" INDEX ANYO=?,IVASERIE=?,IVANUMERO=?");
		return prepareStatement(buffer.toString());
	}

	private void checkTicketLink(Integer year, String series, Integer number) throws SQLException {
		if(null==ticketCheckStmt) {
			return;
		}
		int col=1;
		ticketCheckStmt.setObject(col++,year);
		ticketCheckStmt.setObject(col++,series);
		ticketCheckStmt.setObject(col++,number);
		ResultSet rs = ticketCheckStmt.executeQuery();
		if(rs.next()) {
			String message = "No se puede anular el registro de IVA porque proviene de un ticket.";
			throw new SQLException(message);
		}
	}

	private void writeCancelLog(Integer year, String series, Integer number) throws SQLException {
		// Date and time come from one clock reading so they describe the same instant.
		long now = System.currentTimeMillis();
		XDate today = new XDate(now);
		XTime hour = new XTime(now);
		if(null==cancelLogStmt) {
			// The parameters below are bound in the column order given here.
			cancelLogStmt = prepareInsert("IVANUL","ANYO","SERIE","NUMERO","FECHA","HORA");
		}
		int col=1;
		cancelLogStmt.setObject(col++,year);
		cancelLogStmt.setObject(col++,series);
		cancelLogStmt.setObject(col++,number);
		cancelLogStmt.setObject(col++,today);
		cancelLogStmt.setObject(col++,hour);
		cancelLogStmt.executeUpdate();
	}

	private void removeJournalEntry(Integer year, String series,
			Integer number) throws SQLException {
		if(null==journalIdStmt) {
			journalIdStmt = prepareStatement("SELECT EXCLUSIVE ASIENTO FROM IVAREP WHERE ANYO=? AND SERIE=? AND NUMERO=?");
		}
		int i=1;
		journalIdStmt.setObject(i++,year);
		journalIdStmt.setObject(i++,series);
		journalIdStmt.setObject(i++,number);
		ResultSet rs = journalIdStmt.executeQuery();
		if(!rs.next()) { // registro inexistente
			throw new SQLException("No se ha encontrado el registro.");
		}
		// A null ASIENTO means the entry has no journal entry, and the deletion is skipped.
		Integer journalCode = (Integer)rs.getObject("ASIENTO");
		if(null!=journalCode) {
			if(null==this.journalWriter) {
				// One JournalEntry is created and shares this session's connection. It reloads its
				// table on every call before loading the row by code and deleting it.
				this.journalWriter = new JournalEntry();
				this.journalWriter.shareConnection(this);
			}
			this.journalWriter.loadTable();
			this.journalWriter.loadRows(new Object[]{journalCode});
			this.journalWriter.delete();
		}
	}

	private void deleteCollections(Integer year, String series, Integer number) throws SQLException {
		if(null==collectionsDispatcher) {
			collectionsDispatcher = new IvaSalesDispatcher();
			collectionsDispatcher.shareConnection(this);
		}
		XArray parms = new XArray();
		// The dispatcher receives an action word followed by the same key, in the layout its
		// executeBatch expects.
		parms.add("DELETE");
		parms.add(year);
		parms.add(series);
		parms.add(number);
		collectionsDispatcher.executeBatch(parms);
	}

	private void updateSentFlag(Integer year, String series, Integer number) throws SQLException {
		if(null==setSentStmt) {
			setSentStmt = prepareStatement("UPDATE IVAREP SET TRIBPDTENV=? WHERE ANYO=? AND SERIE=? AND NUMERO=?");
		}
		int col=1;
		setSentStmt.setObject(col++,sentToAgency);
		setSentStmt.setObject(col++,year);
		setSentStmt.setObject(col++,series);
		setSentStmt.setObject(col++,number);
		// If no row is updated, the entry is missing and an exception is thrown.
		if(setSentStmt.executeUpdate()==0) {
			throw new SQLException("No se ha encontrado el registro.");
		}
	}

	protected void restoreInvoice(Integer year, String series, Integer number) throws SQLException {
		// The restore is refused when the mode's table already holds this key. Otherwise the
		// IVANUL row is deleted, and a missing row (an entry that was not cancelled) throws.
		checkRecovery(year,series,number);
		deleteVatLog(year,series,number);
	}

	private void deleteVatLog(Integer year, String series, Integer number) throws SQLException {
		if(null==deleteLogStmt) {
			String sql = "DELETE FROM IVANUL WHERE ANYO=? AND SERIE=? AND NUMERO=?";
			deleteLogStmt = prepareStatement(sql);
		}
		int col=1;
		deleteLogStmt.setObject(col++,year);
		deleteLogStmt.setObject(col++,series);
		deleteLogStmt.setObject(col++,number);
		if(deleteLogStmt.executeUpdate()==0) {
			throw new SQLException("No se ha encontrado el registro.");
		}
	}

	private PreparedStatement prepareTypeCheck(Integer taxMode) {
		// VeriFactu is checked first, so it wins if both modes report true.
		if(TaxParams.isVeriFactu(taxMode)) {
			return prepareCheck("VRFTNUL");
		}
		if(TaxParams.isTicketBaiMode(taxMode)) {
			return prepareCheck("TBAINUL");
		}
		return null;
	}

	private PreparedStatement prepareCheck(String table) {
		// The table name is concatenated, and prepareTypeCheck passes only the two fixed names.
		String sql = "SELECT ANYO FROM " + table + " WHERE ANYO=? AND SERIE=? AND NUMERO=?";
		return prepareStatement(sql);
	}

	private void checkRecovery(Integer year, String series, Integer number) throws SQLException {
		if(null==recoveryCheckStmt) {
			return;
		}
		int col=1;
		recoveryCheckStmt.setObject(col++,year);
		recoveryCheckStmt.setObject(col++,series);
		recoveryCheckStmt.setObject(col++,number);
		ResultSet rs = recoveryCheckStmt.executeQuery();
		if(rs.next()) {
			String message = "No se puede recuperar la factura porque ya se envió su anulación a la Agencia Tributaria.";
			throw new SQLException(message);
		}
	}

	@Override
	public void close() {
		// Nulled statements are re-prepared on next use. The recovery, sales and ticket checks are
		// rebuilt only by setConnection.
		closeQuietly(cancelLogStmt);
		cancelLogStmt = null;
		//
		closeQuietly(deleteLogStmt);
		deleteLogStmt = null;
		//
		closeQuietly(setSentStmt);
		setSentStmt = null;
		//
		closeQuietly(journalIdStmt);
		journalIdStmt = null;
		//
		closeQuietly(recoveryCheckStmt);
		recoveryCheckStmt = null;
		//
		closeQuietly(salesCheckStmt);
		salesCheckStmt = null;
		//
		closeQuietly(ticketCheckStmt);
		ticketCheckStmt = null;
		//
		closeQuietly(journalWriter);
		closeQuietly(collectionsDispatcher);
	}

}
