package accounting;

import java.sql.ResultSet;
import java.sql.SQLException;

public class CashParams
{
	private String cashAccount;
	private Integer cashJournal;
	private Integer cashCounterAccount;
	private Integer bankCounterAccount;
	private Integer journal;
	private Integer cashPurchaseAccount;
	private Integer bankPurchaseAccount;
	private Integer checkPurchaseAccount;
	private Integer paymentAccount;
	private String receiptCashImport;
	private String receiptCashExpense;
	private String receiptCashDiscount;
	private Integer receiptCashEffect;
	private Integer receiptTotal;
	private Integer receiptCashPayment;
	private Integer receiptEffectImport;

	public CashParams(ResultSet rs) throws SQLException
	{
		cashAccount = rs.getString("PARCYP.CUENTACAJA");
		cashJournal = (Integer)rs.getObject("PARCYP.CDIARIO");
		cashCounterAccount = (Integer)rs.getObject("PARCYP.CCONCAJ");
		bankCounterAccount = (Integer)rs.getObject("PARCYP.CCONBAN");
		journal = (Integer)rs.getObject("PARCYP.CDIARIO");
		cashPurchaseAccount = (Integer)rs.getObject("PARCYP.PCONCAJ");
		bankPurchaseAccount = (Integer)rs.getObject("PARCYP.PCONBAN");
		checkPurchaseAccount = (Integer)rs.getObject("PARCYP.PCONCHE");
		paymentAccount = (Integer)rs.getObject("PARCYP.PCONPAG");
		receiptCashImport = rs.getString("PARCYP.RCUEFIMP");
		receiptCashExpense = rs.getString("PARCYP.RCUEFDES");
		receiptCashDiscount = rs.getString("PARCYP.RCUDEFDES");
		receiptCashEffect = (Integer)rs.getObject("PARCYP.RCONEFE");
		receiptTotal = (Integer)rs.getObject("PARCYP.RCONTOT");
		receiptCashPayment = (Integer)rs.getObject("PARCYP.RCONEFPAG");
		receiptEffectImport = (Integer)rs.getObject("PARCYP.RCONEFIMP");
	}

	public String getCashAccount()
	{
		return cashAccount;
	}

	public Integer getCashCounterAccount()
	{
		return cashCounterAccount;
	}

	public Integer getBankCounterAccount()
	{
		return bankCounterAccount;
	}

	public Integer getCashPurchaseAccount()
	{
		return cashPurchaseAccount;
	}

	public Integer getBankPurchaseAccount()
	{
		return bankPurchaseAccount;
	}

	public Integer getCheckPurchaseAccount()
	{
		return checkPurchaseAccount;
	}

	public Integer getPaymentAccount()
	{
		return paymentAccount;
	}

	public Integer getReceiptEffect()
	{
		return receiptCashEffect;
	}
}
