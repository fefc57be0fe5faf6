package accounting;

import bd4.jdbc.SQLTask;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;

/**
 * Devuelve a pendiente un cobro pagado (CALL COBROS_A_PENDIENTE (cobro)), como lo pide la ventana de cobros: sólo
 * si no está agrupado ni remesado. Vuelve al pendiente del cliente y deja el asiento en que se realizó (quita el
 * cobro de su grupo de realización, COBROSG).
 */
public class CollectionsToPending extends SQLTask {

	@Override
	public void executeBatch(XArray args) throws SQLException {
		Integer code = (Integer) args.get(0);
		try (PreparedStatement select = prepareStatement("SELECT EXCLUSIVE SITUACION,GRUPO,CLIENTE,IMPORTE,R.COBRO FROM COBROS,COBROSREM R"
				+ " WHERE CODIGO*=R.COBRO AND CODIGO=?");
				PreparedStatement update = prepareStatement("UPDATE COBROS SET SITUACION='0',FECHAPAG=NULL WHERE CODIGO=?");
				PreparedStatement unlink = prepareStatement("DELETE FROM COBROSG WHERE COBRO=?");
				BalanceUpdater balance = new BalanceUpdater()) {
			select.setObject(1, code);
			ResultSet rs = select.executeQuery();
			if (!rs.next() || !"2".equals(rs.getString("SITUACION")) || rs.getObject("GRUPO") != null || rs.getObject("R.COBRO") != null)
				throw new SQLException("Sólo se pueden pasar a pendiente los cobros pagados que no estén agrupados ni remesados.");
			update.setObject(1, code);
			update.executeUpdate();
			unlink.setObject(1, code);
			unlink.executeUpdate();
			balance.shareConnection(this);
			balance.updateBalance("C", (Integer) rs.getObject("CLIENTE"), rs.getBigDecimal("IMPORTE"));
		}
	}
}
