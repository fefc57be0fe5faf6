/*
 * Renumbers entries so that their codes run 1, 2, 3 and so on in date and code order, moving each
 * code with a cascading update. executeBatch only sets up: a null batch, which renumber passes,
 * skips commits, while an empty batch commits after each moved entry. Each nextRow call then
 * advances for about a second and returns the next code and the last date reached as progress, or
 * null when no entries remain. nextCode and lastDate carry the scan across calls.
 */
package accounting;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import bd4.jdbc.TypedDbSession;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import lib.util.XArray;
import lib.util.XDate;

public class EntryRenumberer extends TypedDbSession
{
    private PreparedStatement selectDateStmt;
    private PreparedStatement updateCascadeStmt;
    private PreparedStatement nextEntryStmt;
    private PreparedStatement sameDateStmt;
    private DocNumberSource docNumbers;
    /**
     * True for a null batch; endBatch then skips commitWork.
     */
    private boolean dryRun;
    /**
     * The code that the next entry in order should get; passed together with lastDate to
     * nextEntryStmt to resume the scan.
     */
    private Integer nextCode;
    private XDate lastDate;
    private final SQLRow row = newRowFor(ROW_TYPE);
    private static final SQLRowType ROW_TYPE = new SQLRowType();
    
    public void renumber() throws SQLException
    {
        this.executeBatch((XArray) null);
    }
    
    @Override
    public void executeBatch(XArray batch) throws SQLException
    {
        // Only a null or an empty batch is accepted; any other batch throws.
        if (batch != null && !batch.isEmpty()) {
            throw new SQLException();
        }
        dryRun = batch == null;
        selectDateStmt = prepareStatement("SELECT FECHA FROM ASIENTOS WHERE CODIGO=?");
        updateCascadeStmt = prepareStatement("UPDATE CASCADE ASIENTOS SET CODIGO=? WHERE CODIGO=?");
        nextEntryStmt = prepareStatement("SELECT CODIGO,FECHA FROM ASIENTOS ORDER BY FECHA,CODIGO INDEX FECHA>?,CODIGO>?");
        nextEntryStmt.setFetchSize(1);
        sameDateStmt = prepareStatement("SELECT CODIGO FROM ASIENTOS ORDER BY FECHA,CODIGO INDEX FECHA=?,CODIGO<?");
        nextCode = 1;
        lastDate = null;
    }
    
    private void endBatch() throws SQLException
    {
        if (!dryRun) {
            commitWork();
        }
    }
    
    @Override
    public SQLRow nextRow() throws SQLException
    {
        // Renumbers for about one second per call, then reports the progress reached
        long start = System.currentTimeMillis();
        do {
            nextEntryStmt.setObject(1, lastDate);
            nextEntryStmt.setObject(2, nextCode);
            ResultSet rs = nextEntryStmt.executeQuery();
            if (!rs.next()) {
                return null;
            }
            int code = rs.getInt("CODIGO");
            lastDate = (XDate)rs.getDate("FECHA");
            // An entry is out of place. If some entry already holds nextCode, the entries that
            // sameDateStmt returns for that entry's date are first moved to fresh numbers, and
            // then this entry is moved onto nextCode.
            if (code != nextCode) {
                selectDateStmt.setObject(1, nextCode);
                ResultSet rs1 = selectDateStmt.executeQuery();
                if (rs1.next()) {
                    int next = nextNumber();
                    sameDateStmt.setObject(1, rs1.getObject("FECHA"));
                    sameDateStmt.setObject(2, next-1);
                    ResultSet rs2 = sameDateStmt.executeQuery();
                    while (rs2.next()) {
                        // next is incremented for each row, so every moved entry gets a distinct
                        // fresh number.
                        updateCascadeStmt.setObject(1, next++);
                        updateCascadeStmt.setObject(2, rs2.getObject("CODIGO"));
                        if (updateCascadeStmt.executeUpdate() == 0) {
                            throw new SQLException();
                        }
                    }
                }
                updateCascadeStmt.setObject(1, nextCode);
                updateCascadeStmt.setObject(2, code);
                if (updateCascadeStmt.executeUpdate() == 0) {
                    throw new SQLException();
                }
                // Commits after each moved entry unless dryRun is set.
                endBatch();
            }
            ++nextCode;
        } while (System.currentTimeMillis() - start <= 1000L);
        // Columns 1 and 2 are CODIGO and FECHA, as defined in ROW_TYPE.
        row.set(1, nextCode);
        row.set(2, lastDate);
        return row;
    }
    
    /**
     * DocNumberSource is created once, shares this connection and supplies the next number for
     * ASIENTOS.CODIGO.
     */
    private int nextNumber() throws SQLException
    {
        if (docNumbers == null) {
            (docNumbers = new DocNumberSource()).shareConnection(this);
        }
        return docNumbers.nextNumber(false, "ASIENTOS", "CODIGO");
    }
    
    @Override
    public void close()
    {
        closeQuietly(selectDateStmt);
        selectDateStmt = null;
        closeQuietly(updateCascadeStmt);
        updateCascadeStmt = null;
        closeQuietly(nextEntryStmt);
        nextEntryStmt = null;
        closeQuietly(sameDateStmt);
        sameDateStmt = null;
        closeQuietly(docNumbers);
        dryRun = false;
    }
    
    static {
        ROW_TYPE.add("CODIGO", Types.INTEGER);
        ROW_TYPE.add("FECHA", Types.DATE);
    }
}
