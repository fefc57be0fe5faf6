/*
 * Deletes one remittance, whose code is the first argument. It locks the remittance row and walks
 * its bills, checking that each is still in situation "1" and setting it back to "0" with no
 * management link. It then lowers the bank's current risk by the remittance total and deletes the
 * row. If the remittance has a journal entry, that entry is deleted through a JournalEntry that
 * shares this task's connection.
 */
package accounting;

import bd4.jdbc.SQLTask;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;

/**
 * Borra una remesa (CALL REMESAS_DELETE (remesa)) cuyos efectos siguen todos remesados: vuelven a pendientes sin
 * gestión, el riesgo del banco baja en el total de la remesa y se borra su asiento.
 */
public class RemittanceDelete extends SQLTask {

	@Override
	public void executeBatch(XArray args) throws SQLException {
		Integer code = (Integer) args.get(0);
		try (PreparedStatement select = prepareStatement("SELECT EXCLUSIVE BANCO,TOTALC,ASIENTO FROM REMESAS WHERE CODIGO=?");
				PreparedStatement bills = prepareStatement("SELECT COBRO,C.SITUACION FROM COBROSREM,COBROS C WHERE COBRO=C.CODIGO AND REMESA=?");
				PreparedStatement pending = prepareStatement("UPDATE COBROS SET SITUACION='0',GESTIPO=NULL,GESCODIGO=NULL WHERE CODIGO=?");
				PreparedStatement risk = prepareStatement("UPDATE BANCOS SET RACTUAL=RACTUAL-? WHERE CODIGO=?");
				PreparedStatement delete = prepareStatement("DELETE FROM REMESAS WHERE CODIGO=?")) {
			select.setObject(1, code);
			ResultSet rs = select.executeQuery();
			// An unknown code fails here, before any row has been changed.
			if (!rs.next())
				throw new SQLException("No existe la remesa " + code + ".");
			bills.setObject(1, code);
			ResultSet bill = bills.executeQuery();
			while (bill.next()) {
				// The check runs bill by bill inside the loop, so bills read before a failing one
				// have already been reset when the exception is thrown.
				if (!"1".equals(bill.getString("C.SITUACION")))
					throw new SQLException("Sólo se pueden borrar las remesas cuyos cobros siguen todos remesados.");
				pending.setObject(1, bill.getObject("COBRO"));
				pending.executeUpdate();
			}
			// The risk falls by the stored TOTALC, not by a sum of the bills just reset.
			risk.setObject(1, rs.getBigDecimal("TOTALC"));
			risk.setObject(2, rs.getObject("BANCO"));
			risk.executeUpdate();
			delete.setObject(1, code);
			delete.executeUpdate();
			// rs still holds the remittance row read before the delete, so ASIENTO is taken from
			// that row.
			if (rs.getObject("ASIENTO") != null)
				try (JournalEntry entry = new JournalEntry()) {
					entry.shareConnection(this);
					entry.loadTable();
					entry.loadRows(new Object[] {rs.getObject("ASIENTO")});
					entry.delete();
				}
		}
	}
}
