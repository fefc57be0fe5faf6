/*
 * Posts one accounting line into running totals: the entry's debit or credit, the account's
 * realized totals, the period columns of the account and its ancestors, and a daily total per
 * account prefix. executeBatch unpacks a positional array into accumulate. accumulate checks the
 * lock date, account length and amount, updates the entry header, then checks the special
 * concepts; a line with concept 2 or 3 stops there. Statements are prepared on first use and kept
 * across calls until close.
 */
package accounting;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import bd4.jdbc.DbSession;
import lib.util.XDate;

public class EntryAccumulator extends DbSession
{
    private PreparedStatement entryUpdate;
    private PreparedStatement dailyUpdate;
    private PreparedStatement dailyInsert;
    private PreparedStatement parentAccountStmt;
    /**
     * Its SQL names the columns of currentPeriod, so it is valid only until the period changes.
     */
    private PreparedStatement periodUpdate;
    private PreparedStatement realizedUpdate;
    /**
     * Created on the first accumulate and shares this session's connection; supplies the lock
     * date, account length, period index and boundary dates.
     */
    private PeriodLimits periodLimits;
    private int currentPeriod = -1;
    private StringBuilder sqlBuilder = new StringBuilder();

    /** CALL APUNTE_ACUMULAR (asiento, fecha, cuenta, concepto, debe, importe, actualizar realizado, comprobar concepto). */
    @Override
    public void executeBatch(lib.util.XArray a) throws SQLException
    {
        accumulate(a.getInteger(0), a.getDate(1), a.getString(2), a.getInteger(3), a.getBoolean(4), a.getBigDecimal(5), a.getBoolean(6), a.getBoolean(7));
    }
    
    public void accumulate(
        Integer entryId, 
        XDate date, 
        String account, 
        Integer concept, 
        boolean isDebit, 
        BigDecimal amount, 
        boolean updateAccounts, 
        boolean checkConcept) throws SQLException
    {
        if (periodLimits == null) {
            (periodLimits = new PeriodLimits()).shareConnection(this);
        }
        checkLockDate(date);
        // Only codes whose length equals the configured account length may take lines; shorter
        // ancestors are reached by the walk below.
        if (account.length() != periodLimits.accountLength()) {
            throw new SQLException("La cuenta " + account + " no es de movimiento.");
        }
        // Zero is rejected; negative amounts pass and lower the totals.
        if (amount.signum() == 0) {
            throw new SQLException("No se puede acumular un apunte nulo.");
        }
        // Saved before the walk overwrites account, because daily totals are kept per
        // four-character prefix.
        String prefix = account.substring(0, 4);
        int period = periodLimits.periodIndex(date);
        // The period number is embedded in periodUpdate's SQL, so a new period discards the
        // statement for rebuilding.
        if (currentPeriod != period) {
            closeQuietly(periodUpdate);
            periodUpdate = null;
            currentPeriod = period;
        }
        // Runs before the concept checks, so a line rejected below has already executed this
        // update.
        updateEntryTotals(entryId, isDebit, amount);
        // Concept 1 must fall on dateAt(0); this is checked only when checkConcept is set.
        if (concept != null && concept.intValue() == 1 && !periodLimits.dateAt(0).equals(date) && checkConcept) {
            throw new SQLException("Sólo se permite apuntes con concepto 1 en la fecha " + periodLimits.dateAt(0).getDMY());
        }
        // Concepts 2 and 3 need dateAt(12) only for positive amounts, and they end here when
        // accepted, so they touch only the entry header.
        if (concept != null && (concept.intValue() == 2 || concept.intValue() == 3)) {
            if (!periodLimits.dateAt(12).equals(date) && amount.signum() > 0) {
                throw new SQLException("Sólo se permite apuntes con concepto 2 ó 3 en la fecha " + periodLimits.dateAt(12).getDMY());
            }
            return;
        }
        // Realized totals go to the detail account alone, not to its ancestors.
        updateAccountRealized(account, isDebit, amount, updateAccounts);
        if (parentAccountStmt == null) {
            parentAccountStmt = prepareStatement("SELECT CACUM FROM CUENTAS WHERE CODIGO=?");
        }
        // Walk up the account hierarchy: long codes follow CACUM, short ones drop their last digit
        while (account != null) {
            updatePeriodTotals(account, isDebit, amount);
            int length = account.length();
            // Example: 43000 updates 43000, 4300, 430, 43 and 4, then stops; a longer code jumps
            // to its CACUM, and a null CACUM ends the walk.
            if (length > 5) {
                parentAccountStmt.setObject(1, account);
                ResultSet rs = parentAccountStmt.executeQuery();
                rs.next();
                account = (String)rs.getObject("CACUM");
            }
            else {
                if (length > 1) {
                    account = account.substring(0, length - 1);
                }
                else {
                    account = null;
                }
            }
        }
        updateDailyTotals(prefix, date, isDebit, amount);
    }

    /**
     * Lines dated on or before the lock date are rejected; a null lock date allows every date.
     */
    private void checkLockDate(XDate date) throws SQLException
    {
        XDate lockDate = periodLimits.lockDate();
        if (lockDate != null && date.compareTo(lockDate) <= 0) {
            throw new SQLException("Los asientos están bloqueados hasta '" + lockDate.getDMY() + "'.");
        }
    }
    
    /**
     * Adds the amount to DEBE or HABER and zero to the other, and fails unless exactly one
     * ASIENTOS row matches.
     */
    private void updateEntryTotals(Integer entryId, boolean isDebit, BigDecimal amount) throws SQLException
    {
        if (entryUpdate == null) {
            entryUpdate = prepareStatement("UPDATE ASIENTOS SET DEBE=DEBE+?,HABER=HABER+? WHERE CODIGO=?");
        }
        entryUpdate.setObject(1, isDebit ? amount : Constants.ZERO);
        entryUpdate.setObject(2, isDebit ? Constants.ZERO : amount);
        entryUpdate.setObject(3, entryId);
        if (entryUpdate.executeUpdate() != 1) {
            throw new SQLException("No se ha encontrado el asiento");
        }
    }
    
    private void updateDailyTotals(String account, XDate date, boolean isDebit, BigDecimal amount) throws SQLException
    {
        if (dailyUpdate == null) {
            dailyUpdate = prepareStatement("UPDATE ACUMDIA SET DEBE=DEBE+?,HABER=HABER+? WHERE CUENTA=? AND FECHA=?");
        }
        dailyUpdate.setObject(1, isDebit ? amount : Constants.ZERO);
        dailyUpdate.setObject(2, isDebit ? Constants.ZERO : amount);
        dailyUpdate.setObject(3, account);
        dailyUpdate.setObject(4, date);
        // If the update does not hit exactly one row, the (prefix, date) total is treated as new
        // and inserted with this line as its first amount.
        if (dailyUpdate.executeUpdate() != 1) {
            if (dailyInsert == null) {
                dailyInsert = prepareStatement("INSERT INTO ACUMDIA (DEBE,HABER,CUENTA,FECHA) VALUES (?,?,?,?)");
            }
            dailyInsert.setObject(1, isDebit ? amount : Constants.ZERO);
            dailyInsert.setObject(2, isDebit ? Constants.ZERO : amount);
            dailyInsert.setObject(3, account);
            dailyInsert.setObject(4, date);
            if (dailyInsert.executeUpdate() != 1) {
                throw new SQLException("Error actualizando ACUMDIA");
            }
        }
    }
    
    /**
     * A false updateAccounts makes this a no-op; it fails only when no CUENTAS row matches.
     */
    public void updateAccountRealized(
            String account, 
            boolean isDebit, 
            BigDecimal amount, 
            boolean updateAccounts) throws SQLException
    {
        if (!updateAccounts) {
            return;
        }
        if (realizedUpdate == null) {
            realizedUpdate = prepareStatement("UPDATE CUENTAS SET RDEBE=RDEBE+?,RHABER=RHABER+? WHERE CODIGO=?");
        }
        realizedUpdate.setObject(1, isDebit ? amount : Constants.ZERO);
        realizedUpdate.setObject(2, isDebit ? Constants.ZERO : amount);
        realizedUpdate.setObject(3, account);
        if (realizedUpdate.executeUpdate() == 0) {
            throw new SQLException("Error actualizando en CUENTAS");
        }
    }
    
    /**
     * Example: with currentPeriod 3 this builds UPDATE CUENTAS SET DEBE3=DEBE3+?,HABER3=HABER3+?
     * WHERE CODIGO=?, which is prepared once per period and reused for every level of the walk.
     */
    private void updatePeriodTotals(String account, boolean isDebit, BigDecimal amount) throws SQLException
    {
        if (periodUpdate == null) {
            sqlBuilder.setLength(0);
            sqlBuilder.append("UPDATE CUENTAS SET ");
            sqlBuilder.append("DEBE" + currentPeriod + "=");
            sqlBuilder.append("DEBE" + currentPeriod + "+?,");
            sqlBuilder.append("HABER" + currentPeriod + "=");
            sqlBuilder.append("HABER" + currentPeriod + "+? ");
            sqlBuilder.append("WHERE CODIGO=?");
            periodUpdate = prepareStatement(sqlBuilder.toString());
        }
        periodUpdate.setObject(1, isDebit ? amount : Constants.ZERO);
        periodUpdate.setObject(2, isDebit ? Constants.ZERO : amount);
        periodUpdate.setObject(3, account);
        if (periodUpdate.executeUpdate() == 0) {
            throw new SQLException("Error actualizando en CUENTAS");
        }
    }
    
    @Override
    public void close()
    {
        // Each field is nulled so that the next use prepares its statement again.
        closeQuietly(entryUpdate);
        entryUpdate = null;
        closeQuietly(dailyUpdate);
        dailyUpdate = null;
        closeQuietly(dailyInsert);
        dailyInsert = null;
        closeQuietly(parentAccountStmt);
        parentAccountStmt = null;
        closeQuietly(periodUpdate);
        periodUpdate = null;
        closeQuietly(realizedUpdate);
        realizedUpdate = null;
        closeQuietly(periodLimits);
    }
}
