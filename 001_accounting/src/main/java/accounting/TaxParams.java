/*
 * Builds a company's tax parameters from one joined result-set row and the company record, then
 * exposes them through getters and a few setters. The constructor reads the PARIVA columns, then
 * the company's tax configuration code, then the bank columns, and finally five rate rows. The
 * configuration code (1 to 4, or null) decides which reporting modes apply. Static helpers
 * classify a code without an instance, and also build the selectable option lists for that code.
 */
package accounting;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

import bd4.jdbc.DbSession;
import lib.util.XDate;
import lib.util.XTime;

public class TaxParams
{
	private String receivedPaymentText;
	private String issuedPaymentText;
	private String receivedExpenseAccount;
	private String issuedExpenseAccount;
	private String receivedWithholdingAccount;
	private String issuedWithholdingAccount;
	private String receivedCorrectionType;
	private String representative;
	private String representativeTaxId;
	private String representativeNotary;
	private int representativePhone;
	private XDate representativePowerDate;
	private String form390Activity;
	private String form390Code;
	private String form390Heading;
	private int receivedJournal;
	private int issuedJournal;
	private int receivedPositiveAccount;
	private int receivedNegativeAccount;
	private int issuedPositiveAccount;
	private int issuedNegativeAccount;
	private BigDecimal withholdingRate;
	private BigDecimal deductiblePercent;
	private boolean receivedExpenseRegime;
	private boolean issuedExpenseRegime;
	private boolean collectionRegime;
	private boolean paymentRegime;
	private boolean requiresEquivalence;
	private boolean errorNumbering;
	private XDate lockDate;
	private String iban;
	private String bic;
	private String bankName;
	private String bankAddress;
	private String bankCity;
	private String bankCountry;
	private Integer taxConfig;
	private XDate taxConfigDate;
	private String ticketBaiQr;
	/**
	 * Has six slots so rate numbers 1 to 5 index directly; slot 0 is never filled and getVatType
	 * refuses it.
	 */
	private TaxRate[] vatTypes = new TaxRate[6];

	/**
	 * The row must carry the PARIVA, BANCOS and XB columns plus whatever TaxRate reads under the
	 * prefixes IVA1 to IVA5; empresa supplies the configuration fields.
	 */
	public TaxParams(ResultSet rs, Record empresa) throws SQLException
	{
		receivedPaymentText = rs.getString("PARIVA.DPPAGOR");
		issuedPaymentText = rs.getString("PARIVA.DPPAGOS");
		receivedExpenseAccount = rs.getString("PARIVA.GASFINR");
		issuedExpenseAccount = rs.getString("PARIVA.GASFINS");
		receivedWithholdingAccount = rs.getString("PARIVA.RETFISR");
		issuedWithholdingAccount = rs.getString("PARIVA.RETFISS");
		receivedJournal = rs.getInt("PARIVA.DIARIOR");
		issuedJournal = rs.getInt("PARIVA.DIARIOS");
		receivedPositiveAccount = rs.getInt("PARIVA.CONPOSR");
		receivedNegativeAccount = rs.getInt("PARIVA.CONNEGR");
		issuedPositiveAccount = rs.getInt("PARIVA.CONPOSS");
		issuedNegativeAccount = rs.getInt("PARIVA.CONNEGS");
		withholdingRate = rs.getBigDecimal("PARIVA.PORRET");
		deductiblePercent = rs.getBigDecimal("PARIVA.DEDUCIBLE");
		receivedCorrectionType = rs.getString("PARIVA.RECTIFMR");
		receivedExpenseRegime = rs.getBoolean("PARIVA.REGASIR");
		issuedExpenseRegime = rs.getBoolean("PARIVA.REGASIS");
		collectionRegime = rs.getBoolean("PARIVA.REGCOB");
		paymentRegime = rs.getBoolean("PARIVA.REGPAG");
		requiresEquivalence = rs.getBoolean("PARIVA.REQUIV");
		errorNumbering = rs.getBoolean("PARIVA.ERRNUMR");
		// getObject must return an XDate or null for this column, or the cast throws
		// ClassCastException.
		lockDate = (XDate)rs.getObject("PARIVA.FECHABLOQ");
		representative = rs.getString("PARIVA.REPRESENTANTE");
		representativePhone = rs.getInt("PARIVA.REPTELEFONO");
		representativeTaxId = rs.getString("PARIVA.REPNIF");
		representativePowerDate = (XDate)rs.getObject("PARIVA.REPFECHAPODER");
		representativeNotary = rs.getString("PARIVA.REPNOTARIA");
		form390Activity = rs.getString("PARIVA.L390ACTIVIDAD");
		form390Code = rs.getString("PARIVA.L390CODIGO");
		form390Heading = rs.getString("PARIVA.L390EPIGRAFE");
		// taxConfig has to be set before the next lines, because isTicketBaiEnabled reads it to
		// decide whether the QR field is loaded.
		taxConfig = empresa.getIntegerField("TRIBCONFIG");
		taxConfigDate = empresa.getDateField("TRIBFECHA");
		// The QR field is loaded only for codes 2 and 4 and stays null otherwise.
		ticketBaiQr = isTicketBaiEnabled() ? empresa.getStringField("TBAIQR") : null;

		loadBankAccount(rs);

		System.out.println("Leyendo tipos de IVA...");
		for (int i = 1; i <= 5; i++)
		{
			vatTypes[i] = new TaxRate(rs,"IVA" + i);
		}
	}

	/**
	 * A null or longer-than-four-character IBAN column is kept as it is. A shorter value is
	 * treated as a prefix and rebuilt from the separate account columns.
	 */
	private void loadBankAccount(ResultSet rs) throws SQLException
	{
		iban = rs.getString("BANCOS.IBAN");
		bic = rs.getString("BANCOS.BIC");
		bankName = rs.getString("XB.NOMBREF");
		bankAddress = rs.getString("XB.DOMICILIO");
		bankCity = rs.getString("XB.POBLACION");
		bankCountry = rs.getString("XB.CODPAIS");

		if (iban == null || iban.length() > 4)
			return;

		StringBuilder cuentaCorriente = new StringBuilder();
		cuentaCorriente.append(iban);
		// Cleared so that a rebuild which fails the length check leaves getIban returning null
		// rather than the bare prefix.
		iban = null;

		String atributo;

		// Null parts are skipped rather than appended, so a missing part shortens the result and
		// makes it fail the length check below.
		if ((atributo = rs.getString("BANCOS.ENTIDAD")) != null)
			cuentaCorriente.append(atributo);
		if ((atributo = rs.getString("BANCOS.SUCURSAL")) != null)
			cuentaCorriente.append(atributo);
		if ((atributo = rs.getString("BANCOS.DCONTROL")) != null)
			cuentaCorriente.append(atributo);
		if ((atributo = rs.getString("BANCOS.NCUENTA")) != null)
			cuentaCorriente.append(atributo);

		// For example, a four-character prefix followed by parts of 4, 4, 2 and 10 characters
		// totals 24 and is accepted; 23 or 25 characters leave iban null.
		if (cuentaCorriente.length() == 24)
			iban = cuentaCorriente.toString();
	}

	public BigDecimal getWithholdingRate()
	{
		return withholdingRate;
	}

	public boolean isReceivedExpenseRegime()
	{
		return receivedExpenseRegime;
	}

	public boolean isIssuedExpenseRegime()
	{
		return issuedExpenseRegime;
	}

	public boolean isCollectionRegime()
	{
		return collectionRegime;
	}

	public boolean isPaymentRegime()
	{
		return paymentRegime;
	}

	public boolean isRequiresEquivalence()
	{
		return requiresEquivalence;
	}

	public BigDecimal getDeductiblePercent()
	{
		return deductiblePercent;
	}

	public XDate getLockDate()
	{
		return lockDate;
	}

	public String getRepresentative()
	{
		return representative;
	}

	public int getRepresentativePhone()
	{
		return representativePhone;
	}

	public String getRepresentativeTaxId()
	{
		return representativeTaxId;
	}

	public XDate getRepresentativePowerDate()
	{
		return representativePowerDate;
	}

	public String getRepresentativeNotary()
	{
		return representativeNotary;
	}

	public String getForm390Activity()
	{
		return form390Activity;
	}

	public String getForm390Code()
	{
		return form390Code;
	}

	public String getForm390Heading()
	{
		return form390Heading;
	}

	public String getReceivedCorrectionType()
	{
		return receivedCorrectionType;
	}

	public String getIban()
	{
		return iban;
	}

	public String getBic()
	{
		return bic;
	}

	public String getBankName()
	{
		return bankName;
	}

	public String getBankAddress()
	{
		return bankAddress;
	}

	public String getBankCity()
	{
		return bankCity;
	}

	public String getBankCountry()
	{
		return bankCountry;
	}

	public void setRepresentative(String representative)
	{
		this.representative = representative;
	}

	public void setRepresentativePhone(int representativePhone)
	{
		this.representativePhone = representativePhone;
	}

	public void setRepresentativeTaxId(String representativeTaxId)
	{
		this.representativeTaxId = representativeTaxId;
	}

	public void setRepresentativePowerDate(XDate representativePowerDate)
	{
		this.representativePowerDate = representativePowerDate;
	}

	public void setRepresentativeNotary(String representativeNotary)
	{
		this.representativeNotary = representativeNotary;
	}

	public void setForm390Activity(String form390Activity)
	{
		this.form390Activity = form390Activity;
	}

	public void setForm390Code(String form390Code)
	{
		this.form390Code = form390Code;
	}

	public void setForm390Heading(String form390Heading)
	{
		this.form390Heading = form390Heading;
	}

	/**
	 * Only rates 1 to 5 exist; 0 or 6 throws IllegalArgumentException instead of returning the
	 * empty slot or going out of bounds.
	 */
	public TaxRate getVatType(int nType)
	{
		if (nType < 1 || nType > 5)
			throw new IllegalArgumentException("Los tipos de IVA válidos son del 1 al 5.");
		return vatTypes[nType];
	}

	/**
	 * Reads the code straight from the company record through a CompanyInfo that borrows the
	 * caller's session, for callers with no TaxParams instance. The try block closes that
	 * CompanyInfo on return.
	 */
	public static Integer readTaxConfig(DbSession c)
	{
		try(CompanyInfo dc = new CompanyInfo())
		{
			dc.shareConnection(c);
			return dc.loadCompany().getInteger("TRIBCONFIG");
		}
	}

	public boolean hasTaxConfig()
	{
		return taxConfig != null;
	}

	/**
	 * True when no start date is set, or when the start date is on or before the given date. For
	 * example, a start of 1 March is active on 1 March and later, but not on 28 February.
	 */
	public boolean isTaxConfigActiveOn(XDate date)
	{
		return taxConfigDate == null || taxConfigDate.compareTo(date) <= 0;
	}

	public boolean isVeriFactuMode()
	{
		return isVeriFactu(taxConfig);
	}

	public static boolean isVeriFactu(Integer cfg)
	{
		// The null test comes first, so the Integer is unboxed for comparison only when present
		// and no NullPointerException is thrown.
		return cfg!=null && cfg == 1;
	}

	public boolean isSiiEnabled()
	{
		return isSiiMode(taxConfig);
	}

	public static boolean isSiiMode(Integer cfg)
	{
		// Codes 3 and 4 both count as SII, so code 4 turns on SII and, as isTicketBaiMode shows,
		// TicketBAI as well.
		return cfg!=null && (cfg==3 || cfg==4);
	}

	public boolean isTicketBaiEnabled()
	{
		return isTicketBaiMode(taxConfig);
	}

	public static boolean isTicketBaiMode(Integer cfg)
	{
		// Codes 2 and 4 count as TicketBAI.
		return cfg!=null && (cfg==2 || cfg==4);
	}

	public String getTicketBaiQr()
	{
		return ticketBaiQr;
	}

	/**
	 * Offers the same codes 1 to 4 that the mode predicates test, with no blank entry.
	 */
	public static ComboField taxConfigOptions()
	{
		ComboField combo = new ComboField(false);
		combo.addOption("VERI*FACTU",1);
		combo.addOption("TicketBAI",2);
		combo.addOption("SII",3);
		combo.addOption("SII y TicketBAI",4);
		return combo;
	}

	/**
	 * Unlike taxConfigOptions, this starts with a blank entry mapped to null, the value for which
	 * hasTaxConfig is false and every mode test is false.
	 */
	public static OptionList taxConfigChoices()
	{
		OptionList combo = new OptionList();
		combo.addOption("",null);
		combo.addOption("VERI*FACTU",1);
		combo.addOption("TicketBAI",2);
		combo.addOption("SII",3);
		combo.addOption("SII y TicketBAI",4);
		return combo;
	}

	public static String getCurrentTimestamp()
	{
		// Date and time are both built from the same millisecond reading, so the two parts cannot
		// straddle midnight.
		long fms = System.currentTimeMillis();
		XDate fecha = new XDate(fms);
		XTime hora = new XTime(fms);
		return fecha.getYMD()+" "+hora;
	}
}
