/*
 * Collects unpaid collection records into a mailing batch and later emails each customer a table
 * of them. In the update pass, a full filter list inserts a COBROSMAIL row, runs a filtered COBROS
 * query, and writes one COBROSMAILSUJ row per customer and one COBROSMAILVTO row per collection. A
 * single batch code instead reads the batch's unsent customers, renders each one's collections
 * into a cached FORCOBROSCARTA template, sends it over SMTP and stores ENVIADO and ERROR. The
 * result pass returns the batchId kept from the update pass. Each update path calls close() first,
 * so statements and the template cache from an earlier pass are released.
 */
package accounting;

import bd4.jdbc.DbResultSession;
import bd4.jdbc.SQLQuery;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

import lib.util.SmtpMailer;
import lib.util.SmtpSession;
import lib.util.SystemInfo;
import lib.util.XArray;
import lib.util.XDate;

/**
 * Mail sender for collection records.
 */

public class CollectionMailer extends DbResultSession
{
  private PreparedStatement insertStatement;
  private PreparedStatement subjectStatement;
  private PreparedStatement invoiceStatement;
  private PreparedStatement updateStatusStatement;
  private PreparedStatement formatStatement;
  private SQLQuery collectionQuery;
  private SQLQuery customerQuery;
  private SQLQuery invoiceQuery;
  /**
   * Maps a template code to its loaded SQLRow, so customers that share a template cost one query
   * per send pass; close() empties it.
   */
  private HashMap formatCache;
  /**
   * Set by createBatch, written into every COBROSMAILSUJ and COBROSMAILVTO row, and read again by
   * run in the result pass.
   */
  private Integer batchId;
  private SmtpMailer mailServer;
  private boolean hasResult;
  /**
   * Decides whether the collection query selects C.FACMAIL and whether recipientEmail may read it,
   * so the two always agree.
   */
  private boolean useInvoiceMail;
  private final SQLRow resultRow;
  /**
   * Single INTEGER column CODIGO, used only in the result pass.
   */
  private static final SQLRowType resultType;
  /**
   * Column order matters: loadFormat reads result columns by position, and enumColumns builds the
   * select list in this same order.
   */
  private static final SQLRowType templateType;

  static
  {
    resultType = new SQLRowType();
    templateType = new SQLRowType();

    resultType.add("CODIGO",Types.INTEGER);
    templateType.add("TOTAL",Types.CHAR);
    templateType.add("ASUNTO",Types.CHAR);
    templateType.add("TEXTO",Types.CHAR);
    templateType.add("DOCUMENTO",Types.CHAR);
    templateType.add("FECHAVEN",Types.CHAR);
    templateType.add("FECHADOC",Types.CHAR);
    templateType.add("IMPORTE",Types.CHAR);
    templateType.add("LENGUAJE",Types.CHAR);
    templateType.add("FFECHAEF",Types.CHAR);
    templateType.add("COMADECIMAL",Types.BIT);
  }

  public CollectionMailer()
  {
    formatCache = new HashMap();
    resultRow = new SQLRow(resultType);
  }

  @Override
  public SQLRowType rowType(XArray parameters)
  {
    // A null inner parameter list marks the result pass, which returns the one-column CODIGO row;
    // any other list uses the inherited default type.
    return parameters.get(0) == null ? resultType : defaultRowType;
  }

  /**
   * In the update pass, a single batch code sends that batch and a full set of
   * filters creates a new batch; afterwards the created batch code is returned.
   */

  @Override
  public void run(XArray parameters)
    throws SQLException
  {
    assert parameters.size() == 1;

    // The outer list always wraps a single inner list, which is null in the result pass.
    parameters = (XArray)parameters.get(0);

    if( isUpdatePass() )
    {
      if( parameters.size() == 1 )
        sendCollectionMails((Integer)parameters.get(0));

      else
        sendAll(parameters);
    }

    else
    {
      assert parameters == null;

      // If this instance never ran sendAll, batchId is still null and CODIGO comes back null.
      resultRow.set("CODIGO",batchId);
      hasResult = true;
    }
  }

  private void sendAll(XArray parameters)
    throws SQLException
  {
    // Reads the 19 positional parameters in a fixed order: format, customer, four dates, three
    // situation flags, payment mode, five payment-type flags, management type and code, exclude
    // flag and client types.
    int data = 0;

    Integer formatCode = (Integer)parameters.get(data++);
    Integer customerCode = (Integer)parameters.get(data++);
    XDate minimumDueDate = XDate.get(parameters.get(data++));
    XDate maximumDueDate = XDate.get(parameters.get(data++));
    XDate minimumInvoiceDate = XDate.get(parameters.get(data++));
    XDate maximumInvoiceDate = XDate.get(parameters.get(data++));
    boolean open = (Boolean)parameters.get(data++);
    boolean unpaid = (Boolean)parameters.get(data++);
    boolean inCollection = (Boolean)parameters.get(data++);
    Integer paymentMode = (Integer)parameters.get(data++);
    boolean[] paymentTypes = new boolean[5];
    for( int index = 0 ; index < paymentTypes.length ; ++index )
      paymentTypes[index] = (Boolean)parameters.get(data++);
    String managementType = (String)parameters.get(data++);
    Integer managementCode = (Integer)parameters.get(data++);
    boolean excludeTypes = (Boolean)parameters.get(data++);
    XArray clientTypes = (XArray)parameters.get(data++);

    assert parameters.size() == data;

    // The order of these steps matters: the FACMAIL flag must be known before the query text is
    // built, and the batch must exist before rows referencing batchId are inserted.
    close();
    loadFacmailFlag();
    createBatch(formatCode);
    openCollectionQuery(customerCode,minimumDueDate,maximumDueDate,minimumInvoiceDate,maximumInvoiceDate,open,unpaid,inCollection,paymentMode,paymentTypes,managementType,managementCode,excludeTypes,clientTypes);
    prepareMailRecords();
  }

  private void loadFacmailFlag()
    throws SQLException
  {
    // FACMAIL is optional in CLIENTES, so its presence is checked at run time.
    useInvoiceMail = columnExists("CLIENTES","FACMAIL");
  }

  private void createBatch(Integer formatCode)
    throws SQLException
  {
    insertStatement = prepareInsert("COBROSMAIL","FECHA","FORMATO","INDEX","CODIGO");
    insertStatement.setObject(1,new XDate());
    insertStatement.setObject(2,formatCode);

    // The value returned by executeUpdate on the statement built by prepareInsert is kept as the
    // batch code.
    batchId = insertStatement.executeUpdate();
  }

  private void openCollectionQuery
    ( Integer customerCode,
      XDate minimumDueDate,
      XDate maximumDueDate,
      XDate minimumInvoiceDate,
      XDate maximumInvoiceDate,
      boolean open,
      boolean unpaid,
      boolean inCollection,
      Integer paymentMode,
      boolean paymentTypes[],
      String managementType,
      Integer managementCode,
      boolean excludeTypes,
      XArray clientTypes
    )
    throws SQLException
  {
    StringBuilder buffer = new StringBuilder();
    buffer.append("SELECT CODIGO,CLIENTE,X.EMAIL");
    if( useInvoiceMail )
      buffer.append(",C.FACMAIL");
    buffer.append(" FROM COBROS,CLIENTES C,CONTACTOS X,FORMASPAGO F");
    // The TIPOS_COMPROBAR source adds the only two placeholders, so excludeTypes and clientTypes
    // are always bound at positions 1 and 2.
    if( clientTypes != null )
      buffer.append(",TIPOS_COMPROBAR ('CLITIPOS','CLIENTE',CLIENTE,?,?)");
    buffer.append(" WHERE CLIENTE=C.CODIGO");
    buffer.append(" AND C.TIPO=X.TIPO AND CLIENTE=X.CODIGO");
    buffer.append(" AND FORMAPAGO=F.CODIGO");
    buffer.append(" AND GRUPO=NULL AND SITUACION<>'2'");
    if( clientTypes != null )
      buffer.append(" AND TIPOS_COMPROBAR");
    // Invoice-date bounds are inclusive WHERE conditions, while the customer and due-date limits
    // below go into the INDEX clause with strict > and <.
    if( minimumInvoiceDate != null )
      buffer.append(" AND FECHADOC>='" + minimumInvoiceDate + "'");
    if( maximumInvoiceDate != null )
      buffer.append(" AND FECHADOC<='" + maximumInvoiceDate + "'");
    appendSituationFilter(buffer,open,unpaid,inCollection);
    appendPaymentFilter(buffer,paymentMode,paymentTypes);
    appendManagementFilter(buffer,managementType,managementCode);
    // Sorting by CLIENTE groups each customer's rows together, which prepareMailRecords needs to
    // write exactly one subject row per customer.
    buffer.append(" ORDER BY CLIENTE,FECHAVEN,CODIGO");

    StringBuilder indexes = new StringBuilder();
    String comma = ",";

    // Each entry starts with a comma, and the first one is removed afterwards. For example,
    // customer 12 plus a minimum due date gives "INDEX CLIENTE=12,FECHAVEN>'date'".
    if( customerCode != null )
      indexes.append(comma + "CLIENTE=" + customerCode);
    if( minimumDueDate != null )
      indexes.append(comma + "FECHAVEN>'" + minimumDueDate + "'");
    if( maximumDueDate != null )
      indexes.append(comma + "FECHAVEN<'" + maximumDueDate + "'");

    if( indexes.length() > 0 )
      buffer.append(" INDEX " + indexes.substring(comma.length()));

    collectionQuery = openQuery(buffer.toString());

    if( clientTypes != null )
    {
      collectionQuery.set(1,excludeTypes);
      collectionQuery.set(2,clientTypes);
    }

    // run() starts the cursor, and prepareMailRecords then walks it with hasNext and next.
    collectionQuery.run();
  }

  private void appendSituationFilter
    ( StringBuilder buffer,
      boolean open,
      boolean unpaid,
      boolean inCollection
    )
  {
    ArrayList conditions = new ArrayList();

    if( open )
      conditions.add("SITUACION='0' AND IMPAGADO=NULL");
    if( unpaid )
      conditions.add("SITUACION='0' AND IMPAGADO<>NULL");
    if( inCollection )
      conditions.add("SITUACION='1'");

    // With no situation chosen, only situations 2 and 3 are excluded.
    if( conditions.isEmpty() )
      buffer.append(" AND SITUACION<>'2' AND SITUACION<>'3'");

    else
    {
      // Selected situations are joined with OR inside parentheses. AND binds tighter than OR, so
      // open plus in-collection gives "(SITUACION='0' AND IMPAGADO=NULL OR SITUACION='1')".
      buffer.append(" AND (" + conditions.get(0));
      for( int index = 1 ; index < conditions.size() ; ++index )
        buffer.append(" OR " + conditions.get(index));
      buffer.append(")");
    }
  }

  private void appendPaymentFilter
    ( StringBuilder buffer,
      Integer paymentMode,
      boolean paymentTypes[]
    )
  {
    // An explicit payment mode takes priority over the payment-type flags.
    if( paymentMode != null )
      buffer.append(" AND FORMAPAGO=" + paymentMode);

    else
    { // Case: by payment type.
      ArrayList types = new ArrayList();
      // Flag index 0..4 maps to F.TIPO 1..5. Flags true,false,true,false,false give "(F.TIPO=1 OR
      // F.TIPO=3)", and no flags set adds no condition.
      for( int index = 0 ; index < paymentTypes.length ; ++index )
        if( paymentTypes[index] )
          types.add(index + 1);
      if( types.size() > 0 )
      {
        buffer.append(" AND (F.TIPO=" + types.get(0));
        for( int index = 1 ; index < types.size() ; ++index )
          buffer.append(" OR F.TIPO=" + types.get(index));
        buffer.append(")");
      }
    }
  }

  private void appendManagementFilter
    ( StringBuilder buffer,
      String managementType,
      Integer managementCode
    )
  {
    if( managementType != null )
    {
      // Embedded quotes are doubled before the value is placed in the SQL literal. Because "#"
      // contains no quote, its quoted form is exactly "'#'".
      String text = "'" + managementType.replace("'","''") + "'";
      if( text.equals("'#'") )
        text = "NULL"; // "#" selects collections without management type.

      buffer.append(" AND GESTIPO=" + text);

      // The management code is only applied together with a management type.
      if( managementCode != null )
        buffer.append(" AND GESCODIGO=" + managementCode);
    }
  }

  private void prepareMailRecords()
    throws SQLException
  {
    subjectStatement = prepareInsert("COBROSMAILSUJ","CODIGO","CLIENTE","EMAIL","ENVIADO");
    invoiceStatement = prepareInsert("COBROSMAILVTO","CODIGO","CLIENTE","COBRO");
    // Starts as null, so the first row always opens a new customer group.
    Integer customerCode = null;

    while( collectionQuery.hasNext() )
    {
      if( !valuesEqual(customerCode,collectionQuery.get("CLIENTE")) )
      {
        // The email comes from the first collection row of each customer group, and ENVIADO starts
        // false so the send pass picks the customer up.
        int data = 1;
        customerCode = collectionQuery.getInteger("CLIENTE");
        subjectStatement.setObject(data++,batchId);
        subjectStatement.setObject(data++,customerCode);
        subjectStatement.setObject(data++,recipientEmail());
        subjectStatement.setObject(data++,false);
        subjectStatement.executeUpdate();
      }

      int data = 1;
      invoiceStatement.setObject(data++,batchId);
      invoiceStatement.setObject(data++,customerCode);
      invoiceStatement.setObject(data++,collectionQuery.get("CODIGO"));
      invoiceStatement.executeUpdate();

      // The cursor is advanced only at the end, so get() above reads the current row.
      collectionQuery.next();
    }
  }

  private String recipientEmail()
  {
    String email = collectionQuery.getString("X.EMAIL");
    if( useInvoiceMail )
    {
      String customerEmail = collectionQuery.getString("C.FACMAIL");
      // A non-null FACMAIL replaces the contact email; an empty string would also replace it.
      if( customerEmail != null )
        email = customerEmail;
    }

    return(email);
  }

  private SmtpSession openMailSession()
    throws SQLException
  {
    try( Statement statement = createStatement() )
    {
      // Mail settings come from the PARIVA row with CODIGO=1.
      ResultSet resultSet = statement.executeQuery("SELECT MAILFROM,MAILTO,MAILSMTP,MAILPORT,MAILSECUR,MAILTRUST,MAILUSER,MAILPASS FROM PARIVA WHERE CODIGO=1");
      resultSet.next(); // Should be the only row.
      mailServer =
        new SmtpMailer
          ( resultSet.getString("MAILSMTP"),
            (Integer)resultSet.getObject("MAILPORT"),
            resultSet.getString("MAILUSER"),
            resultSet.getBytes("MAILPASS"),
            resultSet.getString("MAILSECUR"),
            resultSet.getBoolean("MAILTRUST"),
            resultSet.getString("MAILFROM"));
      mailServer.validate();
      // The statement is closed when the try block exits, but the returned session stays open for
      // the caller to close.
      return(mailServer.connect());
    }
    catch( IOException exception )
    {
      // I/O failures are rethrown as SQLException so callers handle only one exception type.
      throw SystemInfo.toSQLException(exception);
    }
  }

  private void sendCollectionMails(Integer mailingCode)
    throws SQLException
  {
    close();
    // INDEX ENVIADO=FALSE limits the rows to customers not yet sent, so running the same batch
    // again retries only earlier failures.
    customerQuery = openQuery
      ( "SELECT CLIENTE,EMAIL,L.FORMATO,C.FORCOBROSCARTA,M.SIMBOLO FROM COBROSMAILSUJ,COBROSMAIL L,CLIENTES C,MONEDAS M WHERE CODIGO=L.CODIGO AND CLIENTE=C.CODIGO AND C.MONEDA=M.CODIGO ORDER BY CODIGO,ENVIADO,CLIENTE INDEX CODIGO=?,ENVIADO=FALSE");
    invoiceQuery = openQuery
      ( "SELECT C.FECHAVEN,C.DOCUMENTO,C.FECHADOC,C.IMPORTE FROM COBROSMAILVTO,COBROS C WHERE COBRO=C.CODIGO ORDER BY CODIGO,CLIENTE,COBRO INDEX CODIGO=?,CLIENTE=?");
    // Parameter 1 of both queries is fixed to the batch, and parameter 2 of invoiceQuery is set
    // again for each customer.
    customerQuery.set(1,mailingCode);
    invoiceQuery.set(1,mailingCode);

    try( SmtpSession session = openMailSession() )
    {
      int emailCount = 1;
      for( customerQuery.run() ; customerQuery.hasNext() ; customerQuery.next() )
      {
        invoiceQuery.set(2,customerQuery.get("CLIENTE"));
        invoiceQuery.run();
        // Customers without collection rows get no mail and no status update, so they stay unsent.
        if( invoiceQuery.hasNext() )
        {
          showProgress("Enviando e-mail",emailCount++);
          sendMail(session,mailingCode);
        }
      }
    }
  }

  private void sendMail(SmtpSession session,Integer mailingCode)
    throws SQLException
  {
    // Everything here reads the current customerQuery row and consumes invoiceQuery to its end.
    String email = customerQuery.getString("EMAIL");
    String currencySymbol = TextSanitizer.clean(customerQuery.getString("M.SIMBOLO"));
    SQLRow format = loadFormat();

    MoneyFormat moneyFormat = new MoneyFormat(9,2);
    moneyFormat.setDecimalComma(format.getBoolean("COMADECIMAL"));
    // Header texts, date style, language and the decimal-comma flag all come from the customer's
    // template row.
    DateFormat dateFormat = new DateFormat(format.getString("FFECHAEF"),format.getString("LENGUAJE"));

    String styleFrame = "border-width: 0px 0px 1px 0px;";
    String styleLine = "border-style: solid;";
    String dottedLine = "border-style: dotted;";

    String headerLeft = "<td style='" + styleFrame + styleLine + "'>";
    String headerRight = "<td align=right style='" + styleFrame + styleLine + "'>";
    String bodyLeft = "<td style='" + styleFrame + dottedLine + "'>";
    String bodyRight = "<td align=right style='" + styleFrame + dottedLine + "'>";

    StringBuilder buffer = new StringBuilder();

    buffer.append("<table border=0 cellspacing=0 cellpadding=8>\n");

    buffer.append("<tr>").append(headerLeft);
    buffer.append(format.getString("FECHAVEN"));
    buffer.append("</td>");
    buffer.append(headerLeft);
    buffer.append(format.getString("DOCUMENTO"));
    buffer.append("</td>");
    buffer.append(headerLeft);
    buffer.append(format.getString("FECHADOC"));
    buffer.append("</td>");
    buffer.append(headerRight);
    buffer.append(format.getString("IMPORTE"));
    buffer.append("</td></tr>");

    BigDecimal totalAmount = Constants.ZERO;
    int collectionCount = 0;

    while( invoiceQuery.hasNext() )
    {
      BigDecimal amount = invoiceQuery.getBigDecimal("C.IMPORTE");
      // Amounts are summed for the total row. For example, 100.00 and 50.50 give 150.50.
      totalAmount = totalAmount.add(amount);
      ++collectionCount;

      buffer.append("<tr>").append(bodyLeft);
      buffer.append(dateFormat.format(invoiceQuery.getDate("C.FECHAVEN")));
      buffer.append("</td>");
      buffer.append(bodyLeft);
      buffer.append(TextSanitizer.clean(invoiceQuery.getString("C.DOCUMENTO")));
      buffer.append("</td>");
      buffer.append(bodyLeft);
      buffer.append(dateFormat.format(invoiceQuery.getDate("C.FECHADOC")));
      buffer.append("</td>");
      buffer.append(bodyRight);
      buffer.append(moneyFormat.format(amount)).append("&nbsp;").append(currencySymbol);
      buffer.append("</td></tr>\n");

      invoiceQuery.next();
    }

    // A single collection needs no total, so the total row appears only from two rows on.
    if( collectionCount > 1 )
    {
      buffer.append("<tr><td align=right colspan=3>");
      buffer.append(format.getString("TOTAL")).append(':');
      buffer.append("</td>");
      buffer.append(bodyRight);
      buffer.append(moneyFormat.format(totalAmount)).append("&nbsp;").append(currencySymbol);
      buffer.append("</td></tr>\n");
    }

    buffer.append("</table>\n");

    // Every "%s" in the template text is replaced by the table. loadFormat has already made sure
    // at least one is present.
    String body = format.getString("TEXTO").replace("%s",buffer.toString());

    try
    {
      setBusy(true);
      // A missing address is thrown inside the try, so it is recorded as a failure for this
      // customer instead of stopping the batch.
      if( email == null )
        throw new SQLException("No se ha definido el e-mail.");
      session.send(email,format.getString("ASUNTO"),body);
      markSent(mailingCode,true,null);
    }

    catch( Exception exception )
    {
      // Any send error is stored in ERROR and the loop moves on to the next customer; only a
      // failure of markSent itself propagates.
      markSent(mailingCode,false,SystemInfo.errorMessage(exception));
    }
    finally
    {
      setBusy(false);
    }
  }

  private void markSent
    ( Integer mailingCode,
      boolean sent,
      String message
    )
    throws SQLException
  {
    // Prepared lazily once per pass. close() resets it to null, so the next pass prepares it
    // again.
    if( updateStatusStatement == null )
      updateStatusStatement = prepareStatement("UPDATE COBROSMAILSUJ SET ENVIADO=?,ERROR=? WHERE CODIGO=? AND CLIENTE=?");

    int data = 1;
    updateStatusStatement.setObject(data++,sent);
    updateStatusStatement.setObject(data++,message);
    updateStatusStatement.setObject(data++,mailingCode);
    // The customer comes from the current customerQuery row, so this must run before that cursor
    // moves.
    updateStatusStatement.setObject(data++,customerQuery.get("CLIENTE"));

    // Zero updated rows means the COBROSMAILSUJ row for this batch and customer was not found.
    if( updateStatusStatement.executeUpdate() == 0 )
      throw new SQLException("No se ha podido actualizar el cliente.");
  }

  private SQLRow loadFormat()
    throws SQLException
  {
    // The customer's own template takes priority over the batch's FORMATO. If both are null, the
    // lookup finds no row and throws.
    Integer formatCode = customerQuery.getInteger("C.FORCOBROSCARTA");
    if( formatCode == null )
      formatCode = customerQuery.getInteger("L.FORMATO");
    SQLRow format = (SQLRow)formatCache.get(formatCode);

    if( format != null )
      return(format);

    if( formatStatement == null )
      formatStatement = prepareStatement("SELECT " + templateType.enumColumns() + " FROM FORCOBROSCARTA WHERE CODIGO=?");
    formatStatement.setObject(1,formatCode);
    ResultSet resultSet = formatStatement.executeQuery();

    if( !resultSet.next() )
      throw new SQLException("No existe el formato: " + formatCode);

    format = new SQLRow(templateType);
    int columnCount = templateType.getColumnCount();

    for( int index = 1 ; index <= columnCount ; ++index )
    {
      Object value = resultSet.getObject(index);
      // Type code 1 is Types.CHAR, so every text column is cleaned and only the BIT column
      // COMADECIMAL is left as read.
      if( templateType.getType(index) == 1 )
        value = TextSanitizer.clean((String)value);

      format.set(index,value);
    }

    // The check runs before caching, so an invalid template fails again for each customer that
    // uses it.
    if( format.getString("TEXTO").contains("%s") == false )
      throw new SQLException("El texto del mensaje debe contener la marca '%s' donde se insertar\u00e1n los datos de los cobros.");

    // The text is wrapped in html tags only once, since later calls take the cached row.
    format.set("TEXTO","<html>" + format.get("TEXTO") + "</html>");
    formatCache.put(formatCode,format);

    return(format);
  }

  @Override
  public SQLRow getResultRow()
  {
    // Stays null until run has executed the result pass.
    return(hasResult ? resultRow : null);
  }

  @Override
  public void close()
  {
    // Each handle is set to null after closing, so the lazily prepared statements are built again
    // on the next pass.
    formatCache.clear();
    closeQuietly(insertStatement);
    insertStatement = null;
    closeQuietly(subjectStatement);
    subjectStatement = null;
    closeQuietly(invoiceStatement);
    invoiceStatement = null;
    closeQuietly(customerQuery);
    customerQuery = null;
    closeQuietly(updateStatusStatement);
    updateStatusStatement = null;
    closeQuietly(invoiceQuery);
    invoiceQuery = null;
    closeQuietly(formatStatement);
    formatStatement = null;
    closeQuietly(collectionQuery);
    collectionQuery = null;
  }
}
