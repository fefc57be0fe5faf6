/*
 * Loads the company's accounting settings from the database once and serves them to the rest of
 * the program, and turns the period bounds into form validators. Construction runs the GET_EMPRESA
 * procedure into a Record, then builds one SELECT from columnList, tableList and joinCondition and
 * reads its first row. loadParams copies the company fields and that row into this object's
 * fields, and hands the same ResultSet on to TaxParams and, when a cash account exists, to
 * CashParams. The 14 period dates are shared state: index 0 is the lower bound and index 13 the
 * upper bound for the date checks and for the default date. Check failures leave the validators as
 * undeclared checked exceptions through sneakyThrow.
 */
package accounting;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.GregorianCalendar;

import lib.util.CurrentSupplier;
import lib.util.SmtpMailer;
import lib.util.Validator;
import lib.util.XDate;

public class AccountingParams
{
	private int movementLevel;
	/**
	 * Period dates: index 0 opens the span, 1 to 12 each supply a month name to monthNames, and 13
	 * closes it; checkDateRange treats both ends as inclusive.
	 */
	private XDate[] dates = new XDate[14];
	private XDate lockDate;
	private String[] monthNames = new String[14];
	/**
	 * Never assigned after this initializer, so getDefaultMargin returns 0.
	 */
	private int defaultMargin = 0;
	private String clientsAccount;
	private String creditorsAccount;
	private String suppliersAccount;
	private String banksAccount;
	private String currencySymbol;
	private Integer companyCode;
	private String companyName;
	private String taxId;
	private String countryCode;
	private String address;
	private String address2;
	private String postalCode;
	private String city;
	private String province;
	private String phones;
	private String invoiceType;
	private boolean generatesEntries;
	private TaxParams taxParams;
	private CashParams cashParams;
	private SmtpMailer mailConfig;
	private CurrentSupplier defaultDate;
	private byte[] keystore;
	/**
	 * Set only when PASSWSIG is true; otherwise it stays null even if a password is stored.
	 */
	private byte[] keystorePasswordSig;
	private boolean hasKeystorePassword;

	/**
	 * Private and never reassigned here, so hasAccountingModule returns true and hasSalesModule
	 * returns false.
	 */
	private static boolean accountingModule = true;
	private static boolean salesModule = false;

	public AccountingParams(Connection con) throws SQLException
	{
		// loadCompany runs first because the Record it fills is passed on to loadParams and
		// TaxParams.
		this(con,loadCompany(con));
	}

	public AccountingParams(Connection con, Record company) throws SQLException
	{
		System.out.println("Leyendo parámetros contables...");

		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ");
		sb.append(columnList());
		sb.append(" FROM ");
		sb.append(tableList());
		sb.append(" WHERE ");
		sb.append(joinCondition());

		// Only the first row is read; the WHERE clause pins the parameter row to code 1.
		try(Statement stm = con.createStatement()) {
			ResultSet rs = stm.executeQuery(sb.toString());
			rs.next();
			// All reading, including the reads done by TaxParams and CashParams, must finish here,
			// because leaving the try block closes the statement and with it the ResultSet.
			loadParams(rs,company);
		}
	}

	public static Record loadCompany(Connection con) throws SQLException
	{
		Record empresa = new Record(
			"CODIGO",
			"NOMBRE",
			"DNICIF",
			"CODPAIS",
			"DOMICILIO",
			"DOMICILIO2",
			"CPOSTAL",
			"POBLACION",
			"PROVINCIA",
			"TELEFONOS",
			"FACETIPO",
			"TRIBCONFIG",
			"TRIBFECHA",
			"TBAIQR"
			);

		// Runs the stored procedure and loads its first row into the Record by the column names
		// listed above.
		try(PreparedStatement stm = con.prepareStatement("CALL GET_EMPRESA"))
		{
			ResultSet rs = stm.executeQuery();
			rs.next();
			empresa.load(rs);
			return empresa;
		}
	}

	/** Texto de la columna, o null si está en blanco. */
	private static String text(Record empresa, String column)
	{
		// A zero-length field, such as an empty DNICIF, becomes null, and requiresSetup treats
		// that as a missing tax id.
		return empresa.getFieldLength(column) > 0 ? empresa.getStringField(column) : null;
	}

	private void loadParams(ResultSet rs, Record empresa) throws SQLException
	{
		companyCode = empresa.getIntegerField("CODIGO");
		companyName = empresa.getStringField("NOMBRE");
		taxId = text(empresa, "DNICIF");
		countryCode = text(empresa, "CODPAIS");
		address = text(empresa, "DOMICILIO");
		address2 = text(empresa, "DOMICILIO2");
		postalCode = text(empresa, "CPOSTAL");
		city = text(empresa, "POBLACION");
		province = text(empresa, "PROVINCIA");
		phones = text(empresa, "TELEFONOS");
		invoiceType = text(empresa, "FACETIPO");

		// The value is unboxed into an int, so NIVMOV must be non-null.
		movementLevel = (Integer)rs.getObject("PARCONT.NIVMOV");
		clientsAccount = rs.getString("PARCONT.GCLIENTES");
		suppliersAccount = rs.getString("PARCONT.GPROVEEDORES");
		creditorsAccount = rs.getString("PARCONT.GACREEDORES");
		banksAccount = rs.getString("PARCONT.GBANCOS");
		generatesEntries = rs.getBoolean("PARCONT.DOCASIENTOS");
		currencySymbol = rs.getString("MONEDAS.SIMBOLO");
		lockDate = (XDate)rs.getObject("PARCONT.FECHABLOQ");
		keystore = rs.getBytes("PARKEYSTORE.KEYSTORE");
		// This is true for any stored password bytes, even an empty array; the bytes themselves
		// are kept only when the flag below marks them as a signature.
		hasKeystorePassword = rs.getBytes("PARKEYSTORE.PASSWD") != null;
		if (rs.getBoolean("PARKEYSTORE.PASSWSIG"))
			keystorePasswordSig = rs.getBytes("PARKEYSTORE.PASSWD");

		// The column names FECHA0 to FECHA13 match the loop in columnList.
		for (int i = 0; i < 14; i++)
			dates[i] = (XDate)rs.getObject("PARCONT.FECHA" + i);
		// Must run after the dates are filled, because the names come from dates 1 to 12.
		buildMonthNames();

		taxParams = new TaxParams(rs,empresa);
		// Without a cash account, cashParams stays null, so callers of getCashParams must handle
		// null.
		if (rs.getObject("PARCYP.CUENTACAJA") != null)
			cashParams = new CashParams(rs);
		mailConfig = new SmtpMailer(rs.getString("PARPERSONAL.MAILSMTP"),
			(Integer)rs.getObject("PARPERSONAL.MAILPORT"),
			rs.getString("PARPERSONAL.MAILUSER"),
			rs.getBytes("PARPERSONAL.MAILPASS"),
			rs.getString("PARPERSONAL.MAILSECUR"),
			rs.getBoolean("PARPERSONAL.MAILTRUST"),
			rs.getString("PARPERSONAL.MAILFROM"),
			rs.getString("PARPERSONAL.MAILBCC"));
	}

	/**
	 * This list, tableList and joinCondition must stay in step. Every table qualifier used here
	 * appears in tableList, and loadParams and CashParams read these columns by their qualified
	 * labels.
	 */
	public static String columnList()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("PARCONT.NIVMOV,PARCONT.GCLIENTES,PARCONT.GPROVEEDORES,");
		sb.append("PARCONT.GACREEDORES,PARCONT.GBANCOS,PARCONT.DOCASIENTOS,");
		sb.append("MONEDAS.SIMBOLO,PARCONT.FECHABLOQ");
		for (int i = 0; i < 14; i++)
			sb.append(",PARCONT.FECHA" + i);
		sb.append(",PARIVA.DPPAGOR,PARIVA.DPPAGOS,PARIVA.GASFINR");
		sb.append(",PARIVA.GASFINS,PARIVA.RETFISR,PARIVA.RETFISS");
		sb.append(",PARIVA.DIARIOR,PARIVA.DIARIOS,PARIVA.CONPOSR");
		sb.append(",PARIVA.CONNEGR,PARIVA.CONPOSS,PARIVA.CONNEGS");
		sb.append(",PARIVA.PORRET,PARIVA.DEDUCIBLE,PARIVA.REGASIR");
		sb.append(",PARIVA.REGASIS,PARIVA.REGCOB,PARIVA.REGPAG");
		sb.append(",PARIVA.REQUIV,PARIVA.FECHABLOQ,PARIVA.RECTIFMR");
		sb.append(",PARIVA.ERRNUMR");
		sb.append(",PARIVA.REPRESENTANTE,PARIVA.REPTELEFONO");
		sb.append(",PARIVA.REPNIF,PARIVA.REPFECHAPODER,PARIVA.REPNOTARIA");
		sb.append(",PARIVA.L390ACTIVIDAD,PARIVA.L390CODIGO");
		sb.append(",PARIVA.L390EPIGRAFE");
		sb.append(",PARCYP.CUENTACAJA,PARCYP.CDIARIO,PARCYP.CCONCAJ");
		sb.append(",PARCYP.CCONBAN,PARCYP.PDIARIO,PARCYP.PCONCAJ");
		sb.append(",PARCYP.PCONBAN,PARCYP.PCONCHE,PARCYP.PCONPAG");
		sb.append(",PARCYP.RCUEFIMP,PARCYP.RCUEFDES,PARCYP.RCUDEFDES");
		sb.append(",PARCYP.RCONEFE,PARCYP.RCONTOT,PARCYP.RCONEFPAG");
		sb.append(",PARCYP.RCONEFIMP");
		// Five aliased copies of IVATIPOS, IVA1 to IVA5, each add the same six columns.
		for (int i = 1; i <= 5; i++)
		{
			sb.append(",IVA" + i + ".PORCENT,IVA" + i + ".REQUIV");
			sb.append(",IVA" + i + ".CIVAR,IVA" + i + ".CIVAS");
			sb.append(",IVA" + i + ".CRECR,IVA" + i + ".CRECS");
		}
		sb.append(",PARKEYSTORE.KEYSTORE");
		sb.append(",PARKEYSTORE.PASSWD,PARKEYSTORE.PASSWSIG");
		sb.append(",PARPERSONAL.MAILFROM,PARPERSONAL.MAILBCC");
		sb.append(",PARPERSONAL.MAILSMTP,PARPERSONAL.MAILPORT");
		sb.append(",PARPERSONAL.MAILSECUR,PARPERSONAL.MAILTRUST");
		sb.append(",PARPERSONAL.MAILUSER,PARPERSONAL.MAILPASS");
		sb.append(",BANCOS.IBAN,BANCOS.ENTIDAD,BANCOS.SUCURSAL");
		sb.append(",BANCOS.DCONTROL,BANCOS.NCUENTA,BANCOS.BIC");
		sb.append(",XB.NOMBREF,XB.DOMICILIO,XB.POBLACION,XB.CODPAIS");
		return sb.toString();
	}

	public static String tableList()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("PARCONT,MONEDAS,PARIVA,PARCYP,");
		for (int i = 1; i <= 5; i++)
			sb.append("IVATIPOS IVA").append(i).append(',');
		sb.append("PARKEYSTORE,PARPERSONAL,BANCOS,CONTACTOS XB");
		return sb.toString();
	}

	public static String joinCondition()
	{
		StringBuilder sb = new StringBuilder();
		// The *= operator is the legacy left outer join syntax, so a missing currency, tax, cash,
		// keystore, mail or contact row yields nulls instead of an empty result; BANCOS is joined
		// with plain equality.
		sb.append("CODIGO=1 ");
		sb.append("AND 1*=MONEDAS.CODIGO ");
		sb.append("AND 1*=PARIVA.CODIGO ");
		sb.append("AND 1*=PARCYP.CODIGO ");
		for (int i = 1; i <= 5; i++)
			sb.append("AND " + i + "*=IVA" + i + ".CODIGO ");
		sb.append("AND 1*=PARKEYSTORE.CODIGO ");
		sb.append("AND 1*=PARPERSONAL.CODIGO ");
		sb.append("AND PARIVA.BANCO=BANCOS.CODIGO ");
		// The contact row is matched on type 'B' and on the bank code from PARIVA.
		sb.append("AND 'B'*=XB.TIPO AND PARIVA.BANCO*=XB.CODIGO ");
		return sb.toString();
	}

	private void buildMonthNames()
	{
		// The calendar extracts each date's zero-based month, for example 2 for a date in March,
		// and that value is passed to XDate.getMes.
		GregorianCalendar gc = new GregorianCalendar();
		monthNames[0] = "Apertura";
		monthNames[13] = "Máxima";
		for (int i = 1; i < 13; i++)
		{
			// setTime takes a Date, so XDate must be one; dates 1 to 12 must be non-null.
			gc.setTime(dates[i]);
			monthNames[i] = XDate.getMes(gc.get(Calendar.MONTH));
		}
	}

	public int getMovementLevel()
	{
		return movementLevel;
	}

	public int getAdjustedLevel()
	{
		// For example, a movement level of 9 gives 5, which getCodeLength and the editor width
		// both use.
		return movementLevel-4;
	}

	public int getAccountLength()
	{
		return movementLevel;
	}

	/** Dígitos de los códigos de contactos, bancos, etc.: los de la subcuenta. */
	public int getCodeLength()
	{
		return getAdjustedLevel();
	}

	/** Editor de los códigos de cliente, proveedor, etc. en las listas. */
	public TextField getEditor()
	{
		return new NumberField(getAdjustedLevel());
	}

	public XDate periodDate(int date)
	{
		return dates[date];
	}

	public XDate getLockDate()
	{
		return lockDate;
	}

	public String getMonthName(int n)
	{
		return monthNames[n];
	}

	public int getStartYearIndex()
	{
		// Takes the yearIndex of the opening date against itself, which gives the base index.
		return DateEncoder.yearIndex(dates[0],dates[0]);
	}

	public int getYearIndex(XDate date)
	{
		return DateEncoder.yearIndex(dates[0],date);
	}

	/** Año natural de la fecha. */
	public int yearOf(XDate date)
	{
		return date.getAnyo();
	}

	public Integer getCompanyCode()
	{
		return companyCode;
	}

	public String getCompanyName()
	{
		return companyName;
	}

	public String getTaxId()
	{
		return taxId;
	}

	public String getAddress()
	{
		return address;
	}

	public String getAddress2()
	{
		return address2;
	}

	public String getPostalCode()
	{
		return postalCode;
	}

	public String getCity()
	{
		return city;
	}

	public String getProvince()
	{
		return province;
	}

	public String getPhones()
	{
		return phones;
	}

	public String getInvoiceType()
	{
		return invoiceType;
	}

	public int getDefaultMargin()
	{
		return defaultMargin;
	}

	public String getClientsAccount()
	{
		return clientsAccount;
	}

	public String getSuppliersAccount()
	{
		return suppliersAccount;
	}

	public String getCreditorsAccount()
	{
		return creditorsAccount;
	}

	public String getBanksAccount()
	{
		return banksAccount;
	}

	public boolean isGeneratesEntries()
	{
		return generatesEntries;
	}

	public String getCurrencySymbol()
	{
		return currencySymbol;
	}

	public static boolean hasAccountingModule()
	{
		return accountingModule;
	}

	public static boolean hasSalesModule()
	{
		return salesModule;
	}

	public boolean requiresSetup()
	{
		// Setup is needed when the tax id is blank, or when SII is enabled but no keystore
		// password is stored; a company that has both a tax id and a password never needs it.
		return getTaxId() == null || (!hasKeystorePassword() && getTaxParams().isSiiEnabled());
	}

	public TaxParams getTaxParams()
	{
		return taxParams;
	}

	public CashParams getCashParams()
	{
		return cashParams;
	}

	public byte[] getKeystore()
	{
		return keystore;
	}

	public byte[] getKeystorePasswordSig()
	{
		return keystorePasswordSig;
	}

	public boolean hasKeystorePassword()
	{
		return hasKeystorePassword;
	}

	private void checkDateRange(XDate date)
	{
		try
		{
			// Both bounds are inclusive, so a date equal to dates[0] or dates[13] passes.
			if (date.compareTo(dates[0]) < 0 || date.compareTo(dates[13]) > 0)
			{
				String s = "La fecha '" + date.getDMY() + "' no está comprendida ";
				s += "entre '" + dates[0].getDMY() + "' y '" + dates[13].getDMY() + "'.";
				throw new SQLException(s);
			}
		}
		catch (Throwable e)
		{
			// The SQLException escapes unchanged even though the method declares no checked
			// exception.
			throw sneakyThrow(e);
		}
	}

	public void checkDate(CurrentSupplier source)
	{
		XDate date = (XDate)source.getObject();
		// An empty field is accepted; only a date that is present gets the range check.
		if (date != null)
			checkDateRange(date);
	}

	public void checkDateInterval(CurrentSupplier date1, CurrentSupplier date2)
	{
		try
		{
			XDate fecha1 = (XDate)date1.getObject();
			XDate fecha2 = (XDate)date2.getObject();
			if (fecha1 != null)
				checkDateRange(fecha1);
			if (fecha2 != null)
				checkDateRange(fecha2);
			// Runs after both range checks, so an out-of-range date is reported first; equal dates
			// pass.
			if (fecha1 != null && fecha2 != null && fecha1.compareTo(fecha2) > 0)
				throw new SQLException("La fecha de inicio debe ser anterior o igual que la fecha de fin.");
		}
		catch (Throwable e)
		{
			throw sneakyThrow(e);
		}
	}

	public void bindDateCheck(FormValidator cc, CurrentSupplier source)
	{
		// This validator is registered against the field, unlike the interval validator, which is
		// added without one.
		cc.addValidator(source,dateValidator(source));
	}

	public Validator dateValidator(final CurrentSupplier source)
	{
		return () -> checkDate(source);
	}

	public void bindDateIntervalCheck(FormValidator cc, CurrentSupplier date1, CurrentSupplier date2)
	{
		cc.addValidator(dateIntervalValidator(date1,date2));
	}

	public Validator dateIntervalValidator(final CurrentSupplier date1, final CurrentSupplier date2)
	{
		return () -> checkDateInterval(date1,date2);
	}

	public void bindDefaultIntervalCheck(FormValidator cc, CurrentSupplier ini, CurrentSupplier fin)
	{
		// Uses ini as the year-index supplier and fin as the date, with no toggle and no warning
		// text, so an empty date passes.
		bindYearCheck(cc,ini,fin,null,null);
	}

	public void bindYearCheck(FormValidator cc, CurrentSupplier anio,
		CurrentSupplier fecha, CurrentSupplier anioAutomatica, String avisoFecha)
	{
		cc.addValidator(fecha,yearValidator(anio,fecha,anioAutomatica,avisoFecha));
	}

	public Validator yearValidator(final CurrentSupplier anio, final CurrentSupplier fecha,
		final CurrentSupplier anioAutomatica, final String avisoFecha)
	{
		return () ->
		{
			try
			{
				// A null toggle means the check always runs; otherwise it runs only while the
				// toggle yields true.
				if (anioAutomatica == null || (Boolean)anioAutomatica.getObject())
				{
					XDate date = (XDate)fecha.getObject();
					if (date == null)
					{
						// With a warning text, an empty date is an error; without one, it passes
						// silently.
						if (avisoFecha != null)
							throw new DbException(avisoFecha);
						else return;
					}
					Integer index = (Integer)anio.getObject();
					Integer newIndex = getYearIndex(date);
					// An unset year index accepts any date; otherwise the date's computed index
					// must match it, so a stored 1 against a date that indexes to 2 fails.
					if (index != null && !index.equals(newIndex))
						throw new SQLException("La fecha no está de acuerdo con el año");
				}
			}
			catch (Throwable e)
			{
				throw sneakyThrow(e);
			}
		};
	}

	public CurrentSupplier getDefaultDate()
	{
		// Created once and cached; each getObject call reads the clock again.
		if (defaultDate == null)
		{
			defaultDate = new CurrentSupplier()
			{
				public Object getObject()
				{
					XDate date = new XDate();
					// Clamps today into the period span: a date before dates[0] returns dates[0],
					// and one after dates[13] returns dates[13].
					if (date.compareTo(dates[0]) < 0)
						date = dates[0];
					else if (date.compareTo(dates[13]) > 0)
						date = dates[13];
					return date;
				}
			};
		}

		return defaultDate;
	}

	// Rethrows any exception, checked ones included, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// T is inferred as RuntimeException at each call site, and the erased cast lets the
		// original checked exception through; the return type only lets callers write throw.
		throw (T)thrown;
	}
}
