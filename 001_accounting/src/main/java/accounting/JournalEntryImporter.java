/*
 * Imports journal lines into entry headers and lines, checking them on the way. A call with a
 * single Boolean starts an import: it sets whether missing imputations come from the account,
 * resets entry tracking and takes exclusive locks on five tables. A call with an array of lines
 * saves each one, opening a new header whenever the entry number differs from the previous line's,
 * so the grouping relies on the lines of one entry arriving together. Any SQL failure on a line is
 * rethrown with that line's fields listed.
 */
package accounting;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLTask;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Tarea que importa un diario, comprobando previamente las cuentas.
 *
 */
public class JournalEntryImporter extends SQLTask {

  /**
   * Set by the Boolean call; when true, a line without an imputation takes the one stored on its
   * account.
   */
  private boolean imputationFromAccount;
  /**
   * Entry number of the last line seen. It is null after the Boolean call, so the first line
   * always opens a header.
   */
  private Integer currentEntryNumber;
  /**
   * Generated code of the header being filled, written into the ASIENTO of each of its lines.
   */
  private Integer entryId;
  private XDate entryDate;
  /**
   * Next line number; startEntry resets it to 1, so each entry's lines are numbered 1, 2, 3 in
   * input order.
   */
  private int lineCounter;
  private PreparedStatement accountLookupStatement;
  private JournalEntry headerTable;
  private JournalLine lineTable;


  @Override public void executeBatch(
    XArray parameters)
    throws SQLException
  {
    if (parameters.size() != 1) throw new SQLException();
    Object o = parameters.get(0);
    if (o instanceof Boolean)
      {
        imputationFromAccount = ((Boolean)o).booleanValue();
        currentEntryNumber = null;
        lineCounter = 0;
        lockTables();
        return;
      }
    XArray lines = (XArray)o;
    for (Object item : lines)
      {
        // Each line carries ten values in a fixed order: entry, date, account, D or H, amount,
        // counter-account, concept, document, imputation and remarks.
        XArray otherLine = (XArray)item;
        Iterator iterator = otherLine.iterator();
        Integer asiento = (Integer)iterator.next();
        XDate fecha = (XDate)iterator.next();
        String cuenta = (String)iterator.next();
        String debeOhaber = (String)iterator.next();
        BigDecimal valor = (BigDecimal)iterator.next();
        String contrapartida = (String)iterator.next();
        Integer concepto = (Integer)iterator.next();
        String documento = (String)iterator.next();
        String imputacion = (String)iterator.next();
        String observaciones = (String)iterator.next();
        assert !iterator.hasNext();
        try
          {
            checkEntryDate(asiento, fecha);
            // An unknown counter-account is stored as null instead of failing the line, and a
            // concept of zero is also stored as null.
            contrapartida = accountExists(contrapartida);
            concepto = concepto == null ? null :
              concepto.intValue() == 0 ? null : concepto;
            Boolean deb = parseDebitCredit(asiento, debeOhaber);
            imputacion = resolveImputation(cuenta, imputacion);
            // lineTable exists by this point, because checkEntryDate runs startEntry on the first
            // line after the Boolean call.
            lineTable.loadTable();
            SQLRow row = lineTable.currentRow();
            row.set("ASIENTO", entryId);
            row.set("LINEA", Integer.valueOf(lineCounter++));
            row.set("FECHA", fecha);
            row.set("CUENTA", cuenta);
            row.set("CONCEP", concepto);
            row.set("DOCUM", documento);
            row.set("CONTRAP", contrapartida);
            row.set("ESDEBE", deb);
            row.set("VALOR", valor);
            row.set("IMPUTACION", imputacion);
            row.set("OBSERV", observaciones);
            lineTable.save();
          }
        catch (SQLException exc)
          {
            StringBuilder sb = new StringBuilder();
            sb.append(lib.util.SystemInfo.messageOf(exc)).append("\n");
            appendField(sb, "      Asiento: ", asiento);
            appendField(sb, "        Fecha: ", fecha);
            appendField(sb, "       Cuenta: ", cuenta);
            appendField(sb, "   Debe/Haber: ", debeOhaber);
            appendField(sb, "      Importe: ", valor);
            appendField(sb, "Contrapartida: ", contrapartida);
            appendField(sb, "     Concepto: ", concepto);
            appendField(sb, "    Documento: ", documento);
            appendField(sb, "   Imputación: ", imputacion);
            appendField(sb, "Observaciones: ", observaciones);
            throw new SQLException(sb.toString());
          }
      }
  }

  private void checkEntryDate(Integer entryNumber, XDate date)
    throws SQLException
  {
    // Opening the header before the date check means a new entry takes its date from its first
    // line, and each later line must match it.
    if (!entryNumber.equals(currentEntryNumber)) startEntry(entryNumber, date);
    if (!date.equals(entryDate))
      {
        throw new SQLException("El asiento " + entryNumber +
          " tiene apuntes con fechas distintas.");
      }
  }

  private void startEntry(Integer asiento, XDate fecha)
    throws SQLException
  {
    lineCounter = 1;
    currentEntryNumber = asiento;
    entryDate = fecha;
    // The header and line tables are created once and share this task's connection.
    if (lineTable == null)
      {
        headerTable = new JournalEntry();
        headerTable.shareConnection(this);
        lineTable = new JournalLine();
        lineTable.shareConnection(this);
      }
    headerTable.loadTable();
    SQLRow row = headerTable.currentRow();
    row.set("FECHA", fecha);
    row.set("DIARIO", Integer.valueOf(1));
    headerTable.save();
    // CODIGO is read after save, so the lines receive whatever value the saved header row holds.
    entryId = (Integer)row.get("CODIGO");
  }

  private Boolean parseDebitCredit
    (Integer asiento,
    String value)
    throws SQLException
  {
    // Only the exact strings D and H are accepted, mapping to true and false for ESDEBE.
    if (value.equals("D")) return Boolean.TRUE;
    if (value.equals("H")) return Boolean.FALSE;
    throw new SQLException("Tipo de apunte erróneo en el asiento " + asiento);
  }

  private String accountExists(String code)
    throws SQLException
  {
    return queryAccount(code).next() ? code : null;
  }

  private String resolveImputation(String code, String imputation)
    throws SQLException
  {
    // The account is looked up only when the flag is on and no imputation was given; in that case
    // a missing account fails the line.
    if (!imputationFromAccount || imputation != null) return imputation;
    ResultSet rs = queryAccount(code);
    if (!rs.next()) throw new SQLException("No existe la cuenta: " + code);
    return rs.getString("IMPUTACION");
  }

  private ResultSet queryAccount(String code)
    throws SQLException
  {
    if (accountLookupStatement == null)
      {
        accountLookupStatement = prepareStatement(
          "SELECT IMPUTACION FROM CUENTAS WHERE CODIGO=?");
      }
    accountLookupStatement.setObject(1, code);
    return accountLookupStatement.executeQuery();
  }

  private void appendField(StringBuilder sb, String label, Object value)
  {
    // A null value leaves the label with nothing after it.
    sb.append("\n  ").append(label);
    if (value != null) sb.append(value);
  }

  private void lockTables()
    throws SQLException
  {
    try (Statement x = createStatement())
      {
        // The five tables are locked in one fixed order, on a statement that is closed when the
        // block ends.
        String[] tables = {"ACUMDIA","APUNTES","ASIENTOS","CUENTAS","IMPUTACIONES"};
        for (String s : tables)
          x.executeUpdate("LOCK TABLE " + s + " IN EXCLUSIVE MODE");
      }
  }

  @Override public void close()
  {
    closeQuietly(accountLookupStatement);
    accountLookupStatement = null;
    closeQuietly(headerTable);
    closeQuietly(lineTable);
  }
 }
