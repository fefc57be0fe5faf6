/*
 * Builds a collection remittance for one bank over a sequence of calls: executeBatch stores the
 * parameters, then nextRow is called until it returns null. The first nextRow reads the settings,
 * optionally creates a journal entry header and inserts the REMESAS row, returning its code. Later
 * calls mark each selected pending collection as sent to the bank, link it to the remittance, post
 * its journal line and return the running total whenever about a second has passed. The last call
 * stores the total, posts the bank lines, updates the bank balance and closes. Given only a
 * selection clause, it instead returns the total of the matching collections.
 */
package accounting;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import bd4.jdbc.TypedDbSession;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Realiza remesas de cobros.
 */
public class RemittanceJob extends TypedDbSession
{
  /**
   * Kept in fields so close can release them, whichever call the sequence stopped at.
   */
  private PreparedStatement ctSelectCollections, ctUpdateCollections;
  private PreparedStatement ctSelectConfig;
  private PreparedStatement ctSelectBankAccount;
  private PreparedStatement ctInsertRemittance;
  private PreparedStatement ctUpdateRemittance;
  private PreparedStatement ctInsertCollectionRem;
  private PreparedStatement ctUpdateBalance;
  private JournalEntry taWrite;
  private JournalLine taWriteLine;
  private AccountMapper taResolveAccount;
  /**
   * Cursor state that survives between nextRow calls, so a call that returned early resumes with
   * the next collection.
   */
  private Iterator<?> iCollections;
  private ResultSet rsCollections;
  private XDate dRemittance, dCollection;
  private String sType;
  private Integer iBank;
  private Object xSelection;
  private boolean bWriteEntry;
  private String sAccountUnpaid, sAccountBank;
  private String sDiscountAccounts, sDiscountCounterAcc;
  private Integer iConceptDiscount, iConceptTotal;
  /**
   * iEntryLine is the next journal line number, starting at 1 and advanced by each
   * writeLedgerLine.
   */
  private Integer iRemittance, iEntry, iEntryLine;
  /**
   * Null until the setup call of nextRow has run; afterwards the sum of the amounts processed so
   * far.
   */
  private BigDecimal dTotal;
  /**
   * Common counterpart used by the closing bank line.
   */
  private String sAccount;
  private boolean bFirst;
  /**
   * bSelectionString selects total-only mode; bOpen is false before executeBatch and after close,
   * making nextRow return null.
   */
  private boolean bSelectionString, bOpen;
  private SimpleDateFormat dFormatter;
  /**
   * One reused row whose TOTAL column carries the remittance code, the running total or the
   * selection total as text.
   */
  private final SQLRow resultRow;
  private static final SQLRowType typeResult;
  private static final SQLRowType typeCollections;
  /**
   * @param  xParams <code>[XDate dRemittance, String sType, XDate dCollection,
   *  Integer codbnc, Boolean bWriteEntry, ( XArray lidCollections |
   *  String sWhere )]</code>
   *         donde <code>lidCollections</code> es la lista de claves primarias
   *         de los vencimientos a contabilizar en la remesa o, alternativamente,
   *         <code>sWhere</code> es una cláusula de selección para la consulta
   *         de los vencimientos. Con <code>[String sWhere]</code> sólo se
   *         calcula el total de los vencimientos seleccionados.
   */
  @Override
  public void executeBatch(XArray xParams) throws SQLException
  {
    // Parameters are read by position; the type of the first decides between a full remittance and
    // a total-only query.
    Iterator it = xParams.iterator();

    Object xVal = it.next();
    if (xVal instanceof XDate)
    {
      dRemittance = (XDate)xVal;
      sType = (String)it.next();
      dCollection = (XDate)it.next();
      iBank = (Integer)it.next();
      bWriteEntry = (Boolean)it.next();
      xSelection = it.next();

      // C writes the collection date as the new due date and dates the entry with it; D is a
      // discount remittance dated with the remittance date.
      if (!sType.equals("C") && !sType.equals("D"))
        throw new SQLException("Tipo de remesa err\u00f3neo: "+sType);
      else
        bSelectionString = false;
    }
    else
    {
      xSelection = (String)xVal;
      bSelectionString = true;
    }

    if (it.hasNext())
      throw new SQLException();

    // Resets state left by an earlier sequence, including dTotal, so the next nextRow starts with
    // setup.
    close();
    bOpen = true;
  }
  private void loadBankConfig() throws SQLException
  {
    ctSelectConfig = prepareStatement(
      "SELECT RCUEFIMP,RCUEFDES,RCUDEFDES,RCONEFE,RCONTOT FROM PARCYP "
      +"WHERE CODIGO=1");

    ResultSet rs = ctSelectConfig.executeQuery();
    rs.next();

    sAccountUnpaid = rs.getString("RCUEFIMP");
    sDiscountAccounts = rs.getString("RCUEFDES");
    sDiscountCounterAcc = rs.getString("RCUDEFDES");
    iConceptDiscount = (Integer)rs.getObject("RCONEFE");
    iConceptTotal = (Integer)rs.getObject("RCONTOT");

    // Both discount accounts must be set or both empty; a discounted-bills account without its
    // counterpart gives false XOR true and stops the remittance. Later code tests only one of
    // them, relying on this.
    if (sDiscountAccounts == null ^ sDiscountCounterAcc == null)
    {
      throw new SQLException(
        "Error en la definici\u00f3n de las cuentas de efectos descontados.");
    }
  }
  /**
   * Crea la cabecera del asiento de la remesa y obtiene la cuenta del banco,
   * si se ha pedido contabilizar.
   */
  private void prepareAccounting() throws SQLException
  {
    if (!bWriteEntry)
    {
      // Without posting, REMESAS gets a null entry and CONTABLE false, and each posting method
      // returns at once.
      iEntry = null;
      iEntryLine = null;
      sAccountBank = null;
      return;
    }

    if (taWrite == null)
    {
      taWrite = new JournalEntry();
      taWrite.shareConnection(this);
    }

    taWrite.loadTable();
    SQLRow rEntry = taWrite.getRow();
    rEntry.set("FECHA", sType.equals("C") ? dCollection : dRemittance);
    rEntry.set("DIARIO", Integer.valueOf(1));
    // CODIGO is read back from the row after save has run.
    taWrite.save();

    iEntry = (Integer)rEntry.get("CODIGO");
    iEntryLine = 1;

    ctSelectBankAccount = prepareStatement(
      "SELECT CUENTA FROM CONTACTOS WHERE TIPO='B' AND CODIGO=?");

    ctSelectBankAccount.setObject(1, iBank);
    ResultSet rs = ctSelectBankAccount.executeQuery();
    // The bank is a contact of type B; its account is the counterpart of collection lines.
    rs.next();
    sAccountBank = rs.getString(1);
  }
  private void insertRemittance() throws SQLException
  {
    ctInsertRemittance = prepareStatement(
      "INSERT INTO REMESAS (FECHA,BANCO,TIPO,"
      +"TOTALC,TOTPAG,TOTIMP,ASIENTO,CONTABLE,"
      +"RCUEFIMP,RCUEFDES,RCUDEFDES) "
      +"VALUES (?,?,?,?,?,?,?,?,?,?,?) INDEX (CODIGO)");

    int iParam = 1;
    ctInsertRemittance.setObject(iParam++, dRemittance);
    ctInsertRemittance.setObject(iParam++, iBank);
    ctInsertRemittance.setObject(iParam++, sType);
    ctInsertRemittance.setObject(iParam++, Constants.ZERO);
    ctInsertRemittance.setObject(iParam++, Constants.ZERO);
    ctInsertRemittance.setObject(iParam++, Constants.ZERO);
    ctInsertRemittance.setObject(iParam++, iEntry);
    ctInsertRemittance.setObject(iParam++, iEntry != null);
    ctInsertRemittance.setObject(iParam++, sAccountUnpaid);
    ctInsertRemittance.setObject(iParam++, sDiscountAccounts);
    ctInsertRemittance.setObject(iParam++, sDiscountCounterAcc);

    // The value executeUpdate returns is used as the remittance code by the total update, the
    // COBROSREM links and the ledger documents.
    iRemittance = ctInsertRemittance.executeUpdate();
  }
  private void updateRemittanceTotal() throws SQLException
  {
    ctUpdateRemittance = prepareStatement("UPDATE REMESAS SET TOTALC=? WHERE CODIGO=?");

    ctUpdateRemittance.setObject(1, dTotal);
    ctUpdateRemittance.setObject(2, iRemittance);
    if (ctUpdateRemittance.executeUpdate() == 0)
      throw new SQLException("No se ha podido realizar la remesa.");
  }
  /**
   * @return <code>null</code> si ya no hay más datos
   */
  private SQLRow nextCollection() throws SQLException
  {
    ResultSet rs = null;

    // A key list gives one indexed query per key; keys whose collection is not in situation 0
    // return no row and are skipped.
    if (xSelection instanceof XArray)
    {
      if (iCollections == null)
      {
        iCollections = ((XArray)xSelection).iterator();
        ctSelectCollections = prepareStatement(
          "SELECT "
          +"EXCLUSIVE CODIGO,CLIENTE,FECHAVEN,FECHAINI,DOCUMENTO,"
          +"CLIENTES.MONEDA,CN.CUENTA,CAMBIO,IMPORTE,IMPAGADO,R.CODIGO,"
          +"R.RCUEFIMP "
          +"FROM COBROS,CLIENTES CLIENTES,CONTACTOS CN,COBROSREM CR,"
          +"REMESAS R "
          +"WHERE CLIENTE=CLIENTES.CODIGO AND CLIENTES.TIPO=CN.TIPO "
          +"AND CLIENTES.CODIGO=CN.CODIGO "
          +"AND IMPAGADO*=CR.COBRO AND CR.REMESA=R.CODIGO AND "
          +"SITUACION='0' ORDER BY CODIGO INDEX CODIGO=?");
      }

      while (iCollections.hasNext())
      {
        ctSelectCollections.setObject(1, iCollections.next());
        ResultSet rsOne = ctSelectCollections.executeQuery();
        if (rsOne.next())
        {
          rs = rsOne;
          break;
        }
      }
    }
    else
    {
      // The selection clause is appended to the join as is and queried once; this query does not
      // itself restrict the situation.
      if (rsCollections == null)
      {
        ctSelectCollections = prepareStatement(
          "SELECT "
          +"EXCLUSIVE CODIGO,CLIENTE,FECHAVEN,DOCUMENTO,"
          +"CLIENTES.MONEDA,CN.CUENTA,CAMBIO,IMPORTE,IMPAGADO,R.CODIGO,"
          +"R.RCUEFIMP "
          +"FROM COBROS,CLIENTES,CONTACTOS CN,COBROSREM CR,REMESAS R,"
          +"FORMASPAGO F "
          +"WHERE CLIENTE=CLIENTES.CODIGO AND CLIENTES.TIPO=CN.TIPO "
          +"AND CLIENTES.CODIGO=CN.CODIGO "
          +"AND IMPAGADO*=CR.COBRO AND CR.REMESA=R.CODIGO AND "
          +"FORMAPAGO=F.CODIGO AND "+xSelection);
        rsCollections = ctSelectCollections.executeQuery();
      }

      if (rsCollections.next())
        rs = rsCollections;
    }

    if (rs == null)
      return null;

    // Only currency 1 and exchange rate 1 are accepted; anything else stops the whole remittance.
    if (rs.getInt("CLIENTES.MONEDA")!=1)
    {
      throw new SQLException(
        "No se puede realizar remesas con clientes cuya "
        +"moneda no sea 1 (moneda contable).");
    }
    BigDecimal dCambio = rs.getBigDecimal("CAMBIO");
    BigDecimal dAmount = rs.getBigDecimal("IMPORTE");

    if (dCambio.compareTo(Constants.ONE)!=0)
    {
      throw new SQLException(
        "El cambio monetario de los cobros de una remesa "
        +"debe ser 1.");
    }

    Integer iContact = (Integer)rs.getObject("CLIENTE");

    SQLRow row = new SQLRow(typeCollections);
    row.set("CODIGO", rs);
    row.set("CLIENTE", iContact);
    row.set("FECHAVEN", rs);
    row.set("DOCUMENTO", rs);
    row.set("CUENTA", rs,"CN.CUENTA");
    row.set("IMPORTE", dAmount);

    // A collection replacing an unpaid one not linked to any remittance uses the configured
    // unpaid-bills account; otherwise the earlier remittance's account, possibly null.
    if (rs.getObject("IMPAGADO")!=null && rs.getObject("R.CODIGO")==null)
    {
      // impagado sin remesa asociada: cuenta de efectos de la configuración
      row.set("RCUEFIMP", sAccountUnpaid);
    }
    else
    {
      row.set("RCUEFIMP", rs, "R.RCUEFIMP");
    }

    // Prepared on first use with the bank bound once, as it is the same for every collection.
    if (ctUpdateCollections == null)
    {
      StringBuilder sSql = new StringBuilder();
      sSql.append(
        "UPDATE COBROS SET SITUACION='1',"
        +"GESTIPO='B',GESCODIGO=?");

      if (sType.equals("C"))
        sSql.append(",FECHAVEN=?");
      else
        assert sType.equals("D");

      sSql.append(" WHERE CODIGO=?");

      ctUpdateCollections = prepareStatement(sSql.toString());
      ctUpdateCollections.setObject(1, iBank);
    }

    // After the bank: for C, parameter 2 is the collection date and 3 the code; for D, 2 is the
    // code.
    int iParam = 2;
    if (sType.equals("C"))
      ctUpdateCollections.setObject(iParam++, dCollection);
    else
      assert sType.equals("D");
    ctUpdateCollections.setObject(iParam++, row.get("CODIGO"));

    // Situation 1 takes the collection out of the key-list query, which only finds situation 0.
    if (ctUpdateCollections.executeUpdate() == 0)
      throw new SQLException("No se ha podido realizar la remesa.");

    return row;
  }
  private void insertCollectionLink(SQLRow row) throws SQLException
  {
    if (ctInsertCollectionRem == null)
    {
      ctInsertCollectionRem = prepareStatement(
        "INSERT INTO COBROSREM (REMESA,COBRO,FECHAVEN,CLIENTE) "
        +"VALUES (?,?,?,?)");
    }

    XDate dVence = row.getDate("FECHAVEN");

    // A discount remittance dated later than any due date is refused.
    if (sType.equals("D") && dRemittance.compareTo(dVence) > 0)
    {
      throw new SQLException(
        "La fecha de una remesa al descuento no debe ser posterior "
        +"a ninguna fecha de vencimiento.");
    }

    if (sType.equals("C"))
      dVence = dCollection;

    int iParam = 1;
    ctInsertCollectionRem.setObject(iParam++, iRemittance);
    ctInsertCollectionRem.setObject(iParam++, row.get("CODIGO"));
    ctInsertCollectionRem.setObject(iParam++, dVence);
    ctInsertCollectionRem.setObject(iParam++, row.get("CLIENTE"));

    if (ctInsertCollectionRem.executeUpdate() == 0)
      throw new SQLException("No se ha podido realizar la remesa.");
  }
  private void postCollectionLine(SQLRow row) throws SQLException
  {
    if (!bWriteEntry)
      return;

    // Document text is the due date as dd-MM-yy, a space, then the document number.
    String sDoc = dFormatter.format(row.getDate("FECHAVEN"))+" "
      +row.getString("DOCUMENTO");
    BigDecimal dAmount = row.getBigDecimal("IMPORTE");
    String sAccount = row.getString("CUENTA");
    String sAccount2 = sAccount;
    String sAccountBank = this.sAccountBank;
    String sAccountRC = row.getString("RCUEFIMP");

    // With an unpaid-bills account, the customer account is mapped through it and the mapped
    // account is credited.
    if (sAccountRC!=null)
      sAccount2 = resolveAccount(sAccount, sAccountRC);

    // For D with discount accounts, each collection debits its own discounted-bills account,
    // mapped from the customer account, which also replaces the bank as counterpart of the credit
    // line below; the common counterpart is not tracked then.
    if (sDiscountAccounts!=null && sType.equals("D"))
    {
      // cuenta de efectos
      sAccountBank = resolveAccount(sAccount, sDiscountAccounts);
      writeLedgerLine(sAccountBank, sDoc,
        sAccount2, true, dAmount, "Remesa N\u00ba " +iRemittance);
    }
    else
    {
      // contrapartida común a todas las líneas, o null si difieren
      if (bFirst)
      {
        this.sAccount = sAccount2;
        bFirst = false;
      }
      else if (!valuesEqual(this.sAccount, sAccount2))
      {
        this.sAccount = null;
      }
    }

    writeLedgerLine(sAccount2, sDoc, sAccountBank, false, dAmount,
      "Remesa N\u00ba " +iRemittance);
  }
  private void postDiscountLine() throws SQLException
  {
    if (!bWriteEntry)
      return;

    String sAccountBank = this.sAccountBank;
    String sAccountEfe = sAccount;

    // By the check in loadBankConfig this branch runs exactly when the discount branch of
    // postCollectionLine ran, so the untracked common counterpart is not used here.
    if (sDiscountCounterAcc!=null && sType.equals("D"))
    {
      // cuenta de descuento
      sAccountEfe = resolveAccount(sAccountBank, sDiscountCounterAcc);
    }

    // Debits the whole total to the bank; the null document makes writeLedgerLine use the
    // remittance number and the total concept.
    writeLedgerLine(sAccountBank, null,
      sAccountEfe, true, dTotal, null);

    // Discounting adds a matching credit on the discount account against the bank.
    if (sDiscountCounterAcc!=null && sType.equals("D"))
    {
      // descontar
      writeLedgerLine(sAccountEfe, null,
        sAccountBank, false, dTotal, null);
    }
  }
  private String resolveAccount(String sAccount1, String sAccount2) throws SQLException
  {
    if (taResolveAccount == null)
    {
      taResolveAccount = new AccountMapper();
      taResolveAccount.shareConnection(this);
    }

    return taResolveAccount.map(sAccount1, sAccount2);
  }
  /**
   * @param sDoc  <code>null</code> escribe el número de la remesa como
   *              documento del apunte.
   */
  private void writeLedgerLine(String sAccount, String sDoc,
    String sAccount2, boolean bIsTo, BigDecimal dValue,
    String sComment)
    throws SQLException
  {
    if (taWriteLine == null)
    {
      taWriteLine = new JournalLine();
      taWriteLine.shareConnection(this);
    }

    // Lines with a document use the per-collection concept; a null document switches to the
    // remittance number and the total concept.
    Integer iConcept = iConceptDiscount;
    if (sDoc == null)
    {
      sDoc = iRemittance.toString();
      iConcept = iConceptTotal;
    }

    taWriteLine.loadTable();
    SQLRow rEntryLine = taWriteLine.getRow();
    rEntryLine.set("ASIENTO", iEntry);
    rEntryLine.set("LINEA", iEntryLine++);
    // Dated like the entry header: collection date for C, remittance date for D.
    rEntryLine.set("FECHA", sType.equals("C") ? dCollection : dRemittance);
    rEntryLine.set("CUENTA", sAccount);
    rEntryLine.set("CONCEP", iConcept);
    rEntryLine.set("DOCUM", sDoc);
    rEntryLine.set("CONTRAP", sAccount2);
    rEntryLine.set("ESDEBE", bIsTo);
    rEntryLine.set("VALOR", dValue);
    rEntryLine.set("OBSERV", sComment);

    taWriteLine.saveWithImputation();
  }
  private void updateBankBalance() throws SQLException
  {
    // Adds the remittance total to the bank's current balance; no updated row stops the
    // remittance.
    ctUpdateBalance = prepareStatement("UPDATE BANCOS SET RACTUAL=RACTUAL+? "
      +"WHERE CODIGO=?");
    ctUpdateBalance.setObject(1, dTotal);
    ctUpdateBalance.setObject(2, iBank);
    if (ctUpdateBalance.executeUpdate() == 0)
      throw new SQLException("No se ha podido realizar la remesa.");
  }
  private void computeSelectionTotal() throws SQLException
  {
    ctSelectCollections = prepareStatement(
      "SELECT CAMBIO,IMPORTE FROM COBROS,CLIENTES,FORMASPAGO F "
      +"WHERE CLIENTE=CLIENTES.CODIGO AND FORMAPAGO=F.CODIGO AND "
      +xSelection);

    ResultSet rsCollections = ctSelectCollections.executeQuery();
    BigDecimal dResult = Constants.ZERO;
    while (rsCollections.next())
    {
      BigDecimal dCambio = rsCollections.getBigDecimal("CAMBIO");
      // Each amount is converted by its rate and rounded to cents HALF_UP before adding: 3.333 at
      // rate 1.5 gives 4.9995, added as 5.00.
      dResult = dResult.add(rsCollections.getBigDecimal("IMPORTE")
          .multiply(dCambio).setScale(2,RoundingMode.HALF_UP));
    }
    resultRow.set(1, dResult.toString());
  }
  @Override
  public SQLRow nextRow() throws SQLException
  {
    if (!bOpen)
      return null;

    if (bSelectionString)
    {
      // A single row, then close, so the following call returns null.
      computeSelectionTotal();
      close();
      return resultRow;
    }

    // The first call only sets the remittance up and returns its code; collections start with the
    // next call.
    if (dTotal == null)
    {
      loadBankConfig();
      prepareAccounting();
      insertRemittance();
      dTotal = Constants.ZERO;
      resultRow.set(1, iRemittance.toString());
      return resultRow;
    }

    SQLRow row;
    long lStart = System.currentTimeMillis();
    while ((row = nextCollection()) != null)
    {
      insertCollectionLink(row);
      postCollectionLine(row);
      dTotal = dTotal.add(row.getBigDecimal("IMPORTE"));

      // After more than 1000 ms the running total is returned; the cursor fields let the next call
      // carry on.
      if (System.currentTimeMillis() - lStart > 1000)
      {
        // enviar valor actual del total
        resultRow.set(1, dTotal.toString());
        return resultRow;
      }
    }
    // no quedan registros: finalizar y cerrar la sesión
    updateRemittanceTotal();
    // The bank line needs the final total, so it comes after all collections.
    postDiscountLine();
    updateBankBalance();
    resultRow.set(1, dTotal.toString());
    close();

    return resultRow;
  }
  @Override
  public void close()
  {
    closeQuietly(ctSelectCollections);
    ctSelectCollections = null;

    closeQuietly(ctUpdateCollections);
    ctUpdateCollections = null;

    closeQuietly(ctSelectConfig);
    ctSelectConfig = null;

    closeQuietly(ctSelectBankAccount);
    ctSelectBankAccount = null;

    closeQuietly(ctInsertRemittance);
    ctInsertRemittance = null;

    closeQuietly(ctUpdateRemittance);
    ctUpdateRemittance = null;

    closeQuietly(ctInsertCollectionRem);
    ctInsertCollectionRem = null;

    closeQuietly(ctUpdateBalance);
    ctUpdateBalance = null;

    closeQuietly(taWrite);
    closeQuietly(taWriteLine);
    closeQuietly(taResolveAccount);

    iCollections = null;
    rsCollections = null;

    bOpen = false;
    // Clearing dTotal makes the next sequence begin with setup.
    dTotal = null;
  }
  // <editor-fold defaultstate="collapsed" desc="Datos">
  static
  {
    typeResult = new SQLRowType();
    typeResult.add("TOTAL", java.sql.Types.CHAR);

    typeCollections = new SQLRowType();
    // Columns of the row nextCollection builds for each collection.
    typeCollections.add("CODIGO", java.sql.Types.INTEGER);
    typeCollections.add("CLIENTE", java.sql.Types.INTEGER);
    typeCollections.add("FECHAVEN", java.sql.Types.DATE);
    typeCollections.add("DOCUMENTO", java.sql.Types.CHAR);
    typeCollections.add("CUENTA", java.sql.Types.CHAR);
    typeCollections.add("IMPORTE", java.sql.Types.DECIMAL);
    typeCollections.add("RCUEFIMP", java.sql.Types.CHAR);
  }
  {
    dFormatter = new SimpleDateFormat("dd-MM-yy");
    resultRow = newRowFor(typeResult);
  }
  {
    // No collection line has set the common counterpart yet.
    bFirst = true;
  }
  // </editor-fold>
}
