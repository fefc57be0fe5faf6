package accounting;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Anulación del cargo de un cheque o pagaré (TALONARIO_ANULAR_CARGO): CALL TALONARIO_ANULAR_CARGO (tipo, banco, serie,
 * número). Se borra el asiento del cargo y sus pagos vuelven a quedar emitidos, con la fecha de emisión.
 */
public class ChequeChargeCancel extends PaymentLedger {

	@Override
	public void executeBatch(XArray key) throws SQLException {
		Object[] row = loadTalon(key, "FCARGO,ASIENTOCAR,FECHA");
		if (row[0] == null)
			throw new SQLException("El cheque o pagaré " + key.get(3) + " no está cargado.");
		deleteEntry(row[1]);
		try (PreparedStatement st = talonStatement("UPDATE TALONARIO SET FCARGO=NULL,ASIENTOCAR=NULL", key)) {
			st.executeUpdate();
		}
		for (Object[] p : talonPayments(key))
			setPayment(p, "1", (XDate) row[2], key.getInteger(1));
	}
}
