/*
 * Builds a VAT register book for a date range from one of two book tables, IVAREP (which
 * isSalesBook treats as the sales side) or IVASOP, and hands it out one output row at a time.
 * generate must run first. It resets state, reads the non-deductible flag, counts the entries
 * earlier in the same year to get the first entry number, and opens the date-ordered cursors. For
 * IVASOP it adds DUA invoices and RECC payments to those cursors. Each nextRow call drains a queue
 * that emitRows refills from the earliest pending record, and buildRow or buildPaymentRow first
 * turns that record into a ledger row. In grouped mode, per-rate totals build up and are emitted
 * as summary lines after the last record.
 */
package accounting;

import bd4.jdbc.SQLQuery;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import bd4.jdbc.TypedDbSession;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import lib.util.ObjectQueue;
import lib.util.XArray;
import lib.util.XDate;

import static java.util.Calendar.DATE;
import static java.util.Calendar.DAY_OF_MONTH;
import static java.util.Calendar.JANUARY;
import static java.util.Calendar.MONTH;

/**
 * Generador para el libro de registro de I.V.A.
 */
public class VatBookReader extends TypedDbSession
{
	/**
	 * Statements over January 1 up to the day before fromDate, used only by countRows; they stay
	 * null when the book starts on January 1, and duaStatement and paymentStatement also stay null
	 * for IVAREP.
	 */
	private PreparedStatement baseStatement;
	private PreparedStatement duaStatement;
	private PreparedStatement paymentStatement;
	private PreparedStatement ticketStatement;
	/**
	 * Cursors over the requested range, merged by date in nextSourceRow; each is read at its
	 * current row and advanced by the row builder that consumes it.
	 */
	private SQLQuery invoiceQuery;
	private SQLQuery duaQuery;
	private SQLQuery paymentQuery;
	/**
	 * True only for IVASOP when PARIVA's REQUIV is false; it adds surcharge bases to each entry
	 * total and changes the label of the surcharge summary lines.
	 */
	private boolean nonDeductibleVat;
	private boolean grouped;
	/**
	 * Tri-state cache: null until ticketsEnabledCheck first asks whether a TICKETS table exists.
	 * close does not reset it.
	 */
	private Boolean ticketsEnabled;
	/**
	 * Output rows waiting to be handed out; emitRows refills it only when it is empty, so its last
	 * element always belongs to the record being emitted.
	 */
	private ObjectQueue rowList = new ObjectQueue();
	/**
	 * Next entry number to assign; countRows seeds it and emitRows increments it.
	 */
	private int rowNumber;
	private String bookTable;
	/**
	 * Keyed by rate, so summary lines come out in ascending rate order; each value is a
	 * two-element array of accumulated base and accumulated VAT.
	 */
	private TreeMap ivaTotals      = new TreeMap();
	private TreeMap surchargeTotals = new TreeMap();

	/**
	 * Shape of the rows returned by nextRow: one VAT slot per row, plus RESTO and TOTAL.
	 */
	static private final SQLRowType invoiceRowType = new SQLRowType();

	static
	{
		invoiceRowType.add("RESTO", Types.INTEGER);
		invoiceRowType.add("NUMERO", Types.INTEGER);
		invoiceRowType.add("FECHA", Types.DATE);
		invoiceRowType.add("FECHAOPE", Types.DATE);
		invoiceRowType.add("CONTIP", Types.CHAR);
		invoiceRowType.add("CONCOD", Types.INTEGER);
		invoiceRowType.add("NOMBRE", Types.CHAR);
		invoiceRowType.add("DOCUMENTO", Types.CHAR);
		invoiceRowType.add("TIPONIF", Types.INTEGER);
		invoiceRowType.add("DNICIF", Types.CHAR);
		invoiceRowType.add("ISP", Types.BIT);
		invoiceRowType.add("INMUEBLE", Types.CHAR);
		invoiceRowType.add("REBU", Types.BIT);
		invoiceRowType.add("RECC", Types.CHAR);
		invoiceRowType.add("CODPAIS", Types.CHAR);
		invoiceRowType.add("CPOSTAL", Types.CHAR);
		invoiceRowType.add("CODIGO", Types.CHAR);
		invoiceRowType.add("IDFACTURA", Types.CHAR);
		invoiceRowType.add("TIPOFAC", Types.CHAR);
		invoiceRowType.add("TIPOPER", Types.CHAR);
		invoiceRowType.add("IVABIM", Types.DECIMAL);
		invoiceRowType.add("IVAPOR", Types.DECIMAL);
		invoiceRowType.add("IVAIMP", Types.DECIMAL);
		invoiceRowType.add("RECBIM", Types.DECIMAL);
		invoiceRowType.add("RECPOR", Types.DECIMAL);
		invoiceRowType.add("RECIMP", Types.DECIMAL);
		invoiceRowType.add("TOTAL", Types.DECIMAL);
		invoiceRowType.add("TICKETINI", Types.INTEGER);
		invoiceRowType.add("TICKETFIN", Types.INTEGER);
		invoiceRowType.add("PAGOCLAVE", Types.CHAR);
		invoiceRowType.add("PAGODESC", Types.CHAR);
		invoiceRowType.add("IVANUL", Types.BIT);
	}

	/**
	 * Shape of the intermediate ledger row built for each source record, holding all five VAT
	 * slots at once.
	 */
	static private final SQLRowType ledgerRowType = new SQLRowType();

	static
	{
		ledgerRowType.add("CODIGO", Types.CHAR);
		ledgerRowType.add("IDFACTURA", Types.CHAR);
		ledgerRowType.add("TIPOFAC", Types.CHAR);
		ledgerRowType.add("TIPOPER", Types.CHAR);
		ledgerRowType.add("TIPOREG", Types.CHAR);
		ledgerRowType.add("SERIE", Types.CHAR);
		ledgerRowType.add("NUMERO", Types.INTEGER);
		ledgerRowType.add("CONTIP", Types.CHAR);
		ledgerRowType.add("CONCOD", Types.INTEGER);
		ledgerRowType.add("NOMBRE", Types.CHAR);
		ledgerRowType.add("DOCUMENTO", Types.CHAR);
		ledgerRowType.add("TIPONIF", Types.INTEGER);
		ledgerRowType.add("DNICIF", Types.CHAR);
		ledgerRowType.add("ISP", Types.BIT);
		ledgerRowType.add("INMUEBLE", Types.CHAR);
		ledgerRowType.add("REBU", Types.BIT);
		ledgerRowType.add("RECC", Types.CHAR);
		ledgerRowType.add("CODPAIS", Types.CHAR);
		ledgerRowType.add("CPOSTAL", Types.CHAR);
		ledgerRowType.add("FECHA", Types.DATE);
		ledgerRowType.add("FECHAOPE", Types.DATE);
		ledgerRowType.add("CAMBIO", Types.DECIMAL);
		ledgerRowType.add("BASEEX", Types.DECIMAL);
		ledgerRowType.add("GASTOSF", Types.DECIMAL);
		ledgerRowType.add("TICKETINI", Types.INTEGER);
		ledgerRowType.add("TICKETFIN", Types.INTEGER);
		ledgerRowType.add("PAGO", Types.DECIMAL);
		ledgerRowType.add("PAGOCLAVE", Types.CHAR);
		ledgerRowType.add("PAGODESC", Types.CHAR);

		// Five slots, matching the IVABIM1..IVABIM5 column groups selected by the queries.
		for (int i = 1; i <= 5; i++)
		{
			ledgerRowType.add("IVABIM" + i, Types.DECIMAL);
			ledgerRowType.add("IVAPOR" + i, Types.DECIMAL);
			ledgerRowType.add("IVAIMP" + i, Types.DECIMAL);
			ledgerRowType.add("RECBIM" + i, Types.DECIMAL);
			ledgerRowType.add("RECPOR" + i, Types.DECIMAL);
			ledgerRowType.add("RECIMP" + i, Types.DECIMAL);
		}

		ledgerRowType.add("IVANUL", Types.BIT);
	}

	/**
	 * Crea una nueva instancia de <code>VatBookReader</code>.
	 */
	public VatBookReader()
	{
		// Rows created through newRow in this class take the single-slot output shape.
		setRowType(invoiceRowType);
	}

	/**
	 * Ejecuta el generador del libro registro de I.V.A.
	 * @param a Array de parametros con dos fechas, la opcion de agrupar
	 * las facturas y la tabla en la que se almacenan las facturas.
	 * @throws SQLException Error de SQL.
	 */
	@Override
	public void executeBatch(XArray a) throws SQLException
	{
		// Parameters are positional: start date, end date, book table name, grouped flag; the
		// null-IVA-only filter is always off here.
		Iterator i = a.iterator();
		XDate fromDate = XDate.get(i.next());
		XDate toDate = XDate.get(i.next());
		String bookTable = (String)i.next();
		boolean grouped = ((Boolean)i.next()).booleanValue();
		assert !i.hasNext();
		generate(fromDate, toDate, bookTable, grouped, false);
	}

	/**
	 * Ejecuta el generador del libro registro de I.V.A.
	 * @param fromDate Fecha de inicio del libro.
	 * @param toDate Fecha final del libro.
	 * @param bookTable Nombre de tabla en la que se almacenan las cabeceras
	 * del libro registro de I.V.A.
	 * @param grouped Agrupar facturas.
	 * @param nullIvaOnly Solo incluir las series con IVA369 nulo.
	 * @throws SQLException Error de SQL.
	 */
	public void generate(XDate fromDate, XDate toDate, String bookTable,
		boolean grouped, boolean nullIvaOnly) throws SQLException
	{
		// bookTable must be set before any isSalesBook call in the steps below, and close discards
		// cursors and queued rows from a previous run so the reader can be reused.
		this.bookTable = bookTable;
		this.grouped = grouped;
		close();
		loadNonDeductibleVat();
		VatReportReader.checkDateRange(fromDate, toDate);
		// loadPeriod and countRows must run in this order: countRows reads the statements that
		// loadPeriod prepares.
		loadPeriod(fromDate);
		buildInvoiceQuery(fromDate, toDate, nullIvaOnly);
		buildDuaInvoiceQuery(fromDate, toDate);
		buildPaymentDetailQuery(fromDate, toDate);
		countRows();
	}

	private void loadNonDeductibleVat() throws SQLException
	{
		// The sales side never uses the non-deductible mode; the other side reads REQUIV from the
		// PARIVA row with CODIGO 1 and stores its negation.
		if (isSalesBook())
			nonDeductibleVat = false;
		else
		{
			try (Statement s = createStatement())
			{
				ResultSet rs = s.executeQuery(
					 "SELECT REQUIV FROM PARIVA WHERE CODIGO=1");
				rs.next();
				nonDeductibleVat = !rs.getBoolean("REQUIV");
			}
		}
	}

	private void loadPeriod(XDate fromDate)
	{
		GregorianCalendar c = new GregorianCalendar();
		c.setTime(fromDate);

		// Only a book not starting on January 1 needs earlier entries counted. Example: fromDate
		// 15 March gives endDate 14 March and firstDate 1 January of the same year, so numbering
		// continues after the first part of the year.
		if (c.get(DAY_OF_MONTH) != 1 || c.get(MONTH) != JANUARY)
		{
			// Stepping back one day comes before resetting to January, so the year comes from the
			// day before fromDate.
			c.add(DATE, -1);
			XDate endDate = new XDate(c);
			c.set(DAY_OF_MONTH, 1);
			c.set(MONTH, JANUARY);
			XDate firstDate = new XDate(c);
			buildBaseQuery(firstDate, endDate);
			buildDuaQuery(firstDate, endDate);
			buildPaymentQuery(firstDate, endDate);
		}
	}

	private void buildBaseQuery(XDate firstDate, XDate endDate)
	{
		// Header table name derived from the book table: IVAREP gives IVASREP and IVASOP gives
		// IVASSOP.
		String headersTable = "IVAS" + bookTable.substring(3);
		StringBuilder s = new StringBuilder();
		// Six numeric columns in total (combined base plus five VAT bases), which countRows relies
		// on when it reads columns 1 to 6.
		s.append("SELECT BASEEX+GASTOSF");

		for (int i = 1; i <= 5; i++)
			s.append(",IVABIM" + i);

		s.append(" FROM " + bookTable + "," + headersTable + " S");

		if (isSalesBook())
			s.append(",IVANUL N");

		s.append(" WHERE SERIE=S.CODIGO");

		if (isSalesBook())
		{
			// Outer-join style conditions with N.ANYO=NULL keep only invoices with no IVANUL row.
			s.append(" AND ANYO*=N.ANYO AND SERIE*=N.SERIE");
			s.append(" AND NUMERO*=N.NUMERO AND N.ANYO=NULL");
		}

		s.append(" AND S.TIPOFAC<>'D'");

		// DUA series are left out here because buildDuaQuery counts them from their own DUA
		// columns.
		if (!isSalesBook())
			s.append(" AND (S.TIPOPER<>'X' OR NOT S.DUA)");

		s.append(" ORDER BY FECHAREG,ANYO,SERIE,NUMERO");
		s.append(" INDEX FECHAREG>'" + firstDate);
		s.append("',FECHAREG<'" + endDate + "'");
		baseStatement = prepareStatement(s.toString());
	}

	private void buildDuaQuery(XDate firstDate, XDate endDate)
	{
		if (isSalesBook())
			return;

		StringBuilder s = new StringBuilder();
		// Same six-column layout as buildBaseQuery, so countRows can handle both statements in one
		// loop.
		s.append("SELECT DUABASEEX");

		for (int i = 1; i <= 5; i++)
			s.append(",DUABIM" + i);

		s.append(" FROM IVASOP,IVASSOP S WHERE SERIE=S.CODIGO ");
		s.append("AND S.TIPOPER='X' AND S.DUA ");
		s.append("ORDER BY DUAFECHAREG,ANYO,SERIE,NUMERO ");
		s.append("INDEX DUAFECHAREG>'" + firstDate);
		s.append("',DUAFECHAREG<'" + endDate + "'");
		duaStatement = prepareStatement(s.toString());
	}

	private void buildPaymentQuery(XDate firstDate, XDate endDate)
	{
		if (isSalesBook())
			return;

		StringBuilder s = new StringBuilder();
		// One row per payment-to-invoice link on RECC invoices; countRows adds one entry per row.
		s.append("SELECT CODIGO FROM PAGOS,PAGOSIVA P,IVASOP I ");
		s.append("WHERE CODIGO=P.PAGO ");
		s.append("AND P.ANYO=I.ANYO AND P.SERIE=I.SERIE ");
		s.append("AND P.NUMERO=I.NUMERO AND I.RECC ");
		s.append("ORDER BY FECHAPAG,CODIGO ");
		s.append("INDEX FECHAPAG>'" + firstDate + "',FECHAPAG<'" + endDate
			+ "'");
		paymentStatement = prepareStatement(s.toString());
	}

	private void buildInvoiceQuery(XDate fromDate, XDate toDate,
		boolean nullIvaOnly) throws SQLException
	{
		String headersTable = "IVAS" + bookTable.substring(3);
		StringBuilder s = new StringBuilder();
		s.append("SELECT ANYO,SERIE,NUMERO,FECHAREG,");
		s.append("DOCUMENTO,FECHADOC,FECHAOPE,CONTIP,CONCOD,");
		s.append("C.NOMBREF,C.TIPONIF,C.DNICIF,C.CODPAIS,C.CPOSTAL,");

		// The invoice's own name and tax fields are selected only for IVASOP, where setContact may
		// prefer them over the contact master.
		if (!isSalesBook())
			s.append("NOMBREF,CODPAIS,TIPONIF,DNICIF,");

		s.append("S.TIPOFAC,S.TIPOPER,S.TIPOREG,S.INMUEBLE,");
		s.append("DUANUMERO,DUAFECHA,CAMBIO,BASEEX,GASTOSF");
		s.append(isSalesBook() ? ",S.REBU" : ",RECC,S.ISP");

		for (int i = 1; i <= 5; i++)
		{
			s.append(",IVABIM" + i);
			s.append(",IVAPOR" + i);
			s.append(",IVAIMP" + i);
			s.append(",RECBIM" + i);
			s.append(",RECPOR" + i);
			s.append(",RECIMP" + i);
		}

		// N.ANYO is non-null only when an IVANUL row matches; buildRow uses it to mark the invoice
		// as null VAT.
		if (isSalesBook())
			s.append(",TICKETINI,TICKETFIN,N.ANYO");

		s.append(" FROM " + bookTable + "," + headersTable + " S,CONTACTOS C");

		if (isSalesBook())
			s.append(",IVANUL N");

		s.append(" WHERE SERIE=S.CODIGO");
		s.append(" AND CONTIP=C.TIPO AND CONCOD=C.CODIGO ");

		if (isSalesBook())
		{
			s.append(" AND ANYO*=N.ANYO AND SERIE*=N.SERIE");
			s.append(" AND NUMERO*=N.NUMERO");
		}

		s.append(" AND S.TIPOFAC<>'D'");

		if (isSalesBook())
		{
			// The IVA369 filter applies only to IVAREP; the nullIvaOnly flag is ignored for
			// IVASOP.
			if (nullIvaOnly)
				s.append(" AND S.IVA369=NULL");
		}
		else s.append(" AND (S.TIPOPER<>'X' OR NOT S.DUA)");

		s.append(" ORDER BY FECHAREG,ANYO,SERIE,NUMERO");
		s.append(" INDEX FECHAREG>'" + fromDate + "'");
		s.append(",FECHAREG<'" + toDate + "'");
		invoiceQuery = newQuery(s.toString());
		// Runs at once so nextSourceRow can check the cursor's current row and date.
		invoiceQuery.run();
	}

	private void buildDuaInvoiceQuery(XDate fromDate, XDate toDate)
		throws SQLException
	{
		if (isSalesBook())
			return;

		StringBuilder s = new StringBuilder();
		s.append("SELECT SERIE,NUMERO,DUAFECHA,DUAFECHAREG,");
		s.append("FECHADOC,FECHAOPE,CONTIP,CONCOD,");
		s.append("C.NOMBREF,C.TIPONIF,C.DNICIF,C.CODPAIS,C.CPOSTAL,");
		s.append("NOMBREF,CODPAIS,TIPONIF,DNICIF,");
		s.append("S.TIPOFAC,S.TIPOPER,S.TIPOREG,S.ISP,S.INMUEBLE,");
		// DUA documents carry no surcharge columns; buildRow fills zeros for them.
		s.append("RECC,DUANUMERO,DUABASEEX");

		for (int i = 1; i <= 5; i++)
		{
			s.append(",DUABIM" + i);
			s.append(",DUAPOR" + i);
			s.append(",DUAIMP" + i);
		}

		s.append(" FROM IVASOP,IVASSOP S,CONTACTOS C ");
		s.append("WHERE SERIE=S.CODIGO ");
		s.append("AND CONTIP=C.TIPO AND CONCOD=C.CODIGO ");
		s.append("AND S.TIPOPER='X' AND S.DUA ");
		s.append("ORDER BY DUAFECHAREG,ANYO,SERIE,NUMERO ");
		s.append("INDEX DUAFECHAREG>'" + fromDate + "'");
		s.append(",DUAFECHAREG<'" + toDate + "'");
		duaQuery = newQuery(s.toString());
		duaQuery.run();
	}

	private void buildPaymentDetailQuery(XDate fromDate, XDate toDate)
		throws SQLException
	{
		if (isSalesBook())
			return;

		StringBuilder s = new StringBuilder();
		s.append("SELECT IMPORTE,FECHAPAG,BANCO,");
		s.append("I.SERIE,I.NUMERO,I.DOCUMENTO,I.CONTIP,I.CONCOD,");
		s.append("C.NOMBREF,C.CODPAIS,C.TIPONIF,C.DNICIF,C.CPOSTAL,");
		s.append("I.NOMBREF,I.CODPAIS,I.TIPONIF,I.DNICIF,");
		s.append("B.IBAN,B.ENTIDAD,B.SUCURSAL,B.DCONTROL,B.NCUENTA,");
		s.append("T.SERIE,T.NUMERO ");
		s.append("FROM PAGOS,PAGOSIVA P,IVASOP I,");
		s.append("CONTACTOS C,BANCOS B,PAGOSTAL T ");
		s.append("WHERE CODIGO=P.PAGO ");
		s.append("AND P.ANYO=I.ANYO AND P.SERIE=I.SERIE ");
		s.append("AND P.NUMERO=I.NUMERO ");
		s.append("AND I.CONTIP=C.TIPO AND I.CONCOD=C.CODIGO ");
		// The outer-join condition on PAGOSTAL leaves T.SERIE null for payments without a cheque,
		// which buildPaymentRow uses to tell an account payment from a cheque.
		s.append("AND BANCO=B.CODIGO AND CODIGO*=T.PAGO ");
		s.append("AND I.RECC ");
		s.append("ORDER BY FECHAPAG,CODIGO INDEX ");
		s.append("FECHAPAG>'" + fromDate + "',FECHAPAG<'" + toDate + "'");
		paymentQuery = newQuery(s.toString());
		paymentQuery.run();
	}

	/**
	 * Calcula el primer numero de asiento contando las lineas del periodo
	 * anterior dentro del mismo ejercicio.
	 */
	private void countRows() throws SQLException
	{
		// Adds one number for each nonzero amount column of every earlier invoice or DUA row, with
		// at least one per row. Example: base 50 and IVABIM1 100 with the rest zero adds 2; an
		// all-zero row adds 1. Each earlier payment adds one.
		rowNumber = 1;

		for (PreparedStatement s : new PreparedStatement[]
			{ baseStatement, duaStatement })
		{
			if (s != null)
			{
				ResultSet rs = s.executeQuery();

				// i is the count of numeric columns in the base and DUA statements.
				for (int i = 6; rs.next(); )
				{
					int n = rowNumber;

					for (int j = 1; j <= i; j++)
					{
						if (rs.getBigDecimal(j).signum() != 0)
							rowNumber++;
					}

					// A row with every amount zero still takes one entry number, as emitRows
					// numbers its header line.
					if (n == rowNumber) rowNumber++;
				}
			}
		}

		if (paymentStatement != null)
		{
			ResultSet rs = paymentStatement.executeQuery();

			while (rs.next())
				rowNumber++;
		}
	}

	private boolean isSalesBook()
	{
		// Only the two book tables are accepted; any other name raises AssertionError.
		if (bookTable.equals("IVAREP"))
			return true;

		if (bookTable.equals("IVASOP"))
			return false;

		throw new AssertionError();
	}

	private void setContact(SQLRow row, SQLQuery contQuery)
	{
		// IVAREP always takes the contact master's data. On IVASOP, the invoice's own name fields
		// win when present, but the postal code is then left null because the invoice query
		// selects none.
		if (isSalesBook() || contQuery.get("NOMBREF") == null)
		{
			row.set("NOMBRE", contQuery, "C.NOMBREF");
			row.set("TIPONIF", contQuery, "C.TIPONIF");
			row.set("DNICIF", contQuery, "C.DNICIF");
			row.set("CODPAIS", contQuery, "C.CODPAIS");
			row.set("CPOSTAL", contQuery, "C.CPOSTAL");
		}
		else
		{
			row.set("NOMBRE", contQuery, "NOMBREF");
			row.set("CODPAIS", contQuery);
			row.set("TIPONIF", contQuery);
			row.set("DNICIF", contQuery);
			row.setNull("CPOSTAL");
		}
	}

	private SQLRow buildRow(SQLQuery q) throws SQLException
	{
		// Identity comparison tells which cursor is being read, which decides column names and
		// defaults for every field below.
		boolean invoiceQuery = (q == this.invoiceQuery);
		assert invoiceQuery || q == duaQuery;

		// Null-VAT invoices keep their rates but have every base and amount set to zero.
		boolean nullIva = invoiceQuery && isSalesBook()
			&& this.invoiceQuery.get("N.ANYO") != null;

		SQLRow row = new SQLRow(ledgerRowType);
		String serieNumero = q.get("SERIE") + "." + q.get("NUMERO");
		String tipoFac = q.getString("S.TIPOFAC");
		XDate fechaOpe = q.getDate("FECHAOPE");

		// Operation date falls back to the document date.
		if (fechaOpe == null)
			fechaOpe = q.getDate("FECHADOC");

		row.set("CODIGO", serieNumero);
		row.set("IDFACTURA", q.get(invoiceQuery ? "DOCUMENTO" : "DUANUMERO"));
		row.set("TIPOFAC", tipoFac);
		row.set("TIPOPER", q, "S.TIPOPER");
		row.set("TIPOREG", q, "S.TIPOREG");
		row.set("SERIE", q);
		row.set("NUMERO", q);
		row.set("CONTIP", q);
		row.set("CONCOD", q);
		row.set("IVANUL", nullIva);
		setContact(row, q);

		if (isSalesBook())
			row.set("REBU", q, "S.REBU");
		else
		{
			row.set("ISP", q, "S.ISP");
			// RECC invoices are marked F, while payment rows from buildPaymentRow are marked P.
			if (q.getBoolean("RECC"))
				row.set("RECC", "F");
		}

		row.set("INMUEBLE", q, "S.INMUEBLE");
		row.set("FECHA", q, invoiceQuery ? "FECHAREG" : "DUAFECHAREG");
		row.set("FECHAOPE", fechaOpe);
		// DUA amounts are used as stored, so the exchange rate is 1 and convertAmount and
		// computeVat leave them unchanged.
		row.set("CAMBIO", invoiceQuery ? q.get("CAMBIO") : Constants.ONE);

		if (nullIva)
		{
			row.set("BASEEX", Constants.ZERO);
			row.set("GASTOSF", Constants.ZERO);
		}
		else
		{
			row.set("BASEEX", q, invoiceQuery ? "BASEEX" : "DUABASEEX");
			row.set("GASTOSF", invoiceQuery ? q.get("GASTOSF") : Constants.ZERO);
		}

		for (int i = 1; i <= 5; i++)
		{
			row.set("IVAPOR" + i, q, (invoiceQuery ? "IVAPOR" : "DUAPOR") + i);
			row.set("RECPOR" + i, invoiceQuery ? q.get("RECPOR" + i)
				: Constants.ZERO);

			if (nullIva)
			{
				row.set("IVABIM" + i, Constants.ZERO);
				row.set("IVAIMP" + i, Constants.ZERO);
				row.set("RECBIM" + i, Constants.ZERO);
				row.set("RECIMP" + i, Constants.ZERO);
			}
			else
			{
				row.set("IVABIM" + i, q, (invoiceQuery ? "IVABIM" : "DUABIM")
					+ i);
				row.set("IVAIMP" + i, q, (invoiceQuery ? "IVAIMP" : "DUAIMP")
					+ i);
				row.set("RECBIM" + i, invoiceQuery ? q.get("RECBIM" + i)
					: Constants.ZERO);
				row.set("RECIMP" + i, invoiceQuery ? q.get("RECIMP" + i)
					: Constants.ZERO);
			}
		}

		// Ticket ranges only reach the row when the query selected TICKETINI and TICKETFIN.
		// Example: start 10 and end 15 with no TICKETS match give "Tickets: desde 10 hasta 15";
		// equal start and end give "Ticket: 10".
		if (tipoFac.equals("T"))
		{
			Integer ticketIni = null;
			Integer ticketFin = null;
			String ticketStr = null;
			ticketIni = q.getInteger("TICKETINI");
			ticketFin = q.getInteger("TICKETFIN");

			if (ticketIni != null)
			{
				String sSuffix = ticketSuffix(q);
				ticketStr = VatReportReader.sameValue(ticketIni, ticketFin)
					? "Ticket" + sSuffix + ": " + ticketIni
					: "Tickets" + sSuffix + ": desde " + ticketIni
						+ " hasta " + ticketFin;
			}

			row.set("DOCUMENTO", ticketStr);
			row.set("TICKETINI", ticketIni);
			row.set("TICKETFIN", ticketFin);
		}
		else if (q.get("DUANUMERO") != null)
		{
			row.set("DOCUMENTO", "DUA:  " + q.getDate("DUAFECHA").getDMY()
				+ "  " + q.getString("DUANUMERO"));
		}

		// For TIPOFAC X, bases and amounts change sign but rates do not; negate2 needs every one
		// of those fields to be non-null.
		if (tipoFac.equals("X"))
		{
			negate2(row, "BASEEX");
			negate2(row, "GASTOSF");

			for (int i = 1; i <= 5; i++)
			{
				negate2(row, "IVABIM" + i);
				negate2(row, "IVAIMP" + i);
				negate2(row, "RECBIM" + i);
				negate2(row, "RECIMP" + i);
			}
		}

		// Advancing here is why nextSourceRow must read the date before calling this method.
		q.next();
		return row;
	}

	private SQLRow buildPaymentRow()
	{
		SQLRow row = new SQLRow(ledgerRowType);
		String series = paymentQuery.getString("I.SERIE");
		Integer codigo = paymentQuery.getInteger("I.NUMERO");
		String codigoStr = series + "." + codigo;
		row.set("CODIGO", codigoStr);
		row.set("IDFACTURA", paymentQuery.get("I.DOCUMENTO"));
		row.set("SERIE", series);
		row.set("NUMERO", codigo);
		row.set("CONTIP", paymentQuery, "I.CONTIP");
		row.set("CONCOD", paymentQuery, "I.CONCOD");

		if (paymentQuery.get("I.NOMBREF") == null)
		{
			row.set("NOMBRE", paymentQuery, "C.NOMBREF");
			row.set("CODPAIS", paymentQuery, "C.CODPAIS");
			row.set("TIPONIF", paymentQuery, "C.TIPONIF");
			row.set("DNICIF", paymentQuery, "C.DNICIF");
			row.set("CPOSTAL", paymentQuery, "C.CPOSTAL");
		}
		else
		{
			row.set("NOMBRE", paymentQuery, "I.NOMBREF");
			row.set("CODPAIS", paymentQuery, "I.CODPAIS");
			row.set("TIPONIF", paymentQuery, "I.TIPONIF");
			row.set("DNICIF", paymentQuery, "I.DNICIF");
		}

		row.set("RECC", "P");
		row.set("FECHA", paymentQuery, "FECHAPAG");
		row.set("CAMBIO", Constants.ONE);
		row.set("PAGO", paymentQuery, "IMPORTE");
		Integer bank = paymentQuery.getInteger("BANCO");
		String chequeSeries = paymentQuery.getString("T.SERIE");
		Integer chequeNumero = paymentQuery.getInteger("T.NUMERO");
		String pagoClave, pagoDesc;

		// Payment method: no bank gives cash (O), a bank with no PAGOSTAL match gives account (C),
		// and otherwise cheque (T), described as bank-series-number, for example bank 3, series A,
		// number 17 gives 3-A-17.
		if (bank == null)
		{
			pagoClave = "O";
			pagoDesc = "EFECTIVO";
			row.set("DOCUMENTO", "RECC Efectivo");
		}
		else if (chequeSeries == null)
		{
			pagoDesc = accountDescription();
			pagoClave = "C";
			row.set("DOCUMENTO", "RECC Cuenta: " + pagoDesc);
		}
		else
		{
			pagoDesc = bank + "-" + chequeSeries + "-" + chequeNumero;
			pagoClave = "T";
			row.set("DOCUMENTO", "RECC Cheque: " + pagoDesc);
		}

		row.set("PAGOCLAVE", pagoClave);
		row.set("PAGODESC", pagoDesc);
		// Advances the payment cursor after all its columns have been read.
		paymentQuery.next();
		return row;
	}

	private void negate2(SQLRow row, String field)
	{
		row.set(field, row.getBigDecimal(field).negate());
	}

	private String accountDescription()
	{
		// An IBAN longer than 4 characters is used alone; otherwise the IBAN, or ???? when it is
		// null, is followed by entity, branch, control digits and account number, with null parts
		// taken as empty.
		String desc = paymentQuery.getString("B.IBAN");
		if (desc == null)
			desc = "????";
		if (desc.length() > 4)
			return desc;
		desc += readString("B.ENTIDAD");
		desc += readString("B.SUCURSAL");
		desc += readString("B.DCONTROL");

		return desc + readString("B.NCUENTA");
	}

	private String readString(String field)
	{
		// Null columns become empty so concatenation never inserts the text "null".
		String result = paymentQuery.getString(field);

		if (result == null)
			result = "";

		return result;
	}

	private boolean isEarliest(XDate d, XDate first, XDate second)
	{
		// True when d exists and is not after either other date that exists. Ties pass, so the
		// order of checks in nextSourceRow decides which cursor wins on equal dates.
		return d != null
			&& (first == null || d.compareTo(first) <= 0)
			&& (second == null || d.compareTo(second) <= 0);
	}

	private SQLRow nextSourceRow() throws SQLException
	{
		// Three-way merge by date. On equal dates an invoice comes before a DUA and a DUA before a
		// payment, because of the order of the isEarliest checks.
		XDate invoiceDate = invoiceQuery != null && invoiceQuery.hasNext()
			? invoiceQuery.getDate("FECHAREG") : null;

		XDate duaDate = duaQuery != null && duaQuery.hasNext()
			? duaQuery.getDate("DUAFECHAREG") : null;

		XDate paymentDate = paymentQuery != null && paymentQuery.hasNext()
			? paymentQuery.getDate("FECHAPAG") : null;

		// All cursors exhausted, or never opened (DUA and payment are null for IVAREP), marks the
		// end of the source data.
		if (invoiceDate == null && duaDate == null && paymentDate == null)
			return null;

		if (isEarliest(invoiceDate, duaDate, paymentDate))
			return buildRow(invoiceQuery);
		else if (isEarliest(duaDate, invoiceDate, paymentDate))
			return buildRow(duaQuery);
		else if (isEarliest(paymentDate, duaDate, invoiceDate))
			return buildPaymentRow();
		else throw new AssertionError();
	}

	private BigDecimal convertAmount(SQLRow s, String prefix)
	{
		BigDecimal result = s.getBigDecimal(prefix);
		BigDecimal exchange = s.getBigDecimal("CAMBIO");

		// Converts only when the exchange rate differs from 1, rounding half up to 2 decimals.
		// Example: 33.33 at 1.5 gives 49.995, which rounds to 50.00.
		if (exchange.compareTo(Constants.ONE) != 0)
		{
			result = result.multiply(exchange).setScale(2,
				RoundingMode.HALF_UP);
		}

		return result;
	}

	private BigDecimal computeVat(SQLRow s, String prefix, int index)
	{
		// At rate 1 the stored amount is used; otherwise VAT is recomputed from the converted
		// base. Example: base 100 at 1.5 gives 150.00, and at 21% that is 150.00 × 21 / 100 =
		// 31.50.
		if (s.getBigDecimal("CAMBIO").compareTo(Constants.ONE) == 0)
			return s.getBigDecimal(prefix + "IMP" + index);

		return convertAmount(s, prefix + "BIM" + index)
			.multiply(s.getBigDecimal(prefix + "POR" + index))
				.divide(Constants.HUNDRED, 2, RoundingMode.HALF_UP);
	}

	private void addTotal(TreeMap store, BigDecimal amount, BigDecimal rate,
		BigDecimal vat)
	{
		// Totals are only kept in grouped mode, so flushTotals finds empty maps otherwise.
		if (!grouped)
			return;

		BigDecimal[] vat_amounts = (BigDecimal[])store.get(rate);

		if (vat_amounts == null)
		{
			// The first entry for a rate may hold a null VAT (the exempt base goes in at rate 0
			// with no VAT); later additions skip null operands and replace a null total.
			vat_amounts = new BigDecimal[]{ amount, vat };
			store.put(rate, vat_amounts);
		}
		else
		{
			if (amount  != null)
				vat_amounts[0] = vat_amounts[0] == null ? amount
					: vat_amounts[0].add(amount);
			if (vat  != null)
				vat_amounts[1] = vat_amounts[1] == null ? vat : 
					vat_amounts[1].add(vat);
		}
	}

	private void flushTotals(TreeMap totals, String desc)
	{
		for (Map.Entry e : (Set<Map.Entry>)totals.entrySet())
		{
			// One summary line per rate, with the label in NOMBRE; the map is cleared afterwards
			// so the next emitRows call finds nothing and nextRow returns null.
			SQLRow row = newRow();
			BigDecimal[] values = (BigDecimal[])e.getValue();
			row.set("NOMBRE", desc);
			row.set("IVABIM", values[0]);
			row.set("IVAPOR", e.getKey());
			row.set("IVAIMP", values[1]);
			rowList.add(row);
		}

		totals.clear();
	}

	private void emitRows() throws SQLException
	{
		// Each call turns one source record into one or more queued lines, or at the end queues
		// the grouped summaries once.
		SQLRow sourceRow = nextSourceRow();

		if (sourceRow == null)
		{
			if (!ivaTotals.isEmpty() || !surchargeTotals.isEmpty())
			{
				flushTotals(ivaTotals, "% de IVA");
				flushTotals(surchargeTotals, nonDeductibleVat ? "% de IVA No Deducible"
					: "% de Recargo de Equivalencia");
			}

			return;
		}

		SQLRow row = newRow();
		// The header line always takes an entry number, matching the minimum of one per record in
		// countRows.
		row.set("NUMERO", rowNumber++);
		row.set("FECHA", sourceRow);
		row.set("FECHAOPE", sourceRow);
		row.set("CONTIP", sourceRow);
		row.set("CONCOD", sourceRow);
		row.set("NOMBRE", sourceRow);
		row.set("TIPONIF", sourceRow);
		row.set("DNICIF", sourceRow);
		row.set("ISP", sourceRow);
		row.set("INMUEBLE", sourceRow);
		row.set("RECC", sourceRow);
		row.set("CODPAIS", sourceRow);
		row.set("CPOSTAL", sourceRow);
		row.set("CODIGO", sourceRow);
		row.set("IDFACTURA", sourceRow);
		row.set("TIPOFAC", sourceRow);
		row.set("TIPOPER", sourceRow);
		// In grouped mode the document text is moved to its own line after the record's lines
		// instead of appearing on the header.
		row.set("DOCUMENTO", grouped ? null : sourceRow.get("DOCUMENTO"));
		row.set("TICKETINI", sourceRow);
		row.set("TICKETFIN", sourceRow);
		row.set("IVANUL", sourceRow);
		BigDecimal pago = sourceRow.getBigDecimal("PAGO");

		// A payment row produces a single numbered line whose TOTAL is the paid amount, with no
		// VAT slots.
		if (pago != null)
		{
			row.set("TOTAL", pago);
			row.set("PAGOCLAVE", sourceRow);
			row.set("PAGODESC", sourceRow);
			rowList.add(row);

			if (grouped)
			{
				rowList.add(newRow());
				((SQLRow)rowList.getLast()).set("DOCUMENTO", sourceRow);
			}

			return;
		}

		BigDecimal total = Constants.ZERO;
		// The exempt base plus financial expenses, each converted, goes on the header line with no
		// rate and counts toward the total and the rate-0 summary.
		BigDecimal baseEx = convertAmount(sourceRow, "BASEEX")
			.add(convertAmount(sourceRow, "GASTOSF"));

		if (baseEx.signum() != 0)
		{
			row.set("IVABIM", baseEx);
			rowList.add(row);
			// Nulling row makes the next nonzero slot start a new line; otherwise the first slot
			// shares the header line and its number.
			row = null;
			total = baseEx;
			addTotal(ivaTotals, baseEx, Constants.ZERO, null);
		}

		for (int i = 1; i <= 5; i++)
		{
			BigDecimal ivaAmount = convertAmount(sourceRow, "IVABIM" + i);
			BigDecimal recAmount = convertAmount(sourceRow, "RECBIM" + i);

			// Slots with both bases zero produce no line.
			if (ivaAmount.signum() == 0 && recAmount.signum() == 0)
				continue;

			BigDecimal ivaRate = sourceRow.getBigDecimal("IVAPOR" + i);
			BigDecimal recRate = sourceRow.getBigDecimal("RECPOR" + i);
			BigDecimal ivaVat = computeVat(sourceRow, "IVA", i);
			BigDecimal recVat = computeVat(sourceRow, "REC", i);

			if (row == null)
			{
				// Continuation lines carry only CODIGO, and take a new entry number only when they
				// have a VAT base; a surcharge-only line stays unnumbered.
				row = newRow();
				row.set("CODIGO", sourceRow);

				if (ivaAmount.signum() != 0)
					row.set("NUMERO", rowNumber++);
			}

			if (ivaAmount.signum() != 0)
			{
				row.set("IVABIM", ivaAmount);
				row.set("IVAPOR", ivaRate);
				row.set("IVAIMP", ivaVat);
				addTotal(ivaTotals, ivaAmount, ivaRate, ivaVat);
			}

			if (recAmount.signum() != 0)
			{
				row.set("RECBIM", recAmount);
				row.set("RECPOR", recRate);
				row.set("RECIMP", recVat);
				addTotal(surchargeTotals, recAmount, recRate, recVat);
			}

			if (ivaAmount.signum() != 0 || recAmount.signum() != 0)
			{
				rowList.add(row);
				row = null;
				// Entry total is bases plus VAT plus surcharge VAT, and also the surcharge base in
				// non-deductible mode. Example: exempt 0, base 100 at 21% gives 21, so the total
				// is 121.
				total = total.add(ivaAmount).add(ivaVat).add(recVat);

				if (nonDeductibleVat)
					total = total.add(recAmount);
			}
		}

		// The header line is still unqueued only when every amount was zero; it is queued with a
		// zero base (left as is for null-VAT invoices) so each record yields a line.
		if (row != null)
		{
			if (!row.getBoolean("IVANUL"))
				row.set("IVABIM", Constants.ZERO);

			rowList.add(row);
		}

		// TOTAL goes on the last queued line, which belongs to this record because emitRows only
		// runs on an empty queue; null-VAT invoices get no total.
		if (!((SQLRow)rowList.getLast()).getBoolean("IVANUL"))
			((SQLRow)rowList.getLast()).set("TOTAL", total);

		if (grouped && !sourceRow.isNull("DOCUMENTO"))
		{
			rowList.add(newRow());
			((SQLRow)rowList.getLast()).set("DOCUMENTO", sourceRow);
		}
	}

	private boolean ticketsEnabledCheck()
	{
		// The TICKETS existence check runs once per reader and is reused by later generate runs.
		if (ticketsEnabled == null)
			ticketsEnabled = tableExists("TICKETS");

		return ticketsEnabled;
	}

	private String ticketSuffix(SQLQuery q) throws SQLException
	{
		if (!ticketsEnabledCheck())
			return "";

		if (ticketStatement == null)
		{
			// Prepared once and reused with new parameters for each ticket invoice; only the first
			// result is read, hence a fetch size of 1.
			ticketStatement = prepareStatement("SELECT ALMACEN,CAJA" +
				" FROM TICKETS ORDER BY ANYO,IVASERIE,IVANUMERO INDEX" +
				" ANYO=?,IVASERIE=?,IVANUMERO=?");
			ticketStatement.setFetchSize(1);
		}

		int index = 1;
		ticketStatement.setObject(index++, q.get("ANYO"));
		ticketStatement.setObject(index++, q.get("SERIE"));
		ticketStatement.setObject(index++, q.get("NUMERO"));
		ResultSet rs = ticketStatement.executeQuery();
		// Suffix is a space followed by ALMACEN.CAJA of the matching ticket, or empty when there
		// is none.
		return rs.next() ? (" " + rs.getObject(1) + "." + rs.getObject(2))
			: "";
	}

	@Override
	public SQLRow nextRow() throws SQLException
	{
		SQLRow row;

		// Refills only when the queue is empty; a null result after a refill means every record
		// and summary has been delivered.
		if (rowList.isEmpty())
			emitRows();

		if (rowList.isEmpty())
			row = null;
		else
		{
			row = (SQLRow)rowList.removeFirst();
			// RESTO counts the lines still queued from the current batch, this one included.
			// Example: three queued lines get 3, 2, 1.
			row.set("RESTO", rowList.size() + 1);
		}

		return row;
	}

	@Override
	public void close()
	{
		// Drops queued lines and totals and closes every statement and cursor, nulling each field
		// so a later generate starts fresh; rowNumber and the tickets cache are kept.
		rowList.clear();
		ivaTotals.clear();
		surchargeTotals.clear();
		closeQuietly(baseStatement);
		baseStatement = null;
		closeQuietly(duaStatement);
		duaStatement = null;
		closeQuietly(paymentStatement);
		paymentStatement = null;
		closeQuietly((AutoCloseable)invoiceQuery);
		invoiceQuery = null;
		closeQuietly((AutoCloseable)duaQuery);
		duaQuery = null;
		closeQuietly((AutoCloseable)paymentQuery);
		paymentQuery = null;
		closeQuietly(ticketStatement);
		ticketStatement = null;
	}
}
