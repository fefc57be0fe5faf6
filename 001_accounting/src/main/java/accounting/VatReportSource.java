/*
 * Builds per-subject turnover totals from the issued and supplier invoice books, collections,
 * payments and a cash-basis helper, and serves them as report rows, each optionally followed by
 * its invoices. It runs in two setArguments calls. The long argument list creates the temporary
 * tables #CONSUMOS and #FACTURAS and fills them through buildQueries, which folds each run of rows
 * for one contact into one #CONSUMOS row via findConsumoCode, insertConsumo and updateConsumo. The
 * short list runs buildSummary over those tables, and nextRow walks the result. The is347 and
 * is349 flags change which invoices are read, how amounts are summed and which bounds apply; close
 * resets statements and the code sequence before every run.
 */
package accounting;

import bd4.jdbc.RowSource;
import bd4.jdbc.SQLQuery;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.GregorianCalendar;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

/**
 * A RowSource driven through rowType, setArguments, nextRow and close. The build call yields no
 * rows, because rowType reports emptyRowType for it; the summary call yields rows shaped by
 * invoiceColumns.
 */
public class
	VatReportSource

extends
	RowSource

{

	// ------------------------------------------------------------

	private static final BigDecimal
		threshold347 =
			new BigDecimal ("3005.06");

	/**
	 * Fixed bounds used only by buildSummary under model 347: threshold347 replaces any caller
	 * minimum on summed CONSUMO and TOTALRECC, and this value bounds summed EFECTIVO in both
	 * directions.
	 */
	private static final BigDecimal
		cashThreshold =
			BigDecimal.valueOf (6000);

	// ------------------------------------------------------------

	private static final SQLRowType
		invoiceColumns =
			new SQLRowType ();

	/**
	 * Column shape of the contact rows made by buildContactRow; getTaxKey, findConsumoCode and
	 * insertConsumo read TIPO, CODIGO, TIPONIF, DNICIF and CODPAIS from it.
	 */
	private static final SQLRowType
		contactColumns =
			new SQLRowType ();

	/**
	 * Single output row reused by every nextRow call; setNulls clears it first, so summary and
	 * invoice rows never leak values into each other.
	 */
	private final
	SQLRow
		outRow =
			new SQLRow (
				invoiceColumns);

	/**
	 * Column list of the summary part of invoiceColumns, spliced into the summary SELECT by
	 * buildSummary.
	 */
	private static final String
		consumoColumnList;

	//------------------------------------------------------------
	// initialization

	static {

		// The order here is also the order of consumoColumnList; every column up to TOTALRECC has
		// a matching column in #CONSUMOS.
		invoiceColumns.add (
			"TIPO",
			Types.CHAR);

		invoiceColumns.add (
			"NOMBREF",
			Types.CHAR);

		invoiceColumns.add (
			"NOMBREC",
			Types.CHAR);

		invoiceColumns.add (
			"DOMICILIO",
			Types.CHAR);

		invoiceColumns.add (
			"DOMICILIO2",
			Types.CHAR);

		invoiceColumns.add (
			"CPOSTAL",
			Types.CHAR);

		invoiceColumns.add (
			"POBLACION",
			Types.CHAR);

		invoiceColumns.add (
			"PROVINCIA",
			Types.CHAR);

		invoiceColumns.add (
			"PAIS",
			Types.CHAR);

		invoiceColumns.add (
			"EMAIL",
			Types.CHAR);

		invoiceColumns.add (
			"DNICIF",
			Types.CHAR);

		invoiceColumns.add (
			"TIPONIF",
			Types.INTEGER);

		invoiceColumns.add (
			"RECC",
			Types.BIT);

		invoiceColumns.add (
			"ISP",
			Types.BIT);

		invoiceColumns.add (
			"SERVICIOS",
			Types.BIT);

		invoiceColumns.add (
			"CODPAIS",
			Types.CHAR);

		invoiceColumns.add (
			"CONSUMO",
			Types.DECIMAL);

		invoiceColumns.add (
			"CONSUMO1",
			Types.DECIMAL);

		invoiceColumns.add (
			"CONSUMO2",
			Types.DECIMAL);

		invoiceColumns.add (
			"CONSUMO3",
			Types.DECIMAL);

		invoiceColumns.add (
			"CONSUMO4",
			Types.DECIMAL);

		invoiceColumns.add (
			"ALQUILER",
			Types.DECIMAL);

		invoiceColumns.add (
			"ALQUILER1",
			Types.DECIMAL);

		invoiceColumns.add (
			"ALQUILER2",
			Types.DECIMAL);

		invoiceColumns.add (
			"ALQUILER3",
			Types.DECIMAL);

		invoiceColumns.add (
			"ALQUILER4",
			Types.DECIMAL);

		invoiceColumns.add (
			"TRANSMISION",
			Types.DECIMAL);

		invoiceColumns.add (
			"TRANSMISION1",
			Types.DECIMAL);

		invoiceColumns.add (
			"TRANSMISION2",
			Types.DECIMAL);

		invoiceColumns.add (
			"TRANSMISION3",
			Types.DECIMAL);

		invoiceColumns.add (
			"TRANSMISION4",
			Types.DECIMAL);

		invoiceColumns.add (
			"EFECTIVO",
			Types.DECIMAL);

		invoiceColumns.add (
			"TOTALRECC",
			Types.DECIMAL);

		// Taken at this point so the list stops at TOTALRECC; moving it below the ANYO additions
		// would make buildSummary select invoice columns that #CONSUMOS does not have.
		consumoColumnList =
			invoiceColumns.enumColumns ();

		// From here on the columns describe an invoice row, which nextRow fills from invoiceQuery.
		invoiceColumns.add (
			"ANYO",
			Types.INTEGER);

		invoiceColumns.add (
			"SERIE",
			Types.CHAR);

		invoiceColumns.add (
			"NUMERO",
			Types.INTEGER);

		invoiceColumns.add (
			"FECHAREG",
			Types.DATE);

		invoiceColumns.add (
			"DOCUMENTO",
			Types.CHAR);

		invoiceColumns.add (
			"FECHADOC",
			Types.DATE);

		invoiceColumns.add (
			"IMPORTEFAC",
			Types.DECIMAL);

		// Matches the CONTACTOS columns read by contactQuery, plus TIPO and CODIGO, so
		// buildContactRow can fill it from that result.
		contactColumns.add (
			"TIPO",
			Types.CHAR);

		contactColumns.add (
			"CODIGO",
			Types.INTEGER);

		contactColumns.add (
			"NOMBREF",
			Types.CHAR);

		contactColumns.add (
			"NOMBREC",
			Types.CHAR);

		contactColumns.add (
			"DOMICILIO",
			Types.CHAR);

		contactColumns.add (
			"DOMICILIO2",
			Types.CHAR);

		contactColumns.add (
			"CPOSTAL",
			Types.CHAR);

		contactColumns.add (
			"POBLACION",
			Types.CHAR);

		contactColumns.add (
			"PROVINCIA",
			Types.CHAR);

		contactColumns.add (
			"PAIS",
			Types.CHAR);

		contactColumns.add (
			"EMAIL",
			Types.CHAR);

		contactColumns.add (
			"CODPAIS",
			Types.CHAR);

		contactColumns.add (
			"TIPONIF",
			Types.INTEGER);

		contactColumns.add (
			"DNICIF",
			Types.CHAR);

	}

	/**
	 * Picks the shape from the inner argument list. A list longer than four means the build call,
	 * which returns no rows, so the empty type is reported; the four-element summary list gets
	 * invoiceColumns.
	 */
	@Override
	public
	SQLRowType rowType (
			XArray _params) {

		return hasExtendedParams (
			(XArray)
			_params.get (0))
				? emptyRowType
				: invoiceColumns;

	}

	/**
	 * The build call passes twelve elements and the summary call four, so any size above four
	 * selects the build branch.
	 */
	private
	boolean hasExtendedParams (
			XArray _params) {

		return _params.size () > 4;

	}

	//------------------------------------------------------------
	// state

	private
	Statement
		statement;

	/**
	 * typeCodeOf, buildContactRow and the flag helpers compare a query against these fields by
	 * identity to decide how to read it, so each field must hold the exact query object being
	 * iterated.
	 */
	private
	SQLQuery
		repQuery,
		sopQuery,
		duaQuery,
		cobrosQuery,
		pagosQuery,
		summaryQuery,
		invoiceQuery;

	/**
	 * Prepared lazily on first use and closed and nulled by close, so each run prepares them again
	 * against its new temporary tables.
	 */
	private
	PreparedStatement
		consumoInsert,
		consumoUpdate,
		facturaInsert,
		contactQuery,
		facmailQuery,
		consumoSelect;

	/**
	 * Next CODIGO for a new #CONSUMOS row. It restarts at 1 in close and grows across all queries
	 * of one build, which keeps the (TIPO,CODIGO) key unique.
	 */
	private
	int
		sequence;

	/**
	 * Created at the first filtered row; close closes it but keeps the reference for later runs.
	 */
	private
	ContactFilter
		contactFilter;

	private
	CashBasisHelper
		cashBasisHelper;

	/**
	 * Type table and label for the chosen contact type, handed to ContactFilter; both are null for
	 * type null or S.
	 */
	private
	String
		typeTable,
		typeLabel;

	private
	boolean
		excludeAlternate;

	/**
	 * Contact ids to keep. Null turns filtering off in isInFilter, and setArguments forces null
	 * when type and code already pick a single contact.
	 */
	private
	XArray
		filterIds;

	/**
	 * readFlags sets is347 and is349, never both. withInvoices adds #FACTURAS and the per-subject
	 * invoice rows. nonDeductibleVat comes from PARIVA.
	 */
	private
	boolean
		is347,
		is349,
		withInvoices,
		nonDeductibleVat;

	/**
	 * Reused by getQuarter so each invoice does not need a new calendar.
	 */
	private
	GregorianCalendar
		calendar;

	/**
	 * Three states: null until isFacmailEnabled first checks for the CLIENTES.FACMAIL column.
	 * close does not reset it.
	 */
	private
	Boolean
		facmailEnabled;

	//------------------------------------------------------------
	// open and close

	@Override
	public
	void setArguments (
			XArray _params)
		throws SQLException {

		// The framework passes one element, which holds the real argument list.
		assert _params.size () == 1;

		XArray
			_parameters =
				(XArray)
				_params.get (0);

		Iterator<?>
			iterator =
				_parameters.iterator ();

		XDate
			dateFrom,
			dateTo,
			invoiceFrom,
			invoiceTo;

		String
			type,
			filterValue,
			invoiceType;

		Integer
			code;

		BigDecimal
			minimumAmount,
			maximumAmount;

		// Closing first drops the previous run's statements and resets sequence, so a reused
		// source starts clean.
		close ();

		// Build call: each value is cast as it is read, so the order below must match the caller's
		// list exactly.
		if (hasExtendedParams (_parameters)) {

			dateFrom =
				(XDate)
				iterator.next ();

			dateTo =
				(XDate)
				iterator.next ();

			type =
				(String)
				iterator.next ();

			code =
				(Integer)
				iterator.next ();

			filterValue =
				(String)
				iterator.next ();

			invoiceFrom =
				(XDate)
				iterator.next ();

			invoiceTo =
				(XDate)
				iterator.next ();

			readFlags (
				iterator);

			invoiceType =
				(String)
				iterator.next ();

			// An invoice type, F or C, is only allowed together with model 347.
			assert is347 || invoiceType == null;

			withInvoices =
				(Boolean)
				iterator.next ();

			excludeAlternate =
				(Boolean)
				iterator.next ();

			filterIds =
				(XArray)
				iterator.next ();

			assert ! iterator.hasNext ();

			// With both a contact type and a code, the queries already keep only that contact, so
			// the id filter is dropped; type S is not expected with a code.
			if (type != null && code != null) {

				assert ! "S".equals (type);

				filterIds = null;

			}

			buildQueries (
				dateFrom,
				dateTo,
				type,
				code,
				filterValue,
				invoiceFrom,
				invoiceTo,
				invoiceType);

		} else {

			// Summary call with flag, minimum, maximum and withInvoices. The flag read here, not
			// the one from the build call, decides the 347 bounds in buildSummary and the EFECTIVO
			// reset in nextRow.
			readFlags (
				iterator);

			minimumAmount =
				(BigDecimal)
				iterator.next ();

			maximumAmount =
				(BigDecimal)
				iterator.next ();

			withInvoices =
				(Boolean)
				iterator.next ();

			assert ! iterator.hasNext ();

			// Reads the #CONSUMOS and #FACTURAS tables filled by an earlier build call; this
			// branch never creates them.
			buildSummary (
				minimumAmount,
				maximumAmount);

		}

	}

	private
	void readFlags (
			Iterator<?> iterator) {

		// Both flags are cleared first, so a previous run's mode never carries over. Null means
		// neither model, 347 or 349 sets its flag, and any other value throws AssertionError even
		// when assertions are disabled.
		is349 = is347 = false;
		// the tax model: 347, 349 or none
		Integer taxRecords = (Integer) iterator.next();
		if(taxRecords != null) {
			if (taxRecords == 347) {
				is347 = true;
			} else {
				if (taxRecords != 349)
					throw new AssertionError ();
				is349 = true;
			}
		}
	}

	//------------------------------------------------------------
	// query construction

	private
	void buildQueries (
			XDate _fromDate,
			XDate _toDate,
			String _type,
			Integer _code,
			String _filterValue,
			XDate _invoiceFrom,
			XDate _invoiceTo,
			String _invoiceType)
		throws SQLException {

		// F gathers EFECTIVO from invoices paid by cash-type payment forms. C gathers it from
		// collections and payments instead. Null gathers neither.
		assert _invoiceType == null
			|| "F".equals (_invoiceType)
			|| "C".equals (_invoiceType);

		boolean filterByInvoice =
			"F".equals (_invoiceType);

		boolean filterByPayment =
			"C".equals (_invoiceType);

		// The plain statement must exist before the PARIVA read and the table creation that
		// follow.
		statement =
			createStatement ();

		VatReportReader.checkDateRange (
			_fromDate,
			_toDate);

		// The helper is only prepared here; its query is opened last, in processCashBasis.
		if (is347)
			prepareCashBasis (_toDate);

		loadNonDeductibleVat ();

		// #CONSUMOS must exist before processInvoices, whose findConsumoCode and insertConsumo
		// read and write it.
		createConsumosTable ();

		if (withInvoices)
 			createFacturasTable ();

		// Set before processing, because isInFilter hands typeTable and typeLabel to
		// ContactFilter.
		setTypeNames (
			_type);

		buildInvoiceQueries (
			_fromDate,
			_toDate,
			_type,
			_code,
			_filterValue,
			_invoiceFrom,
			_invoiceTo);

		// Step numbers only label log lines and count only the queries that exist. Type P outside
		// 347 and 349 gives SOP as step 1 and DUA as step 2.
		int stepNumber = 1;

		if (repQuery != null)
			processInvoices (
				stepNumber ++,
				repQuery,
				filterByInvoice);

		if (sopQuery != null)
			processInvoices (
				stepNumber ++,
				sopQuery,
				filterByInvoice);

		if (duaQuery != null)
			processInvoices (
				stepNumber ++,
				duaQuery,
				filterByInvoice);

		// Collections and payments only add to EFECTIVO. They run after the invoices, so they add
		// to the rows those invoices created when the keys match.
		if (filterByPayment) {

			buildPaymentQueries (
				_fromDate,
				_toDate,
				_type,
				_code);

			if (cobrosQuery != null)
				processPayments (
					cobrosQuery);

			if (pagosQuery != null)
				processPayments (
					pagosQuery);

		}

		// Cash-basis amounts come last and go into TOTALRECC of S rows.
		if (is347) {

			processCashBasis (
				_fromDate,
				_toDate,
				_type,
				_code);

		}

	}

	private
	void prepareCashBasis (
			XDate _toDate)
		throws SQLException {

		// Created once and kept; prepare runs again with each end date.
		if (cashBasisHelper == null) {

			cashBasisHelper =
				new CashBasisHelper ();

			cashBasisHelper.setParent (
				this);

		}

		cashBasisHelper.prepare (
			_toDate);

	}

	private
	void loadNonDeductibleVat ()
		throws SQLException {

		// Precondition: PARIVA holds a row with CODIGO 1.
		ResultSet rs =
				statement.executeQuery (
					"SELECT REQUIV FROM PARIVA WHERE CODIGO=1");

		rs.next ();

		// True when REQUIV is false; accumulate then also adds each RECBIM base to supplier
		// invoice totals.
		nonDeductibleVat = ! rs.getBoolean (
				"REQUIV");

	}

	private
	void createConsumosTable ()
		throws SQLException {

		// One row per report subject: TIPO is R or S from typeCodeOf, and CODIGO comes from
		// sequence. CONTIP and CONCOD stay null when a tax key is known, so contacts sharing a
		// DNICIF merge into one row. CONSUMO, ALQUILER and TRANSMISION hold the total, then
		// quarters 1 to 4.
		statement.executeUpdate (
			"CREATE TABLE #CONSUMOS (" +

			"TIPO         CHAR NOT NULL," +
			"CODIGO       INTEGER NOT NULL," +

			"CONTIP       CHAR," +
			"CONCOD       INTEGER," +

			"NOMBREF      CHAR(40) NOT NULL," +
			"NOMBREC      CHAR(40)," +
			"DOMICILIO    CHAR(40)," +
			"DOMICILIO2   CHAR(40)," +
			"CPOSTAL      CHAR(8)," +
			"POBLACION    CHAR(40)," +
			"PROVINCIA    CHAR(40)," +
			"PAIS         CHAR(40)," +
			"EMAIL        CHAR(120)," +

			"DNICIF       CHAR(15)," +
			"TIPONIF      INTEGER," +

			"RECC         BIT NOT NULL," +
			"ISP          BIT NOT NULL," +
			"SERVICIOS    BIT NOT NULL," +
			"CODPAIS      CHAR(2)," +

			"CONSUMO      DECIMAL(2) NOT NULL," +
			"CONSUMO1     DECIMAL(2) NOT NULL," +
			"CONSUMO2     DECIMAL(2) NOT NULL," +
			"CONSUMO3     DECIMAL(2) NOT NULL," +
			"CONSUMO4     DECIMAL(2) NOT NULL," +
			"ALQUILER     DECIMAL(2) NOT NULL," +
			"ALQUILER1    DECIMAL(2) NOT NULL," +
			"ALQUILER2    DECIMAL(2) NOT NULL," +
			"ALQUILER3    DECIMAL(2) NOT NULL," +
			"ALQUILER4    DECIMAL(2) NOT NULL," +
			"TRANSMISION  DECIMAL(2) NOT NULL," +
			"TRANSMISION1 DECIMAL(2) NOT NULL," +
			"TRANSMISION2 DECIMAL(2) NOT NULL," +
			"TRANSMISION3 DECIMAL(2) NOT NULL," +
			"TRANSMISION4 DECIMAL(2) NOT NULL," +

			"EFECTIVO     DECIMAL(2) NOT NULL," +
			"TOTALRECC    DECIMAL(2) NOT NULL," +

			"PRIMARY KEY (TIPO,CODIGO)," +

			"UNIQUE (TIPO,DNICIF,CONTIP,CONCOD,RECC,ISP,SERVICIOS," +
			       "CODIGO)," +

			"UNIQUE (TIPO,NOMBREF,CODIGO))");

	}

	private
	void createFacturasTable ()
		throws SQLException {

		// One row per invoice behind a #CONSUMOS row, linked by TIPO and CODIGO, the pair nextRow
		// reads them back by. The key also includes ANYO, SERIE and NUMERO, so one invoice cannot
		// be stored twice for the same subject.
		statement.executeUpdate (
			"CREATE TABLE #FACTURAS (" +

			"TIPO       CHAR NOT NULL," +
			"CODIGO     INTEGER NOT NULL," +
			"ANYO       INTEGER NOT NULL," +
			"SERIE      CHAR(2) NOT NULL," +
			"NUMERO     INTEGER NOT NULL," +
			"FECHAREG   DATE NOT NULL," +
			"DOCUMENTO  CHAR(20)," +
			"FECHADOC   DATE NOT NULL," +
			"IMPORTEFAC DECIMAL(2) NOT NULL," +

			"PRIMARY KEY (TIPO,CODIGO,ANYO,SERIE,NUMERO))");

	}

	private
	void setTypeNames (
			String _type) {

		// C, P and A each select their own type table and label; null and S leave both null.
		if ("C".equals (_type)) {

			typeTable =
				"CLITIPOS";

			typeLabel =
				"CLIENTE";

		} else if ("P".equals (_type)) {

			typeTable =
				"PROTIPOS";

			typeLabel =
				"PROVEEDOR";

		} else if ("A".equals (_type)) {

			typeTable =
				"ACRTIPOS";

			typeLabel =
				"ACREEDOR";

		} else {

			assert _type == null
				|| "S".equals (_type);

			typeLabel =
			typeTable =
				null;
		}

	}

	private
	void buildInvoiceQueries (
			XDate _fromDate,
			XDate _toDate,
			String _type,
			Integer _code,
			String _filterValue,
			XDate _invoiceFrom,
			XDate _invoiceTo)
		throws SQLException {

		// Type null reads both books; C reads only REP, and S, P or A read only SOP.
		if (_type == null || _type.equals ("C")) {

			repQuery =
				buildInvoiceQuery (
					"REP",
					_fromDate,
					_toDate,
					_type,
					_code,
					_filterValue,
					_invoiceFrom,
					_invoiceTo);

		}

		if (_type == null
				|| _type.equals ("S")
				|| _type.equals ("P")
				|| _type.equals ("A")) {

			sopQuery =
				buildInvoiceQuery (
					"SOP",
					_fromDate,
					_toDate,
					_type,
					_code,
					_filterValue,
					_invoiceFrom,
					_invoiceTo);

			// DUA rows are read only outside models 347 and 349.
			if(!is347 && !is349) {

				duaQuery =
					buildDuaQuery (
						_fromDate,
						_toDate,
						_type,
						_code,
						_filterValue,
						_invoiceFrom,
						_invoiceTo);

			}

		}

	}

	private
	SQLQuery buildInvoiceQuery (
			String _sop,
			XDate _fromDate,
			XDate _toDate,
			String _type,
			Integer _code,
			String _filterValue,
			XDate _invoiceFrom,
			XDate _invoiceTo)
		throws SQLException {

		// _sop is REP or SOP and names both tables; SOP gives IVASOP and its series table IVASSOP,
		// aliased S.
		boolean isSop =
			_sop.equals ("SOP");

		String t0 =
			"IVA" + _sop,
			t1 =
			"IVAS" + _sop;

		StringBuilder
			query =
				new StringBuilder ();

		query.append (
			"SELECT " +
			"ANYO," +
			"SERIE," +
			"NUMERO," +
			"FECHAREG," +
			"DOCUMENTO," +
			"FECHADOC," +
			"CONTIP," +
			"CONCOD," +
			"CAMBIO," +
			"IMPRET," +
			"BASEEX," +
			"GASTOSF");

		// Only SOP rows carry the contact's name and tax id on the invoice itself; buildContactRow
		// uses them when NOMBREF is not null.
		if (isSop) {

			query.append (
				",NOMBREF," +
				"CODPAIS," +
				"TIPONIF," +
				"DNICIF," +
				"RECC");

		}

		// Five tax slots, each with base, rate and amount for VAT and for surcharge; slot 1 is
		// IVABIM1, IVAPOR1, IVAIMP1, RECBIM1, RECPOR1 and RECIMP1.
		for (int i = 1; i <= 5; i++) {

			query.append (

				",IVABIM" + i +
				",IVAPOR" + i +
				",IVAIMP" + i +

				",RECBIM" + i +
				",RECPOR" + i +
				",RECIMP" + i);

		}

		query.append (
			",S.ISP," +
			"S.SERVICIOS," +
			"S.TIPOPER," +
			"S.TIPOFAC," +
			"S.INMUEBLE," +
			"F.TIPO");

		query.append (
			" FROM " + t0 + "," + t1 + " S,FORMASPAGO F");

		// Under 347 the supplier and creditor withholding types are joined, so an invoice with
		// withholding is kept only when its type has IVA347 set.
		if (is347 && isSop) {

			query.append (
				",PROVEEDORES P,TIPOSRET PT");

			query.append (
				",ACREEDORES A,TIPOSRET AT");

		}

		if (! isSop) {

			query.append (
				",IVANUL N");

		}

		query.append (
			" WHERE SERIE=S.CODIGO AND FORMAPAGO=F.CODIGO");

		if (is347 && isSop) {

			query.append (
				" AND CONTIP*=P.TIPO AND CONCOD*=P.CODIGO" +
				" AND P.TIPORET=PT.CODIGO" +
				" AND CONTIP*=A.TIPO AND CONCOD*=A.CODIGO" +
				" AND A.TIPORET=AT.CODIGO");

		}

		if (! isSop) {

			query.append (
				" AND ANYO*=N.ANYO AND SERIE*=N.SERIE" +
				" AND NUMERO*=N.NUMERO AND N.ANYO=NULL");

		}

		// TIPOFAC D is treated in opposite ways: under 347 it is kept even with DIFANYO set, and
		// otherwise it is always excluded.
		if (is347) {

			query.append (
				" AND (DIFANYO=NULL OR S.TIPOFAC='D')");

			query.append (
				" AND S.TIPOREG<>'I' AND S.TIPOPER='N'");

			if (isSop) {

				query.append (
					" AND (IMPRET=0" +
					" OR PT.IVA347=TRUE OR AT.IVA347=TRUE)");

			}

		} else {

			query.append (
				" AND S.TIPOFAC<>'D'");

		}

		if (is349) {

			query.append (
				" AND S.TIPOPER='I'");

		} else if (isSop) {

			query.append (
				" AND (S.TIPOPER<>'X' OR NOT S.DUA)");

		}

		if (_invoiceFrom != null) {

			query.append (
				" AND FECHADOC>='" + _invoiceFrom + "'");

		}

		if (_invoiceTo != null) {

			query.append (
				" AND FECHADOC<='" + _invoiceTo + "'");

		}

		if (_type != null
				&& ! "S".equals (_type)) {

			query.append (
				" AND CONTIP='" + _type + "'");

			if (_code != null) {

				query.append (
					" AND CONCOD=" + _code);

			}

		}

		// With a series filter the ordering leads with SERIE, and the INDEX clause lists SERIE=?
		// before the FECHAREG bounds; without a filter FECHAREG leads. The date bounds are strict,
		// and the ? becomes parameter 1, bound below.
		if (_filterValue == null) {

			query.append (
				" ORDER BY FECHAREG,ANYO,SERIE,NUMERO INDEX ");

		} else {

			query.append (
				" ORDER BY SERIE,FECHAREG,ANYO,NUMERO");

			query.append (
				" INDEX SERIE=?,");

		}

		query.append (
			"FECHAREG>'" + _fromDate + "'," +
			"FECHAREG<'" + _toDate + "'");

		SQLQuery
			result =
				newQuery (
					query.toString ());

		if (_filterValue != null)
			result.set (
				1,
				_filterValue);

		return result;

	}

	private
	SQLQuery buildDuaQuery (
			XDate _fromDate,
			XDate _toDate,
			String _type,
			Integer _code,
			String _filterValue,
			XDate _invoiceFrom,
			XDate _invoiceTo)
		throws SQLException {

		// This query selects no CAMBIO, so accumulate reads DUABASEEX, DUABIM and DUAIMP as
		// stored, without conversion.
		StringBuilder
			query =
				new StringBuilder ();

		query.append (
			"SELECT " +
			"ANYO," +
			"SERIE," +
			"NUMERO," +
			"DOCUMENTO," +
			"FECHADOC," +
			"CONTIP," +
			"CONCOD," +
			"NOMBREF," +
			"CODPAIS," +
			"TIPONIF," +
			"DNICIF," +
			"DUAFECHAREG," +
			"DUABASEEX");

		for (int i = 1; i <= 5; i++) {

			query.append (
				",DUABIM" + i +
				",DUAIMP" + i);

		}

		query.append (
			",S.TIPOPER," +
			"S.TIPOFAC," +
			"F.TIPO ");

		query.append (
			"FROM IVASOP,IVASSOP S,FORMASPAGO F ");

		query.append (
			"WHERE SERIE=S.CODIGO AND FORMAPAGO=F.CODIGO");

		query.append (
			" AND S.TIPOFAC<>'D' AND S.TIPOPER='X' AND S.DUA");

		// Here the series filter sits in WHERE, unlike in buildInvoiceQuery, and the ordering and
		// INDEX bounds use DUAFECHAREG.
		if (_filterValue != null) {

			query.append (
				" AND SERIE=?");

		}

		if (_invoiceFrom != null) {

			query.append (
				" AND FECHADOC>='" + _invoiceFrom + "'");

		}

		if (_invoiceTo != null) {

			query.append (
				" AND FECHADOC<='" + _invoiceTo + "'");

		}

		if (_type != null
				&& ! "S".equals (_type)) {

			query.append (
				" AND CONTIP='" + _type + "'");

			if (_code != null) {

				query.append (
					" AND CONCOD=" + _code);

			}

		}

		query.append (
			" ORDER BY DUAFECHAREG,ANYO,SERIE,NUMERO ");

		query.append (
			"INDEX DUAFECHAREG>'" + _fromDate + "'," +
			"DUAFECHAREG<'" + _toDate + "'");

		SQLQuery
			result =
				newQuery (
					query.toString ());

		if (_filterValue != null)
			result.set (
				1,
				_filterValue);

		return result;

	}

	private
	void buildPaymentQueries (
			XDate _fromDate,
			XDate _toDate,
			String _type,
			Integer _code)
		throws SQLException {

		if (_type == null
				|| _type.equals ("C")) {

			buildCobrosQuery (
				_fromDate,
				_toDate,
				_code);

		}

		if (_type == null
				|| _type.equals ("S")
				|| _type.equals ("P")
				|| _type.equals ("A")) {

			buildPagosQuery (
				_fromDate,
				_toDate,
				_type,
				_code);

		}

	}

	private
	void buildCobrosQuery (
			XDate _fromDate,
			XDate _toDate,
			Integer _code)
		throws SQLException {

		StringBuilder
			query =
				new StringBuilder ();

		// Collections joined with contact type C and TIPONIF 1, with SITUACION 2 and no GESTIPO or
		// GRUPO.
		query.append (
			"SELECT CLIENTE,CAMBIO,IMPORTE " +
			"FROM COBROS,CONTACTOS C " +
			"WHERE 'C'=C.TIPO AND CLIENTE=C.CODIGO AND C.TIPONIF=1 " +
			"AND GESTIPO=NULL AND SITUACION='2' AND GRUPO=NULL");

		if (_code != null) {

			query.append (
				" AND CLIENTE=" + _code);

		}

		query.append (
			" ORDER BY FECHAPAG,CODIGO INDEX");

		query.append (
			" FECHAPAG>'" + _fromDate + "',FECHAPAG<'" + _toDate + "'");

		cobrosQuery =
			newQuery (
				query.toString ());

	}


	private
	void buildPagosQuery (
			XDate _fromDate,
			XDate _toDate,
			String _type,
			Integer _code)
		throws SQLException {

		StringBuilder
			query =
				new StringBuilder ();

		// Each payment is joined through PAGOSIVA to the supplier invoice it settles and carries
		// that invoice's name and tax id, which buildContactRow prefers; both the contact and the
		// invoice must have TIPONIF 1.
		query.append (
			"SELECT CONTIP,CONCOD,CAMBIO,IMPORTE," +
			"I.NOMBREF,I.CODPAIS,I.TIPONIF,I.DNICIF " +
			"FROM PAGOS,CONTACTOS C,PAGOSIVA P,IVASOP I " +
			"WHERE CONTIP=C.TIPO AND CONCOD=C.CODIGO AND " +
			"CODIGO*=P.PAGO AND P.ANYO=I.ANYO AND " +
			"P.SERIE=I.SERIE AND P.NUMERO=I.NUMERO AND " +
			"C.TIPONIF=1 AND I.TIPONIF=1 AND " +
			"BANCO=NULL AND SITUACION='2'");

		if (_type != null
				&& ! _type.equals ("S")) {

			query.append (
				" AND CONTIP='" + _type + "'");

			if (_code != null) {

				query.append (
					" AND CONCOD=" + _code);

			}

		}

		query.append (
			" ORDER BY FECHAPAG,CODIGO INDEX");

		query.append (
			" FECHAPAG>'" + _fromDate + "',FECHAPAG<'" + _toDate + "'");

		pagosQuery =
			newQuery (
				query.toString ());

	}

	//------------------------------------------------------------
	// query loop

	private
	String typeCodeOf (
			SQLQuery _query) {

		// Maps a query to the #CONSUMOS TIPO: R for issued invoices and collections, S for
		// supplier invoices, DUA rows and payments. Any other query throws AssertionError.
		if (_query == repQuery
				|| _query == cobrosQuery)
			return "R";

		if (_query == sopQuery
				|| _query == duaQuery
				|| _query == pagosQuery)
			return "S";

		throw new AssertionError ();

	}

	/**
	 * Splits the query into runs of consecutive rows sharing the contact and all three flags;
	 * accumulate consumes each run, and one #CONSUMOS row gets the sums. Because rows are ordered
	 * by date, one contact can form many runs, and later runs find the existing code and are added
	 * by updateConsumo.
	 */
	private
	void processInvoices (
			int _stepNumber,
			SQLQuery _query,
			boolean _isCash)
		throws SQLException {

		// DUA rows are dated by DUAFECHAREG, which the progress log reads.
		String
			type =
				typeCodeOf (
					_query),
			dateColumn =
				_query != duaQuery
					? "FECHAREG"
					: "DUAFECHAREG";

		// Index 0 holds the run total and 1 to 4 the quarter from getQuarter; efectivo is a
		// one-element array so accumulate can add into it.
		BigDecimal[]
			consumo =
				new BigDecimal[5],

			alquiler =
				new BigDecimal[5],

			transmision =
				new BigDecimal[5];

		BigDecimal[]
			efectivo =
				new BigDecimal[1];

		boolean
			reverseCharge,
			recc,
			service;

		Integer
			existingId,
			consumoId;

		SQLRow
			contactRow;

		_query.run ();

		while (_query.hasNext ()) {

			log (
				"Paso " + _stepNumber + ":  "
				+ _query.getDate (
					dateColumn).getDMY ());

			String
				_tipo =
					_query.getString (
						"CONTIP");

			Integer
				_codigo =
					(Integer)
					_query.get (
						"CONCOD");

			// The flags are read from the first row of the run; accumulate stops at the first row
			// where one differs, so the next iteration starts a new run.
			reverseCharge =
				isReverseCharge (
					_query);

			recc =
				isRecc (
					_query);

			service =
				isServicio (
					_query);

			// isInFilter has already skipped a rejected contact's following rows, so continue does
			// not revisit them.
			if (! isInFilter (
					_query,
					_tipo,
					_codigo))
				continue;

			contactRow =
				buildContactRow (
					_query,
					_tipo,
					_codigo);

			existingId =
				findConsumoCode (
					type,
					recc,
					reverseCharge,
					service,
					contactRow);

			consumoId =
				existingId;

			// A fresh code is taken now, because accumulate needs it for the #FACTURAS rows before
			// the #CONSUMOS insert happens.
			if (consumoId == null) {

				consumoId =
					sequence ++;

			}

			// Reset for each run, since updateConsumo adds these values as deltas and leftovers
			// would be counted twice.
			for (int i = 0; i < 5; i++) {

				consumo[i] =
				alquiler[i] =
				transmision[i] =
					Constants.ZERO;

			}

			efectivo[0] =
				Constants.ZERO;

			accumulate (
				_query,
				recc,
				reverseCharge,
				service,
				consumoId,
				_tipo,
				_codigo,
				consumo,
				alquiler,
				transmision,
				efectivo,
				_isCash);

			if (existingId == null) {

				// TOTALRECC is zero for invoice runs; only processCashBasis fills it.
				insertConsumo (
					type,
					recc,
					reverseCharge,
					service,
					consumoId,
					contactRow,
					consumo,
					alquiler,
					transmision,
					efectivo [0],
					Constants.ZERO);

			} else {

				updateConsumo (
					type,
					consumoId,
					consumo,
					alquiler,
					transmision,
					efectivo [0],
					Constants.ZERO);

			}

		}

	}

	/**
	 * Each collection or payment row adds its euro IMPORTE to EFECTIVO of its subject. The null
	 * arrays make bindAmounts bind zeros, so CONSUMO and the building totals stay untouched.
	 */
	private
	void processPayments (
			SQLQuery _query)
		throws SQLException {

		String
			contactType,
			type =
				typeCodeOf (
					_query);

		BigDecimal
			amount;

		Integer
			existingId,
			consumoId;

		SQLRow
			contactRow;

		int
			stepNumber =
				1;

		String
			message =
				"Leyendo " + (
					_query == cobrosQuery
						? "Cobros"
						: "Pagos");

		_query.run ();

		while (_query.hasNext ()) {

			progress (
				message,
				stepNumber ++);

			// Collections only concern customers, so the type is fixed to C and the code is read
			// from CLIENTE.
			contactType =
				_query == cobrosQuery
					? "C"
					: _query.getString (
						"CONTIP");

			Integer
				_codigo =
					_query.getInteger (
						_query == cobrosQuery
							? "CLIENTE"
							: "CONCOD");

			// These helpers return true only for repQuery, sopQuery or, through is349, services.
			// With model 347, which setArguments asserts for invoice type C, all three are false
			// here.
			boolean
				reverseCharge =
					isReverseCharge (
						_query);

			boolean
				recc =
					isRecc (
						_query);

			boolean
				service =
					isServicio (
						_query);

			if (isInFilter (
					_query,
					contactType,
					_codigo)) {

				contactRow =
					buildContactRow (
						_query,
						contactType,
						_codigo);

				existingId =
					findConsumoCode (
						type,
						recc,
						reverseCharge,
						service,
						contactRow);

				consumoId =
					existingId;

				if (consumoId == null) {

					consumoId =
						sequence ++;

				}

				amount =
					getAmountInEuros (
						_query,
						"IMPORTE");

				if (existingId == null) {

					insertConsumo (
						type,
						recc,
						reverseCharge,
						service,
						consumoId,
						contactRow,
						null,
						null,
						null,
						amount,
						Constants.ZERO);

				} else {

					updateConsumo (
						type,
						consumoId,
						null,
						null,
						null,
						amount,
						Constants.ZERO);

				}

			}

			// Advanced here in every case, since isInFilter skips no rows for payment queries.
			_query.next ();

		}

	}

	/**
	 * Without filterIds every contact passes. Otherwise ContactFilter decides from the type table
	 * and code. When an invoice row is rejected, all following rows with the same CONTIP and
	 * CONCOD are consumed, so the caller resumes at the next contact.
	 */
	private
	boolean isInFilter (
			SQLQuery _query,
			String _tipo,
			Integer _codigo)
		throws SQLException {

		if (filterIds == null)
			return true;

		if (contactFilter == null) {

			contactFilter =
				new ContactFilter ();

			contactFilter.setParent (
				this);

		}

		if (contactFilter.accepts (
				typeTable,
				typeLabel,
				_codigo,
				excludeAlternate,
				filterIds))
			return true;

		// skip the remaining rows of the rejected contact
		if (_query == repQuery
				|| _query == sopQuery
				|| _query == duaQuery) {

			while (matchesCurrent (
					_query,
					_tipo,
					_codigo)) {

				_query.next ();

			}

		}

		return false;

	}

	/**
	 * Adds each cash-basis row with nonzero IMPORTE and CAMBIO to TOTALRECC of an S subject
	 * flagged RECC, using CashBasisHelper.computeAmount. The three arrays stay zero throughout, so
	 * only TOTALRECC changes.
	 */
	private
	void processCashBasis (
			XDate _fromDate,
			XDate _toDate,
			String _type,
			Integer _code)
		throws SQLException {

		BigDecimal[]
			consumo =
				new BigDecimal [5],

			alquiler =
				new BigDecimal [5],

			transmision =
				new BigDecimal [5];

		BigDecimal
			consumoEfectivo;

		for (int i = 0; i < 5; i++) {

			consumo[i] =
			alquiler[i] =
			transmision[i] =
				Constants.ZERO;

		}

		SQLQuery
			cashBasisQuery =
				cashBasisHelper.openQuery (
					_fromDate,
					_toDate,
					_type,
					_code);

		while (cashBasisQuery.hasNext ()) {

			BigDecimal
				importe =
					cashBasisQuery.getBigDecimal (
						"IMPORTE"),
				cambio =
					cashBasisHelper.getCambio (
						cashBasisQuery),
				gastos =
					cashBasisHelper.getGastos (
						cashBasisQuery);

			// Rows with a zero amount or a zero rate are skipped, but the loop still advances past
			// them at its end.
			if (importe.signum () != 0
					&& cambio.signum () != 0) {

				consumoEfectivo =
					cashBasisHelper.computeAmount (
						importe,
						cambio,
						gastos);

				// The contact comes from the I.-prefixed columns of the helper's query;
				// buildContactRow uses them when I.NOMBREF is not null and otherwise looks up
				// CONTACTOS.
				SQLRow contactRow = buildContactRow (cashBasisQuery, cashBasisQuery.getString ("I.CONTIP"), cashBasisQuery.getInteger ("I.CONCOD"));
				// Keyed as RECC only, so these totals land on the same row as that contact's RECC
				// supplier invoices.
				Integer existingId = findConsumoCode ("S", true, false, false, contactRow);
				Integer consumoId = existingId;
				if(consumoId == null) {
					consumoId = sequence++;
				}

				if (existingId == null) {

					insertConsumo (
						"S",
						true,
						false,
						false,
						consumoId,
						contactRow,
						consumo,
						alquiler,
						transmision,
						Constants.ZERO,
						consumoEfectivo);

				} else {

					updateConsumo (
						"S",
						consumoId,
						consumo,
						alquiler,
						transmision,
						Constants.ZERO,
						consumoEfectivo);

				}

			}

			cashBasisQuery.next ();

		}

	}

	/**
	 * Looks up an existing #CONSUMOS row by TIPO, the three flags and either the tax key from
	 * getTaxKey or, without one, the contact type and code. Only the first match is read, hence
	 * the fetch size of 1.
	 */
	private
	Integer findConsumoCode (
			String _type,
			boolean _isRecc,
			boolean _isReverseCharge,
			boolean _isService,
			SQLRow _contactRow)
		throws SQLException {

		if (consumoSelect == null) {

			consumoSelect =
				prepareStatement (
					"SELECT CONTIP,CONCOD,CODIGO FROM #CONSUMOS ORDER BY" +
					" TIPO,DNICIF,CONTIP,CONCOD,RECC,ISP,SERVICIOS,CODIGO" +
					" INDEX" +
					" TIPO=?," +
					"DNICIF=?," +
					"CONTIP=?," +
					"CONCOD=?," +
					"RECC=?," +
					"ISP=?," +
					"SERVICIOS=?");

			consumoSelect.setFetchSize (1);

		}

		String
			dnicif =
				getTaxKey (
					_contactRow);

		// With a tax key, CONTIP and CONCOD are bound as null, the same split insertConsumo
		// stores. Two suppliers with tax key X1 and equal flags therefore share one row.
		Object
			tipo =
				dnicif == null
					? _contactRow.get ("TIPO")
					: null;

		Object
			codigo =
				dnicif == null
					? _contactRow.get ("CODIGO")
					: null;

		int i = 1;
		consumoSelect.setObject (i++, _type);
		consumoSelect.setObject (i++, dnicif);
		consumoSelect.setObject (i++, tipo);
		consumoSelect.setObject (i++, codigo);
		consumoSelect.setObject (i++, _isRecc);
		consumoSelect.setObject (i++, _isReverseCharge);
		consumoSelect.setObject (i++, _isService);

		ResultSet rs = consumoSelect.executeQuery ();

		if (rs.next ())
			return (Integer)
				rs.getObject ("CODIGO");

		return null;

	}

	/**
	 * Consumes consecutive rows while the contact and all three flags stay the same, adding each
	 * invoice's signed euro total into the arrays and, with withInvoices, writing one #FACTURAS
	 * row per invoice. It leaves the query on the first row of the next run, or exhausted.
	 */
	private
	void accumulate (
			SQLQuery _query,
			boolean _isRecc,
			boolean _isReverseCharge,
			boolean _isService,
			Integer _consumoId ,
			String _tipo ,
			Integer _codigo,
			BigDecimal[] _consumo,
			BigDecimal[] _alquiler,
			BigDecimal[] _transmision,
			BigDecimal[] _efectivo,
			boolean _isCash)
		throws SQLException {

		while (matchesCurrent (
                _query,
                _tipo,
                _codigo)
                && _isRecc == isRecc (
                _query)
				&& _isReverseCharge == isReverseCharge (
						_query)
				&& _isService == isServicio (
						_query)) {

			boolean
				isDua =
					_query == duaQuery;

			BigDecimal
				amount;

			// DUA rows start from their stored exempt base; other rows start from the exempt base
			// plus financial expenses, each converted by getAmountInEuros.
			if (isDua) {

				assert ! is349;

				amount =
					_query.getBigDecimal (
						"DUABASEEX");

			} else {

				amount =
					getAmountInEuros (
						_query,
						"BASEEX").add (
						getAmountInEuros (
							_query,
							"GASTOSF"));
			}

			for (int i = 1; i <= 5; i++) {

				if (isDua) {

					assert ! is349;

					amount =
						amount.add (_query.getBigDecimal (
							"DUABIM" + i)).add (
								_query.getBigDecimal (
									"DUAIMP" + i));

				} else {

					amount =
						amount.add (getAmountInEuros (
							_query,
							"IVABIM" + i));

					// Tax and surcharge are added except under 349 and for reverse-charge invoices
					// under 347. Base 100, VAT 21 and no surcharge give 121 normally and 100 under
					// 349.
					if (! is349
							&& ! (is347 && _isReverseCharge)) {

						amount =
							amount.add (getTaxAmount (
									_query,
									"IVA",
									i)).add (
							getTaxAmount (
								_query,
								"REC",
								i));

						// For supplier invoices with nonDeductibleVat, each surcharge base RECBIM
						// is added on top.
						if (_query == sopQuery
								&& nonDeductibleVat) {

							amount =
								amount.add (
									getAmountInEuros (_query, "RECBIM" + i));
						}

					}

				}

			}

			// TIPOFAC X makes the amount negative, so 121 becomes -121, before withholding,
			// quarters and cash are applied.
			if (_query.getString ("S.TIPOFAC").equals ("X"))
				amount =
					amount.negate ();

			if (is347) {

				// Under 347 the IMPRET withholding is subtracted; 121 with IMPRET 15 becomes 106.
				amount =
					amount.subtract (
						getAmountInEuros (
							_query,
							"IMPRET"));

				int quarter =
					getQuarter (
						_query.getDate ("FECHAREG"));

				String buildingType =
					_query.getString ("S.INMUEBLE");

				// RECC runs still add to the CONSUMO total at index 0 below, but not to the
				// quarters.
				if (! _isRecc) {

					_consumo[quarter] =
						_consumo[quarter].add (amount);

				}

				// INMUEBLE A adds to ALQUILER and T to TRANSMISION, in both the total and the
				// quarter, on top of CONSUMO.
				if ("A".equals (buildingType)) {

					_alquiler[0] =
						_alquiler[0].add (amount);

					_alquiler[quarter] =
						_alquiler[quarter].add (amount);

				} else if ("T".equals (buildingType)) {

					_transmision[0] =
						_transmision[0].add (amount);

					_transmision[quarter] =
						_transmision[quarter].add (amount);

				}

			}

			_consumo[0] =
				_consumo[0].add (amount);

			// Only when invoice type F was chosen, and only for payment forms whose F.TIPO is 5.
			if (_isCash
					&& _query.getInt ("F.TIPO") == 5)
				_efectivo[0] =
					_efectivo[0].add (amount);

			// The #FACTURAS row stores the same signed amount, under the TIPO from typeCodeOf that
			// the #CONSUMOS row uses.
			if (withInvoices) {

				insertFactura (
					_query,
					_consumoId,
					amount,
					isDua);

			}

			_query.next ();

		}

	}

	private
	boolean matchesCurrent (
			SQLQuery _query,
			String _tipo,
			Integer _codigo) {

		// False once the query is exhausted; otherwise compares CONTIP and CONCOD of the current
		// row with the run's contact, calling equals on _tipo and _codigo, so neither may be null.
		return _query.hasNext ()
			&& _tipo.equals (_query.get ("CONTIP"))
			&& _codigo.equals (_query.get ("CONCOD"));

	}

	// ------------------------------------------------------------
	// helpers

	private
	SQLRow buildContactRow (
			SQLQuery _query,
			String _tipo,
			Integer _codigo)
		throws SQLException {

		// Fills the row from one of three sources, in order: name and tax fields carried on SOP or
		// DUA rows; the I.-prefixed fields of other queries except collections; otherwise a
		// CONTACTOS lookup, which alone also supplies address and email.
		SQLRow row = new SQLRow(contactColumns);

		row.set("TIPO", _tipo);
		row.set("CODIGO", _codigo);

		// A null NOMBREF on the invoice falls through to the CONTACTOS lookup.
		if ((_query == sopQuery || _query == duaQuery) && _query.get ("NOMBREF") != null) {

			row.set ("NOMBREF", _query);
			row.set ("CODPAIS", _query);
			row.set ("TIPONIF", _query);
			row.set ("DNICIF", _query);

		} else if (_query != repQuery
				&& _query != sopQuery
				&& _query != duaQuery
				&& _query != cobrosQuery
				&& _query.get ("I.NOMBREF") != null) {

			row.set ("NOMBREF", _query.get ("I.NOMBREF"));
			row.set ("CODPAIS", _query.get ("I.CODPAIS"));
			row.set ("TIPONIF", _query.get ("I.TIPONIF"));
			row.set ("DNICIF", _query.get ("I.DNICIF"));

		} else {

			if (contactQuery == null) {

				contactQuery =
					prepareStatement (
						"SELECT " +
						"NOMBREF," +
						"NOMBREC," +
						"DOMICILIO," +
						"DOMICILIO2," +
						"CPOSTAL," +
						"POBLACION," +
						"PROVINCIA," +
						"PAIS," +
						"EMAIL," +
						"CODPAIS," +
						"TIPONIF," +
						"DNICIF" +
						" FROM CONTACTOS" +
						" WHERE TIPO=? AND CODIGO=?");

			}

			contactQuery.setObject (
				1,
				_tipo);

			contactQuery.setObject (
				2,
				_codigo);

			// Precondition: the contact exists in CONTACTOS, since the lookup expects a row.
			ResultSet rs = contactQuery.executeQuery ();

			rs.next ();

			row.set (rs);

		}

		return row;

	}

	private
	BigDecimal getAmountInEuros (
			SQLQuery _query,
			String _column) {

		// Converts by CAMBIO unless it is exactly 1, rounding half up to cents: 10.05 at 1.5 gives
		// 15.075, stored as 15.08. At rate 1 the stored value is returned unscaled.
		BigDecimal
			amount =
				_query.getBigDecimal (
					_column),
			cambio =
				_query.getBigDecimal (
					"CAMBIO");

		if (cambio.compareTo (
				Constants.ONE) != 0)
			amount =
				amount.multiply (
					cambio).setScale (
						2,
						RoundingMode.HALF_UP);

		return amount;

	}

	private
	BigDecimal getTaxAmount (
			SQLQuery _query,
			String _prefix,
			int _i) {

		// At rate 1 the stored tax amount is used as is. Otherwise it is recomputed from the
		// converted base times the percentage: base 100 at CAMBIO 1.5 is 150.00, and at 21 percent
		// this gives 3150.00/100 = 31.50.
		if (_query.getBigDecimal (
				"CAMBIO").compareTo (
					Constants.ONE) == 0)
			return _query.getBigDecimal (
				_prefix + "IMP" + _i);

		return getAmountInEuros (
			_query,
			_prefix + "BIM" + _i).multiply (
				_query.getBigDecimal (
					_prefix + "POR" + _i)).divide (
						Constants.HUNDRED,
						2,
						RoundingMode.HALF_UP);

	}

	private
	String getEmailFor (
			String _type,
			Integer _code,
			SQLRow _contactRow)
		throws SQLException {

		// For customers, when CLIENTES has a FACMAIL column and the customer's value is not null,
		// that address is used; otherwise the contact's EMAIL is.
		if (! "P".equals (_type)
				&& ! "A".equals (_type)
				&& isFacmailEnabled ()) {

			assert "C".equals (_type);

			String facmail =
				getFacmail (_code);

			if (facmail != null)
				return facmail;

		}

		return _contactRow.getString (
			"EMAIL");

	}

	/**
	 * The column check runs once per instance; until then the Boolean stays null.
	 */
	private boolean isFacmailEnabled() throws SQLException {
		if(facmailEnabled == null) {
			facmailEnabled = columnExists("CLIENTES", "FACMAIL");
		}
		return facmailEnabled;
	}

	private
	String getFacmail (
			Integer _code)
		throws SQLException {

		// Precondition: a CLIENTES row exists for the code. A null FACMAIL is returned as null,
		// which makes getEmailFor fall back to EMAIL.
		if (facmailQuery == null) {

			facmailQuery =
				prepareStatement (
					"SELECT FACMAIL FROM CLIENTES WHERE CODIGO=?");

		}

		facmailQuery.setObject (
			1,
			_code);

		ResultSet rs =
			facmailQuery.executeQuery ();

		rs.next ();

		return rs.getString (
			"FACMAIL");

	}

	// ------------------------------------------------------------
	// sql updates

	private
	void insertConsumo (
			String _type,
			boolean _isRecc,
			boolean _isReverseCharge,
			boolean _isService,
			Integer _consumoId ,
			SQLRow _contactRow,
			BigDecimal[] _consumo,
			BigDecimal[] _alquiler,
			BigDecimal[] _transmision,
			BigDecimal _efectivo,
			BigDecimal _totalRecc)
		throws SQLException {

		// Prepared once per run. Its column order is the binding order below: 19 fields, then the
		// 15 totals, EFECTIVO and TOTALRECC, 36 parameters in all.
		if (consumoInsert == null) {

			consumoInsert =
				prepareInsert (
					"#CONSUMOS",
					"TIPO",
					"CODIGO",
					"CONTIP",
					"CONCOD",
					"NOMBREF",
					"NOMBREC",
					"DOMICILIO",
					"DOMICILIO2",
					"CPOSTAL",
					"POBLACION",
					"PROVINCIA",
					"PAIS",
					"EMAIL",
					"DNICIF",
					"TIPONIF",
					"RECC",
					"ISP",
					"SERVICIOS",
					"CODPAIS",
					"CONSUMO",
					"CONSUMO1",
					"CONSUMO2",
					"CONSUMO3",
					"CONSUMO4",
					"ALQUILER",
					"ALQUILER1",
					"ALQUILER2",
					"ALQUILER3",
					"ALQUILER4",
					"TRANSMISION",
					"TRANSMISION1",
					"TRANSMISION2",
					"TRANSMISION3",
					"TRANSMISION4",
					"EFECTIVO",
					"TOTALRECC");

		}

		String
			dnicif =
				getTaxKey (
					_contactRow),
			_tipo =
				_contactRow.getString (
					"TIPO");

		Integer
			_codigo =
				_contactRow.getInteger (
					"CODIGO");

		// A RECC subject may not also be reverse charge or a service; such a combination stops the
		// build with an SQLException naming the contact.
		if (_isRecc
				&& (_isReverseCharge
					|| _isService))
			throw new SQLException (
				"El sujeto " + _tipo + "." + _codigo + " tiene una factura " +
				"con criterio de caja, que adem\u00e1s, es inversi\u00f3n de " +
				"sujeto pasivo o prestaci\u00f3n de servicios");

		int i = 1;
		consumoInsert.setObject (i++, _type);
		consumoInsert.setObject (i++, _consumoId);
		// CONTIP and CONCOD are stored only when there is no tax key, matching what
		// findConsumoCode binds.
		consumoInsert.setObject (i++, dnicif == null ? _tipo : null);
		consumoInsert.setObject (i++, dnicif == null ? _codigo : null);
		consumoInsert.setObject (i++, _contactRow.get ("NOMBREF"));
		consumoInsert.setObject (i++, _contactRow.get ("NOMBREC"));
		consumoInsert.setObject (i++, _contactRow.get ("DOMICILIO"));
		consumoInsert.setObject (i++, _contactRow.get ("DOMICILIO2"));
		consumoInsert.setObject (i++, _contactRow.get ("CPOSTAL"));
		consumoInsert.setObject (i++, _contactRow.get ("POBLACION"));
		consumoInsert.setObject (i++, _contactRow.get ("PROVINCIA"));
		consumoInsert.setObject (i++, _contactRow.get ("PAIS"));
		consumoInsert.setObject (i++, getEmailFor (_tipo, _codigo, _contactRow));
		consumoInsert.setObject (i++, dnicif);
		consumoInsert.setObject (i++, _contactRow.get ("TIPONIF"));
		consumoInsert.setObject (i++, _isRecc);
		consumoInsert.setObject (i++, _isReverseCharge);
		consumoInsert.setObject (i++, _isService);
		consumoInsert.setObject (i++, _contactRow.get ("CODPAIS"));
		// Null arrays, as passed by processPayments, bind five zeros each.
		i = bindAmounts (consumoInsert, i, _consumo);
		i = bindAmounts (consumoInsert, i, _alquiler);
		i = bindAmounts (consumoInsert, i, _transmision);
		consumoInsert.setObject (i++, _efectivo);
		consumoInsert.setObject (i++, _totalRecc);

		consumoInsert.executeUpdate ();

	}

	private
	void updateConsumo (
			String _type,
			Integer _consumoId,
			BigDecimal[] _consumo,
			BigDecimal[] _alquiler,
			BigDecimal[] _transmision,
			BigDecimal _efectivo,
			BigDecimal _totalRecc)
		throws SQLException {

		// Adds deltas to the running totals of one row: the amounts fill parameters 1 to 17, and
		// the key TIPO, CODIGO fills 18 and 19.
		if (consumoUpdate == null) {

			consumoUpdate =
				prepareStatement (
					"UPDATE #CONSUMOS " +
					"SET CONSUMO=CONSUMO+?," +
					"CONSUMO1=CONSUMO1+?," +
					"CONSUMO2=CONSUMO2+?," +
					"CONSUMO3=CONSUMO3+?," +
					"CONSUMO4=CONSUMO4+?," +
					"ALQUILER=ALQUILER+?," +
					"ALQUILER1=ALQUILER1+?," +
					"ALQUILER2=ALQUILER2+?," +
					"ALQUILER3=ALQUILER3+?," +
					"ALQUILER4=ALQUILER4+?," +
					"TRANSMISION=TRANSMISION+?," +
					"TRANSMISION1=TRANSMISION1+?," +
					"TRANSMISION2=TRANSMISION2+?," +
					"TRANSMISION3=TRANSMISION3+?," +
					"TRANSMISION4=TRANSMISION4+?," +
					"EFECTIVO=EFECTIVO+?," +
					"TOTALRECC=TOTALRECC+? " +
					"WHERE TIPO=? AND CODIGO=?");

		}

		int i = 1;
		i = bindAmounts (consumoUpdate, i, _consumo);
		i = bindAmounts (consumoUpdate, i, _alquiler);
		i = bindAmounts (consumoUpdate, i, _transmision);
		consumoUpdate.setObject (i++, _efectivo);
		consumoUpdate.setObject (i++, _totalRecc);
		consumoUpdate.setObject (i++, _type);
		consumoUpdate.setObject (i++, _consumoId);

		int n = consumoUpdate.executeUpdate ();

		// The code came from findConsumoCode, so zero updated rows means the table no longer holds
		// it, and this is raised as an SQLException.
		if (n == 0)
			throw new SQLException ();

	}

	/**
	 * Binds five values starting at position i and returns the next free position: i 20 fills 20
	 * to 24 and returns 25. A null array binds zeros.
	 */
	private int bindAmounts(PreparedStatement statement, int i, BigDecimal[] amounts)
			throws SQLException {
		for (int k = 0; k < 5; k++) {
			statement.setObject(i++, amounts == null ? Constants.ZERO : amounts[k]);
		}
		return i;
	}

	private
	void insertFactura (
			SQLQuery _query,
			Integer _consumoId,
			BigDecimal _amount,
			boolean _isDua)
		throws SQLException {

		// Prepared once per run; TIPO and CODIGO link each invoice to its #CONSUMOS row.
		if (facturaInsert == null) {

			facturaInsert =
				prepareInsert (
					"#FACTURAS",
					"TIPO",
					"CODIGO",
					"ANYO",
					"SERIE",
					"NUMERO",
					"FECHAREG",
					"DOCUMENTO",
					"FECHADOC",
					"IMPORTEFAC");

		}

		int i = 1;
		facturaInsert.setObject (i++, typeCodeOf (_query));
		facturaInsert.setObject (i++, _consumoId);
		facturaInsert.setObject (i++, _query.get ("ANYO"));
		facturaInsert.setObject (i++, _query.get ("SERIE"));
		facturaInsert.setObject (i++, _query.get ("NUMERO"));
		// DUA invoices are recorded under their DUAFECHAREG.
		facturaInsert.setObject (i++, _query.get (_isDua ? "DUAFECHAREG" : "FECHAREG"));
		facturaInsert.setObject (i++, _query.get ("DOCUMENTO"));
		facturaInsert.setObject (i++, _query.get ("FECHADOC"));
		facturaInsert.setObject (i++, _amount);

		facturaInsert.executeUpdate();

	}

	// ------------------------------------------------------------

	private
	String getTaxKey (
			SQLRow _contactRow) {

		// For TIPONIF 2 the country code is prefixed unless already present: CODPAIS XX with
		// DNICIF 123 gives XX123, and XX123 stays as is. Other types return DNICIF unchanged,
		// possibly null.
		int type = _contactRow.getInt ("TIPONIF");
		String dnicif = _contactRow.getString ("DNICIF");
		String countryCode = _contactRow.getString ("CODPAIS");

		if (type == 2
				&& countryCode != null
				&& dnicif != null
				&& ! dnicif.startsWith (countryCode))
			dnicif = countryCode + dnicif;

		return dnicif;

	}

	private
	int getQuarter (
			XDate date) {

		// MONTH is 0-based, so months 0 to 2 give quarter 1 and 9 to 11 give 4; May is month 4,
		// and 1 + 4/3 = 2. The result indexes arrays whose slot 0 holds the total.
		if (calendar == null) {

			calendar =
				new GregorianCalendar ();

		}

		calendar.setTime (date);

		return 1 + calendar.get (
			GregorianCalendar.MONTH) / 3;

	}

	private
	boolean isReverseCharge (
			SQLQuery _query) {

		// Only issued or supplier invoices under 347 or 349 read S.ISP; DUA, payment and
		// cash-basis rows are never reverse charge.
		return (is347 || is349) &&

			(_query == repQuery
				|| _query == sopQuery)

			&& _query.getBoolean (
				"S.ISP");

	}

	private
	boolean isRecc (
			SQLQuery _query) {

		// RECC applies only to supplier invoices under 347 whose TIPOPER is N.
		return is347
			&& _query == sopQuery
			&& _query.getBoolean (
				"RECC")
			&& _query.getString (
				"S.TIPOPER").equals (
					"N");

	}

	private
	boolean isServicio (
			SQLQuery _query) {

		// Services are tracked only under 349, from the series' SERVICIOS flag.
		return is349
			&& _query.getBoolean (
				"S.SERVICIOS");

	}

	//------------------------------------------------------------
	// finalization

	private
	void buildSummary (
			BigDecimal _minimumAmount,
			BigDecimal _maximumAmount)
		throws SQLException {

		// Selects every #CONSUMOS row. When any bound applies, it joins a per-row QUERY summing
		// CONSUMO, EFECTIVO and TOTALRECC over all rows sharing TIPO, DNICIF, CONTIP and CONCOD,
		// so a subject split by flags is judged on its combined total.
		StringBuilder
			query =
				new StringBuilder ();

		query.append (
			"SELECT CODIGO," + consumoColumnList + " FROM #CONSUMOS");

		// Under 347 the caller's bounds are replaced: the minimum becomes threshold347 and there
		// is no maximum.
		if (is347) {

			_minimumAmount =
				threshold347;

			_maximumAmount =
				null;

		}

		if (_minimumAmount != null
				|| _maximumAmount != null) {

			String inputTypes =
				"'CONSUMO DECIMAL,EFECTIVO DECIMAL,TOTALRECC DECIMAL'";

			String sql =
				"'SELECT SUM(CONSUMO),SUM(EFECTIVO),SUM(TOTALRECC) FROM #CONSUMOS"
				+ " WHERE TIPO=? AND DNICIF=? AND CONTIP=? AND CONCOD=?'";

			String params = "TIPO,DNICIF,CONTIP,CONCOD";

			query.append (
				",QUERY(");

			query.append (
				inputTypes + "," + sql + "," + params + ") Q");

			query.append (
				" WHERE");

			// Without 347, a minimum of 100 and a maximum of 500 give WHERE Q.CONSUMO>=100 AND
			// Q.CONSUMO<=500. Under 347 the condition is a chain of ORs on CONSUMO, TOTALRECC and
			// EFECTIVO, each at least the bound or at most its negative.
			if (_minimumAmount != null) {

				query.append (
					" Q.CONSUMO>=" + _minimumAmount);

				if (is347) {

					query.append (
						" OR Q.CONSUMO<=-" + _minimumAmount);

					query.append (
						" OR Q.TOTALRECC>=" + _minimumAmount);

					query.append (
						" OR Q.TOTALRECC<=-" + _minimumAmount);

				}

			}

			if (_maximumAmount != null) {

				if (_minimumAmount != null) {

					query.append (
						" AND");

				}

				query.append (
					" Q.CONSUMO<=" + _maximumAmount);

			}

			if (is347) {

				query.append (
					" OR Q.EFECTIVO>=" + cashThreshold);

				query.append (
					" OR Q.EFECTIVO<=-" + cashThreshold);

			}

		}

		// Ordered by name within TIPO, with CODIGO breaking ties.
		query.append (
			" ORDER BY TIPO,NOMBREF,CODIGO");

		summaryQuery =
			newQuery (
				query.toString ());

		summaryQuery.run ();

		if (withInvoices) {

			// Prepared here but run once per subject by nextRow, which binds the TIPO and CODIGO
			// of each summary row.
			String sql =
					"SELECT ANYO,SERIE,NUMERO,FECHAREG,DOCUMENTO,FECHADOC,IMPORTEFAC" +
					" FROM #FACTURAS" +
					" ORDER BY TIPO,CODIGO" +
					" INDEX" +
					" TIPO=?,CODIGO=?";

			invoiceQuery =
				newQuery (
					sql);

		}
	}

	@Override
	public
	SQLRow nextRow ()
		throws SQLException {

		// Interleaves output: each call first drains the previous subject's invoice rows, then
		// emits the next summary row and reruns invoiceQuery for it, and returns null when both
		// are exhausted. Subjects A and B with two invoices each come out as A, A1, A2, B, B1, B2.
		String
			tipo;

		BigDecimal
			efectivo;

		outRow.setNulls ();

		if (invoiceQuery != null
				&& invoiceQuery.hasNext ()) {

			outRow.set ("ANYO", invoiceQuery);
			outRow.set ("SERIE", invoiceQuery);
			outRow.set ("NUMERO", invoiceQuery);
			outRow.set ("FECHAREG", invoiceQuery);
			outRow.set ("DOCUMENTO", invoiceQuery);
			outRow.set ("FECHADOC", invoiceQuery);
			outRow.set ("IMPORTEFAC", invoiceQuery);

			invoiceQuery.next ();

			return outRow;

		} else if (summaryQuery != null
				&& summaryQuery.hasNext ()) {

			tipo =
				summaryQuery.getString (
					"TIPO");

			efectivo =
				summaryQuery.getBigDecimal (
					"EFECTIVO");

			// Under 347, EFECTIVO of supplier-side subjects is reported as zero.
			if (is347
					&& tipo.equals ("S"))
				efectivo =
					Constants.ZERO;

			outRow.set ("TIPO", tipo);
			outRow.set ("NOMBREF", summaryQuery);
			outRow.set ("NOMBREC", summaryQuery);
			outRow.set ("DOMICILIO", summaryQuery);
			outRow.set ("DOMICILIO2", summaryQuery);
			outRow.set ("CPOSTAL", summaryQuery);
			outRow.set ("POBLACION", summaryQuery);
			outRow.set ("PROVINCIA", summaryQuery);
			outRow.set ("PAIS", summaryQuery);
			outRow.set ("EMAIL", summaryQuery);
			outRow.set ("DNICIF", summaryQuery);
			outRow.set ("TIPONIF", summaryQuery);
			outRow.set ("RECC", summaryQuery);
			outRow.set ("ISP", summaryQuery);
			outRow.set ("SERVICIOS", summaryQuery);
			outRow.set ("CODPAIS", summaryQuery);
			outRow.set ("EFECTIVO", efectivo);
			outRow.set ("TOTALRECC", summaryQuery);

			for (String prefix
					: new String[] {
						"CONSUMO",
						"ALQUILER",
						"TRANSMISION"}) {

				outRow.set (prefix, summaryQuery);

				// Quarters 1 to 4 follow each total.
				for (int i = 1; i <= 4; i++)
					outRow.set (prefix + i, summaryQuery);

			}

			if (invoiceQuery != null) {

				invoiceQuery.set (
					1,
					summaryQuery.get ("TIPO"));

				invoiceQuery.set (
					2,
					summaryQuery.get ("CODIGO"));

				// Running it now leaves this subject's invoice rows ready for the following calls.
				invoiceQuery.run ();

			}

			summaryQuery.next ();

			return outRow;

		} else {

			return null;

		}

	}

	@Override
	public
	void close () {

		// Codes restart at 1 for the next build.
		sequence = 1;

		closeQuietly (
			statement);

		statement =
			null;

		closeQuietly (
			(AutoCloseable) repQuery);

		repQuery =
			null;

		closeQuietly (
			(AutoCloseable) sopQuery);

		sopQuery =
			null;

		closeQuietly (
			(AutoCloseable) duaQuery);

		duaQuery =
			null;

		closeQuietly (
			(AutoCloseable) cobrosQuery);

		cobrosQuery =
			null;

		closeQuietly (
			(AutoCloseable) pagosQuery);

		pagosQuery =
			null;

		closeQuietly (
			(AutoCloseable) summaryQuery);

		summaryQuery =
			null;

		closeQuietly (
			(AutoCloseable) invoiceQuery);

		invoiceQuery =
			null;

		closeQuietly (
			consumoInsert);

		consumoInsert =
			null;

		closeQuietly (
			consumoUpdate);

		consumoUpdate =
			null;

		closeQuietly (
			facturaInsert);

		facturaInsert =
			null;

		closeQuietly (
			contactQuery);

		contactQuery =
			null;

		closeQuietly (
			facmailQuery);

		facmailQuery =
			null;

		closeQuietly (
			consumoSelect);

		consumoSelect =
			null;

		// These two are closed but their references are kept, so later runs reuse the same
		// objects.
		closeQuietly (
			contactFilter);

		closeQuietly (
			cashBasisHelper);

	}

}
