/*
 * Holds the cash and bank settings read from the PARCYP columns of the parameter row: the cash
 * account, the journals, the collection and payment concepts, and the bill subgroups and bill
 * concepts. AccountingParams builds it from its shared ResultSet only when a cash account is set,
 * so an instance exists only for companies that have one.
 */
package accounting;

import java.sql.ResultSet;
import java.sql.SQLException;

public class CashParams
{
	private String cashAccount;
	private Integer cashJournal;
	private Integer cashCollectionConcept;
	private Integer bankCollectionConcept;
	private Integer journal;
	private Integer cashPaymentConcept;
	private Integer bankPaymentConcept;
	private Integer chequePaymentConcept;
	private Integer promissoryNoteConcept;
	private String unpaidBillsSubgroup;
	private String discountedBillsSubgroup;
	private String discountedBillsDebtSubgroup;
	private Integer billsConcept;
	private Integer totalConcept;
	private Integer collectedBillsConcept;
	private Integer unpaidBillsConcept;

	/**
	 * Reads columns by table-qualified labels, so the ResultSet must come from the query built
	 * with AccountingParams.columnList. getObject yields null for empty concept columns, and the
	 * Integer fields keep that null, while a column of another type would fail the cast.
	 */
	public CashParams(ResultSet rs) throws SQLException
	{
		cashAccount = rs.getString("PARCYP.CUENTACAJA");
		cashJournal = (Integer)rs.getObject("PARCYP.CDIARIO");
		cashCollectionConcept = (Integer)rs.getObject("PARCYP.CCONCAJ");
		bankCollectionConcept = (Integer)rs.getObject("PARCYP.CCONBAN");
		journal = (Integer)rs.getObject("PARCYP.CDIARIO");
		cashPaymentConcept = (Integer)rs.getObject("PARCYP.PCONCAJ");
		bankPaymentConcept = (Integer)rs.getObject("PARCYP.PCONBAN");
		chequePaymentConcept = (Integer)rs.getObject("PARCYP.PCONCHE");
		promissoryNoteConcept = (Integer)rs.getObject("PARCYP.PCONPAG");
		unpaidBillsSubgroup = rs.getString("PARCYP.RCUEFIMP");
		discountedBillsSubgroup = rs.getString("PARCYP.RCUEFDES");
		discountedBillsDebtSubgroup = rs.getString("PARCYP.RCUDEFDES");
		billsConcept = (Integer)rs.getObject("PARCYP.RCONEFE");
		totalConcept = (Integer)rs.getObject("PARCYP.RCONTOT");
		collectedBillsConcept = (Integer)rs.getObject("PARCYP.RCONEFPAG");
		unpaidBillsConcept = (Integer)rs.getObject("PARCYP.RCONEFIMP");
	}

	public String getCashAccount()
	{
		return cashAccount;
	}

	public Integer getCashCollectionConcept()
	{
		return cashCollectionConcept;
	}

	public Integer getBankCollectionConcept()
	{
		return bankCollectionConcept;
	}

	public Integer getCashPaymentConcept()
	{
		return cashPaymentConcept;
	}

	public Integer getBankPaymentConcept()
	{
		return bankPaymentConcept;
	}

	public Integer getChequePaymentConcept()
	{
		return chequePaymentConcept;
	}

	public Integer getPromissoryNoteConcept()
	{
		return promissoryNoteConcept;
	}

	public Integer getBillsConcept()
	{
		return billsConcept;
	}
}
