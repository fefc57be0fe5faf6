package accounting;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import lib.util.XArray;

/**
 * Borrado de un cheque o pagaré (TALONARIO_DELETE): CALL TALONARIO_DELETE (tipo, banco, serie, número). No se borra uno
 * cargado (antes hay que anular el cargo). Se borra el asiento de su emisión y sus pagos vuelven a estar pendientes; los
 * cobros pagados a clientes con él (COBROSTAL) pierden el vínculo y siguen como están.
 */
public class ChequeBookDelete extends PaymentLedger {

	@Override
	public void executeBatch(XArray key) throws SQLException {
		Object[] row = loadTalon(key, "FCARGO,ASIENTOEMI");
		if (row[0] != null)
			throw new SQLException("El cheque o pagaré " + key.get(3) + " está cargado: anule antes el cargo.");
		for (Object[] p : talonPayments(key))
			setPayment(p, "0", null, null);
		deleteEntry(row[1]);
		try (PreparedStatement st = talonStatement("DELETE FROM TALONARIO", key)) {
			st.executeUpdate();
		}
	}
}
