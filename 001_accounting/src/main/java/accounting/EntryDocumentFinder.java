/*
 * Finds the source document behind an accounting entry. executeBatch takes one entry id and tries
 * IVAREP, IVASOP, CAJASPVA, AMORLIN, ORDENESPAGO, REMESAS and then TALONARIO in that order,
 * stopping at the first table with a row for the entry. The match is stored in one reusable row
 * holding the document type, the comma-joined column names and the column values. nextRow hands
 * that row out once and then returns null. Lookup statements are prepared on first use and kept
 * until close.
 */
package accounting;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import bd4.jdbc.TypedDbSession;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

import lib.util.XArray;

public class EntryDocumentFinder extends TypedDbSession
{
    private PreparedStatement ivaRepStmt;
    private PreparedStatement salesInvoiceStmt;
    private PreparedStatement ivaSopStmt;
    private PreparedStatement purchInvoiceStmt;
    private PreparedStatement cashRegisterStmt;
    private PreparedStatement amortStmt;
    private PreparedStatement remesasStmt;
    private PreparedStatement ordersStmt;
    private PreparedStatement talonarioEmiStmt;
    private PreparedStatement talonarioCarStmt;
    /**
     * Set by executeBatch and cleared by nextRow, so each batch yields at most one row.
     */
    private boolean found;
    /**
     * A single row object that every match overwrites, so a caller must read it before the next
     * executeBatch; the static block fills ROW_TYPE at class initialization, before any instance
     * builds this row.
     */
    private final SQLRow row = newRowFor(ROW_TYPE);
    private static final SQLRowType ROW_TYPE = new SQLRowType();
    
    @Override
    public void executeBatch(XArray batch) throws SQLException
    {
        assert batch.size() == 1;
        Integer entryId = (Integer)batch.get(0);
        // The || short-circuits, so a later table is queried only when every earlier one has no
        // row. checkCashRegister depends on checkIvaRep having run first to decide
        // salesInvoiceStmt.
        found = checkIvaRep(entryId) || checkIvaSop(entryId) || checkCashRegister(entryId) || checkAmortization(entryId) || checkOrders(entryId) || checkRemesas(entryId) || checkTalonario(entryId);
    }
    
    private boolean checkIvaRep(Integer entryId) throws SQLException
    {
        if (ivaRepStmt == null) {
            ivaRepStmt = prepareLookup("IVAREP", "ANYO,SERIE,NUMERO", "ASIENTO");
            // The VENFACTURAS check is prepared only if that table exists; otherwise IVAREP
            // matches are reported as IVAREP.
            if (tableExists("VENFACTURAS")) {
                salesInvoiceStmt = prepareStatement("SELECT ANYO FROM VENFACTURAS WHERE ANYO=? AND SERIE=? AND NUMERO=?");
            }
        }
        ResultSet rs = executeLookup(ivaRepStmt, entryId);
        if (!rs.next()) {
            return false;
        }
        if (salesInvoiceStmt != null) {
            int index = 1;
            salesInvoiceStmt.setObject(index++, rs.getObject("ANYO"));
            salesInvoiceStmt.setObject(index++, rs.getObject("SERIE"));
            salesInvoiceStmt.setObject(index++, rs.getObject("NUMERO"));
            if (salesInvoiceStmt.executeQuery().next()) {
                // Only the document type changes to VENFACTURAS; the key columns and values still
                // come from the IVAREP row.
                recordDocument("VENFACTURAS", rs);
                return true;
            }
        }
        recordDocument("IVAREP", rs);
        return true;
    }
    
    private boolean checkIvaSop(Integer entryId) throws SQLException
    {
        if (ivaSopStmt == null) {
            ivaSopStmt = prepareLookup("IVASOP", "ANYO,SERIE,NUMERO", "ASIENTO");
            if (tableExists("COMFACTURAS")) {
                purchInvoiceStmt = prepareStatement("SELECT PROVEEDOR,FECHA,NUMERO FROM COMFACTURAS WHERE IVAANYO=? AND IVASERIE=? AND IVANUMERO=?");
            }
        }
        ResultSet rs = executeLookup(ivaSopStmt, entryId);
        if (!rs.next()) {
            return false;
        }
        if (purchInvoiceStmt != null) {
            int index = 1;
            purchInvoiceStmt.setObject(index++, rs.getObject("ANYO"));
            purchInvoiceStmt.setObject(index++, rs.getObject("SERIE"));
            purchInvoiceStmt.setObject(index++, rs.getObject("NUMERO"));
            ResultSet rs1 = purchInvoiceStmt.executeQuery();
            if (rs1.next()) {
                // Unlike the sales side, the key and values come from the COMFACTURAS row:
                // PROVEEDOR, FECHA and NUMERO.
                recordDocument("COMFACTURAS", rs1);
                return true;
            }
        }
        recordDocument("IVASOP", rs);
        return true;
    }
    
    private boolean checkCashRegister(Integer entryId) throws SQLException
    {
        // A prepared ivaRepStmt means checkIvaRep has already decided whether salesInvoiceStmt
        // exists.
        assert ivaRepStmt != null;
        // Cash register tickets are only looked up when the sales invoice table exists
        if (salesInvoiceStmt == null) {
            return false;
        }
        if (cashRegisterStmt == null) {
            cashRegisterStmt = prepareLookup("CAJASPVA", "ALMACEN,NUMERO,FECHA", "ASIENTO");
        }
        // Rows are read from CAJASPVA but reported under document type CAJASPVH.
        return matchDocument("CAJASPVH", cashRegisterStmt, entryId);
    }
    
    private boolean checkAmortization(Integer entryId) throws SQLException
    {
        if (amortStmt == null) {
            amortStmt = prepareLookup("AMORLIN", "TIPO,CODIGO", "ASIENTO");
        }
        return matchDocument("AMORTIZ", amortStmt, entryId);
    }
    
    private boolean checkRemesas(Integer entryId) throws SQLException
    {
        if (remesasStmt == null) {
            remesasStmt = prepareLookup("REMESAS", "CODIGO", "ASIENTO");
        }
        return matchDocument("REMESAS", remesasStmt, entryId);
    }
    
    private boolean checkOrders(Integer entryId) throws SQLException
    {
        if (ordersStmt == null) {
            ordersStmt = prepareLookup("ORDENESPAGO", "CODIGO", "ASIENTO");
        }
        return matchDocument("ORDENESPAGO", ordersStmt, entryId);
    }
    
    private boolean checkTalonario(Integer entryId) throws SQLException
    {
        String columns = "TIPO,BANCO,SERIE,NUMERO";
        if (talonarioEmiStmt == null) {
            talonarioEmiStmt = prepareLookup("TALONARIO", columns, "ASIENTOEMI");
        }
        if (talonarioCarStmt == null) {
            talonarioCarStmt = prepareLookup("TALONARIO", columns, "ASIENTOCAR");
        }
        // ASIENTOEMI is checked before ASIENTOCAR; both lookups share the same key columns and
        // report as TALONARIO.
        return matchDocument("TALONARIO", talonarioEmiStmt, entryId) || matchDocument("TALONARIO", talonarioCarStmt, entryId);
    }
    
    /**
     * Example: (REMESAS, CODIGO, ASIENTO) builds SELECT CODIGO FROM REMESAS ORDER BY ASIENTO INDEX
     * ASIENTO=?. The fetch size is 1 because callers read only the first row.
     */
    private PreparedStatement prepareLookup(String table, String columns, String orderColumn) throws SQLException
    {
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT ").append(columns);
        builder.append(" FROM ").append(table);
        builder.append(" ORDER BY ").append(orderColumn);
        builder.append(" INDEX ").append(orderColumn).append("=?");
        PreparedStatement stmt = prepareStatement(builder.toString());
        stmt.setFetchSize(1);
        return stmt;
    }
    
    private boolean matchDocument(String docType, PreparedStatement stmt, Integer entryId) throws SQLException
    {
        ResultSet rs = executeLookup(stmt, entryId);
        if (rs.next()) {
            recordDocument(docType, rs);
            return true;
        }
        return false;
    }
    
    /**
     * CLAVE receives the column names joined by commas, for example ANYO,SERIE,NUMERO, and DATOS
     * receives the values in the same order; shortening the builder by one drops the trailing
     * comma.
     */
    private void recordDocument(String docType, ResultSet rs) throws SQLException
    {
        ResultSetMetaData metaData = rs.getMetaData();
        int columnCount = metaData.getColumnCount();
        XArray values = new XArray(columnCount);
        StringBuilder builder = new StringBuilder();
        for (int i = 1; i <= columnCount; i++) {
            values.add(rs.getObject(i));
            builder.append(metaData.getColumnName(i)).append(',');
        }
        builder.setLength(builder.length() - 1);
        row.set("DOCUMENTO", docType);
        row.set("CLAVE", builder.toString());
        row.set("DATOS", values);
    }
    
    private ResultSet executeLookup(PreparedStatement stmt, Integer entryId) throws SQLException
    {
        stmt.setObject(1, entryId);
        return stmt.executeQuery();
    }
    
    @Override
    public SQLRow nextRow()
    {
        // Returns the row once after a successful batch; a second call, or any call after a miss,
        // gives null.
        boolean pending = found;
        found = false;
        return pending ? row : null;
    }
    
    @Override
    public void close()
    {
        // Clearing every field makes the next batch prepare its statements again and recheck
        // whether VENFACTURAS and COMFACTURAS exist.
        closeQuietly(ivaRepStmt);
        ivaRepStmt = null;
        closeQuietly(salesInvoiceStmt);
        salesInvoiceStmt = null;
        closeQuietly(ivaSopStmt);
        ivaSopStmt = null;
        closeQuietly(purchInvoiceStmt);
        purchInvoiceStmt = null;
        closeQuietly(cashRegisterStmt);
        cashRegisterStmt = null;
        closeQuietly(amortStmt);
        amortStmt = null;
        closeQuietly(remesasStmt);
        remesasStmt = null;
        closeQuietly(ordersStmt);
        ordersStmt = null;
        closeQuietly(talonarioEmiStmt);
        talonarioEmiStmt = null;
        closeQuietly(talonarioCarStmt);
        talonarioCarStmt = null;
    }
    
    static {
        // The three columns of the reported row: document type, column names and values.
        ROW_TYPE.add("DOCUMENTO", Types.CHAR);
        ROW_TYPE.add("CLAVE", Types.CHAR);
        ROW_TYPE.add("DATOS", Types.ARRAY);
    }
}
