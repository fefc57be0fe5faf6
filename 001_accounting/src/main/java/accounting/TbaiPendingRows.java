/*
 * Walks the invoices that still lack a TBAI record, or were cancelled without a TBAI cancellation,
 * and hands each to InvoiceDatabase. The rows come from either a full query or a caller's list of
 * invoice keys, each rechecked with a positioned query. executeBatch resets state, opens the
 * source and inserts one TBAIENV row whose result is passed with every invoice. nextRow then
 * processes invoices until more than a second passes or none are left. close releases the query,
 * insert and sender.
 */
package accounting;

import bd4.jdbc.SQLQuery;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import bd4.jdbc.TypedDbSession;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;
import java.util.TimeZone;

import lib.util.XArray;
import lib.util.XDate;
import lib.util.XTime;

/**
 * Iterates over the invoices that still lack a TBAI record or a TBAI
 * cancellation and processes each of them.
 */
public class TbaiPendingRows extends TypedDbSession
{
	private TimeZone timeZone;
	private Iterator rowIterator;
	private SQLQuery query;
	private PreparedStatement sendInsert;
	private InvoiceDatabase sender;
	/**
	 * Holds the executeUpdate result of the TBAIENV insert; every invoice processed in this batch
	 * receives the same value.
	 */
	private Integer sendCode;
	private boolean missingTbai;
	private boolean cancelled;
	private final SQLRow row = newRowFor(ROW_TYPE);
	private static final SQLRowType ROW_TYPE = new SQLRowType();
	/**
	 * Runs at class initialisation, before any instance exists, so row is created with all three
	 * key columns.
	 */
	static
	{
		ROW_TYPE.add("ANYO", Types.INTEGER);
		ROW_TYPE.add("SERIE", Types.CHAR);
		ROW_TYPE.add("NUMERO", Types.INTEGER);
	}

	@Override
	public void executeBatch(XArray args) throws SQLException
	{
		// Expected arguments, in order: a time zone ID, a series or null for all series, and a
		// list of selected keys or null to query the database.
		int index = 0;
		timeZone = TimeZone.getTimeZone((String)args.get(index++));
		String series = (String)args.get(index++);
		XArray selectedRows = (XArray)args.get(index++);
		assert index == args.size();
		// Must come first: openQuery asserts that no iterator or query is left from an earlier
		// batch.
		close();
		openQuery(series, selectedRows);
		createSend();
	}

	/**
	 * If rows is specified, the database is not queried.
	 */
	private void openQuery(String series, XArray rows) throws SQLException
	{
		assert rowIterator == null && query == null;
		if (rows != null)
		{
			rowIterator = rows.iterator();
			return;
		}
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT EXCLUSIVE ANYO,SERIE,NUMERO,T.TBAI,N.ANYO,X.ANYO ");
		sql.append("FROM IVAREP,TBAIFAC T,IVANUL N,TBAINUL X ");
		sql.append("WHERE ANYO*=T.ANYO AND SERIE*=T.SERIE ");
		sql.append("AND NUMERO*=T.NUMERO ");
		sql.append("AND ANYO*=N.ANYO AND SERIE*=N.SERIE ");
		sql.append("AND NUMERO*=N.NUMERO ");
		sql.append("AND ANYO*=X.ANYO AND SERIE*=X.SERIE ");
		sql.append("AND NUMERO*=X.NUMERO ");
		// Keeps invoices with no TBAI, or with a cancellation row but no TBAI cancellation row.
		sql.append("AND (T.TBAI=NULL OR N.ANYO<>NULL AND X.ANYO=NULL) ");
		if (series != null) sql.append("AND SERIE=? ");
		sql.append("ORDER BY TRIBPDTENV,ANYO,SERIE,NUMERO ");
		sql.append("INDEX TRIBPDTENV=TRUE");
		query = newQuery(sql.toString());
		if (series != null) query.set(1, series);
		query.setFetchSize(1);
		query.run();
	}

	private void createSend() throws SQLException
	{
		if (sendInsert == null)
		{
			// Prepared once and reused until close, which nulls it so the next batch prepares it
			// again.
			sendInsert = prepareInsert("TBAIENV", "FECHA", "HORA",
				"INDEX", "CODIGO");
		}
		// Date and time come from the same instant, so they cannot straddle midnight.
		long time = System.currentTimeMillis();
		sendInsert.setObject(1, new XDate(time, timeZone));
		sendInsert.setObject(2, new XTime(time, timeZone));
		sendCode = sendInsert.executeUpdate();
	}

	/**
	 * Returns true if a new row is ready to be used.
	 */
	private boolean queryRow(XArray selectedRow) throws SQLException
	{
		int index = 0;
		Integer anyo = (Integer)selectedRow.get(index++);
		String serie = (String)selectedRow.get(index++);
		Integer numero = (Integer)selectedRow.get(index++);
		// Each selected entry must hold exactly year, series and number, in that order.
		assert index == selectedRow.size();

		if (query == null)
		{
			query = newQuery(
				"SELECT EXCLUSIVE ANYO,SERIE,NUMERO,T.TBAI,N.ANYO,X.ANYO "
				+ "FROM IVAREP,TBAIFAC T,IVANUL N,TBAINUL X "
				+ "WHERE ANYO*=T.ANYO AND SERIE*=T.SERIE "
				+ "AND NUMERO*=T.NUMERO "
				+ "AND ANYO*=N.ANYO AND SERIE*=N.SERIE "
				+ "AND NUMERO*=N.NUMERO "
				+ "AND ANYO*=X.ANYO AND SERIE*=X.SERIE "
				+ "AND NUMERO*=X.NUMERO "
				+ "AND (T.TBAI=NULL OR N.ANYO<>NULL AND X.ANYO=NULL) "
				+ "ORDER BY TRIBPDTENV,ANYO,SERIE,NUMERO "
				+ "INDEX TRIBPDTENV=TRUE,"
				+ "ANYO=?,SERIE=?,NUMERO=?");
		}
		// The previous selected key must have been fully read before the query is rerun.
		assert !query.hasNext();
		index = 1;
		query.set(index++, anyo);
		query.set(index++, serie);
		query.set(index++, numero);
		query.run();
		return query.hasNext();
	}

	private boolean advanceRow() throws SQLException
	{
		// Selected keys that no longer meet the pending condition return no row and are skipped.
		while (rowIterator != null && rowIterator.hasNext())
		{
			if (queryRow((XArray)rowIterator.next())) break;
		}
		if (query == null || !query.hasNext()) return false;
		row.set("ANYO", query);
		row.set("SERIE", query);
		row.set("NUMERO", query);
		// Example: an invoice with a TBAI value, present in IVANUL but absent from TBAINUL, gives
		// missingTbai false and cancelled true.
		missingTbai = (query.get("T.TBAI") == null);
		cancelled = (query.get("N.ANYO") != null
			&& query.get("X.ANYO") == null);
		// Advances only after the key and flags have been read from the current position.
		query.next();
		return true;
	}

	private void processRow() throws SQLException
	{
		if (sender == null)
		{
			sender = new InvoiceDatabase();
			sender.shareConnection(this);
		}
		Integer anyo = row.getInteger("ANYO");
		String serie = row.getString("SERIE");
		Integer numero = row.getInteger("NUMERO");
		sender.processInvoice(sendCode, missingTbai, cancelled, anyo, serie,
			numero);
	}

	@Override
	public SQLRow nextRow() throws SQLException
	{
		// returns the current row once more than a second has passed
		long start = System.currentTimeMillis();
		// The returned row has already been processed; the caller only sees progress.
		while (advanceRow())
		{
			processRow();
			if (System.currentTimeMillis() - start > 1000L)
			{
				return row;
			}
		}
		// Null means every pending invoice has been processed.
		return null;
	}

	@Override
	public void close()
	{
		rowIterator = null;
		closeQuietly(sendInsert);
		sendInsert = null;
		closeQuietly(query);
		query = null;
		closeQuietly(sender);
		sender = null;
	}
}
