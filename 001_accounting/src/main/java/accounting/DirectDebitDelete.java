package accounting;

import bd4.jdbc.DbSession;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import lib.util.XArray;

/**
 * Borrado de una domiciliación de pagos (DOMPAGOS_DELETE): CALL DOMPAGOS_DELETE (domiciliación). Sus cheques y pagarés
 * dejan de estar domiciliados y se borra la domiciliación.
 */
public class DirectDebitDelete extends DbSession {

	@Override
	public void executeBatch(XArray args) throws SQLException {
		for (String sql : new String[] { "UPDATE TALONARIO SET DOMPAGO=NULL WHERE DOMPAGO=?", "DELETE FROM DOMPAGOS WHERE CODIGO=?" })
			try (PreparedStatement st = prepareStatement(sql)) {
				st.setObject(1, args.get(0));
				st.executeUpdate();
			}
	}
}
