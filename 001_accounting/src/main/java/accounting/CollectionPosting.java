/*
 * Settles a list of collections as paid and can post them together as one journal entry. For each
 * collection, post re-reads its row with an exclusive select and checks that the customer and
 * amount still match the caller's values. It then sets the collection to situation '2' with the
 * payment date and management data, lowers the customer balance, and keeps a line row with the
 * amount converted by CAMBIO. When posting is requested and at least one row exists, postEntries
 * writes one header, one credit line per collection, a grouping record, and a final debit line for
 * the total on the counter account. Helper sessions and statements are created lazily on this
 * session's connection and released by close.
 */
package accounting;

import bd4.jdbc.DbSession;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Marks the selected collections as paid and, if requested, posts them
 * together in one journal entry.
 */

public class CollectionPosting extends DbSession
{
  private PreparedStatement defaultAccountStatement;
  private PreparedStatement collectionQuery;
  private PreparedStatement updateCollectionStatement;
  private PreparedStatement entryHeaderStatement;
  private PreparedStatement groupStatement;
  private BalanceUpdater debtLedger;
  private JournalEntry journalHeader;
  private JournalLine journalLine;
  private AccountMapper accountMapper;
  private Integer entryId;
  private int lineNumber;
  private String managementType;
  private Integer managementCode;
  private XDate paymentDate;
  private boolean postJournal;
  private String counterAccount;
  private Integer concept;
  private String defaultAccount;
  private BigDecimal total;
  /**
   * Line rows built by collectRow during the current post; postEntries reads them in the same
   * order.
   */
  private ArrayList rows;

  private static final SQLRowType lineType = new SQLRowType();

  static
  {
    lineType.add("CODIGO",Types.INTEGER);
    lineType.add("IMPORTE",Types.DECIMAL);
    lineType.add("DOCUMENTO",Types.CHAR);
    lineType.add("CLIENTE",Types.INTEGER);
    lineType.add("CUENTA",Types.CHAR);
    lineType.add("RCUEFIMP",Types.CHAR);
  }

  public CollectionPosting()
  {
    rows = new ArrayList();
  }

  /**
   * Expects exactly seven arguments in the order post takes them.
   */
  @Override
  public void executeBatch(XArray parameters)
    throws SQLException
  {
    Iterator iterator = parameters.iterator();

    String gestiType = (String)iterator.next();
    Integer gestiCode = (Integer)iterator.next();
    XDate date = (XDate)iterator.next();
    boolean createJournalEntries = (Boolean)iterator.next();
    Integer journalEntryConcept = (Integer)iterator.next();
    String offsettingAccount = (String)iterator.next();
    XArray collections = (XArray)iterator.next();

    assert !iterator.hasNext();

    post(gestiType,gestiCode,date,createJournalEntries,journalEntryConcept,offsettingAccount,collections);
  }

  /**
   * Each element of <code>collections</code> holds the collection code, the
   * customer code and the amount expected for that collection.
   */

  public void post
    ( String gestiType,
      Integer gestiCode,
      XDate date,
      boolean createJournalEntries,
      Integer journalEntryConcept,
      String offsettingAccount,
      XArray collections
    )
    throws SQLException
  {
    entryId = null;
    lineNumber = 1;
    managementType = gestiType;
    managementCode = gestiCode;
    paymentDate = date;
    postJournal = createJournalEntries;
    concept = journalEntryConcept;
    counterAccount = offsettingAccount;
    total = null;

    loadDefaultAccount();
    rows.clear();

    Iterator iterator = collections.iterator();
    while( iterator.hasNext() )
      rows.add(collectRow((XArray)iterator.next()));

    if( postJournal && rows.size() > 0 )
      postEntries();
  }

  /**
   * Reads RCUEFIMP from PARCYP row 1; it is the account for unpaid collections that have no
   * remittance.
   */
  private void loadDefaultAccount()
    throws SQLException
  {
    if( defaultAccountStatement == null )
      defaultAccountStatement = prepareStatement("SELECT RCUEFIMP FROM PARCYP WHERE CODIGO=1");

    ResultSet resultSet = defaultAccountStatement.executeQuery();
    resultSet.next();

    defaultAccount = resultSet.getString("RCUEFIMP");
  }

  /**
   * Only collections still in situation '0' are found, so one already settled, or changed since
   * selection, fails the customer and amount check with the same error. The outer join on IMPAGADO
   * brings in the remittance only when one exists.
   */
  private SQLRow collectRow(XArray parameters)
    throws SQLException
  {
    if( collectionQuery == null )
      collectionQuery = prepareStatement
        ( "SELECT EXCLUSIVE CODIGO,SITUACION,CAMBIO,IMPORTE,DOCUMENTO,CLIENTE,CN.CUENTA,IMPAGADO,R.CODIGO,R.RCUEFIMP FROM COBROS,CLIENTES CL,CONTACTOS CN,COBROSREM CR,REMESAS R WHERE CLIENTE=CL.CODIGO AND CL.TIPO=CN.TIPO AND CL.CODIGO=CN.CODIGO AND IMPAGADO*=CR.COBRO AND CR.REMESA=R.CODIGO AND SITUACION='0' ORDER BY CODIGO INDEX CODIGO=?");

    Iterator iterator = parameters.iterator();
    Integer collectionCode = (Integer)iterator.next();
    Integer customerCode = (Integer)iterator.next();
    BigDecimal amount = (BigDecimal)iterator.next();

    assert !iterator.hasNext();

    collectionQuery.setObject(1,parameters.get(0));
    ResultSet resultSet = collectionQuery.executeQuery();

    if( !resultSet.next() || !valuesEqual(customerCode,resultSet.getObject("CLIENTE")) ||
        !valuesEqual(amount,resultSet.getObject("IMPORTE")) )
      throw new SQLException("Alg\u00fan cobro de la selecci\u00f3n ha cambiado.");

    updateCollectionStatus(collectionCode);
    recordDebt(resultSet);

    // The converted amount is rounded to cents half-up. For example, 33.33 × 1.5 = 49.995 becomes
    // 50.00. The balance update above uses the unconverted IMPORTE.
    amount = amount.multiply(resultSet.getBigDecimal("CAMBIO"));
    amount = amount.setScale(2,RoundingMode.HALF_UP);

    SQLRow rowTemplate = new SQLRow(lineType);
    rowTemplate.set("CODIGO",resultSet);
    rowTemplate.set("IMPORTE",amount);
    rowTemplate.set("DOCUMENTO",resultSet);
    rowTemplate.set("CLIENTE",customerCode);
    rowTemplate.set("CUENTA",resultSet,"CN.CUENTA");
    // An unpaid collection without a remittance takes the default account. Any other collection
    // takes the remittance's account, which is null when no remittance row joined.
    if( resultSet.getObject("IMPAGADO") != null && resultSet.getObject("R.CODIGO") == null )
      rowTemplate.set("RCUEFIMP",defaultAccount);
    else
      rowTemplate.set("RCUEFIMP",resultSet,"R.RCUEFIMP");

    return(rowTemplate);
  }

  /**
   * Marks the collection paid with this call's date and management fields; zero updated rows
   * raises an error.
   */
  private void updateCollectionStatus(Integer collectionCode)
    throws SQLException
  {
    if( updateCollectionStatement == null )
      updateCollectionStatement = prepareStatement
        ( "UPDATE COBROS SET SITUACION='2',FECHAPAG=?,GESTIPO=?,GESCODIGO=? WHERE CODIGO=?");

    int dataIndex = 1;
    updateCollectionStatement.setObject(dataIndex++,paymentDate);
    updateCollectionStatement.setObject(dataIndex++,managementType);
    updateCollectionStatement.setObject(dataIndex++,managementCode);
    updateCollectionStatement.setObject(dataIndex++,collectionCode);

    if( updateCollectionStatement.executeUpdate() == 0 )
      throw new SQLException();
  }

  /**
   * Reduces the customer's balance (kind "C") by the original IMPORTE, negated.
   */
  private void recordDebt(ResultSet resultSet)
    throws SQLException
  {
    if( debtLedger == null )
    {
      debtLedger = new BalanceUpdater();
      debtLedger.shareConnection(this);
    }

    debtLedger.updateBalance
      ( "C",(Integer)resultSet.getObject("CLIENTE"),resultSet.getBigDecimal("IMPORTE").negate());
  }

  /**
   * Saves a journal header dated on the payment date in journal 1 and takes its CODIGO as entryId
   * before any line is written. The GCOBROS row's returned code becomes the group that every
   * collection is linked to in COBROSG.
   */
  private void postEntries()
    throws SQLException
  {
    if( journalHeader == null )
    {
      journalHeader = new JournalEntry();
      journalHeader.shareConnection(this);
    }

    if( entryHeaderStatement == null )
      entryHeaderStatement = prepareInsert("GCOBROS","ASIENTO","CONCEP","CONTRAP","INDEX","CODIGO");
    if( groupStatement == null )
      groupStatement = prepareInsert("COBROSG","GRUPO","COBRO");

    journalHeader.loadTable();
    SQLRow journalRecord = journalHeader.getRow();

    journalRecord.set("FECHA",paymentDate);
    journalRecord.set("DIARIO",Integer.valueOf(1));
    journalHeader.save();

    entryId = journalRecord.getInteger("CODIGO");

    int dataIndex = 1;
    entryHeaderStatement.setObject(dataIndex++,entryId);
    entryHeaderStatement.setObject(dataIndex++,concept);
    entryHeaderStatement.setObject(dataIndex++,counterAccount);
    Integer recordCode = entryHeaderStatement.executeUpdate();
    groupStatement.setObject(1,recordCode);

    // The first row seeds the shared account and document. Any later row that differs clears them.
    // For example, two rows with document A but different accounts give a total line with document
    // A and no counterpart.
    String accountNumber = ((SQLRow)rows.get(0)).getString("CUENTA");
    String document = ((SQLRow)rows.get(0)).getString("DOCUMENTO");
    total = Constants.ZERO;

    Iterator iterator = rows.iterator();
    while( iterator.hasNext() )
    {
      SQLRow row = (SQLRow)iterator.next();
      String amountAccount = row.getString("CUENTA");
      String amountDocument = row.getString("DOCUMENTO");

      String amountPaymentAccount = row.getString("RCUEFIMP");
      // A payment account, from a remittance or the default, makes the line account come from
      // AccountMapper instead of the customer account.
      if( amountPaymentAccount != null )
        amountAccount = accountFor(amountAccount,amountPaymentAccount);

      BigDecimal amount = row.getBigDecimal("IMPORTE");
      total = total.add(amount);

      addJournalLine(amountAccount,concept,amountDocument,counterAccount,false,amount);

      groupStatement.setObject(2,row.get("CODIGO"));
      groupStatement.executeUpdate();

      // Account and document on the total line only when shared by all lines.
      if( !valuesEqual(accountNumber,amountAccount) )
        accountNumber = null;
      if( !valuesEqual(document,amountDocument) )
        document = null;
    }

    // The debit on the counter account equals the sum of all credit lines, so the entry balances.
    addJournalLine(counterAccount,concept,document,accountNumber,true,total);
  }

  private String accountFor(String accountNumber,String paymentAccountNumber)
    throws SQLException
  {
    if( accountMapper == null )
    {
      accountMapper = new AccountMapper();
      accountMapper.shareConnection(this);
    }

    return(accountMapper.mapAccount(accountNumber,paymentAccountNumber));
  }

  /**
   * Uses entryId, paymentDate and lineNumber set by post and postEntries, so calling it outside a
   * posting writes lines for the last entry. Each call takes the next line number.
   */
  public void addJournalLine
    ( String accountNumber,
      Integer journalEntryConcept,
      String document,
      String offsettingAccount,
      boolean debitAmount,
      BigDecimal amount
    )
    throws SQLException
  {
    if( journalLine == null )
    {
      journalLine = new JournalLine();
      journalLine.shareConnection(this);
    }

    journalLine.loadTable();
    SQLRow journalLineRecord = journalLine.getRow();

    journalLineRecord.set("ASIENTO",entryId);
    journalLineRecord.set("LINEA",lineNumber++);
    journalLineRecord.set("FECHA",paymentDate);
    journalLineRecord.set("CUENTA",accountNumber);
    journalLineRecord.set("CONCEP",journalEntryConcept);
    journalLineRecord.set("DOCUM",document);
    journalLineRecord.set("CONTRAP",offsettingAccount);
    journalLineRecord.set("ESDEBE",debitAmount);
    journalLineRecord.set("VALOR",amount);
    journalLine.saveWithImputation();
  }

  /**
   * The statements are set back to null so the next post prepares them again.
   */
  @Override
  public void close()
  {
    closeQuietly(defaultAccountStatement);
    defaultAccountStatement = null;
    closeQuietly(collectionQuery);
    collectionQuery = null;
    closeQuietly(updateCollectionStatement);
    updateCollectionStatement = null;
    closeQuietly(entryHeaderStatement);
    entryHeaderStatement = null;
    closeQuietly(groupStatement);
    groupStatement = null;
    closeQuietly(journalHeader);
    closeQuietly(journalLine);
    closeQuietly(debtLedger);
    closeQuietly(accountMapper);
    rows.clear();
  }
}
