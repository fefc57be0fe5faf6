package accounting;

import bd4.jdbc.DbSession;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import lib.util.XArray;

/**
 * Importe pendiente (cobros o pagos sin realizar) de cada contacto, en la tabla PAGOSPDT.
 * CALL PAGOSPDT_ACTUALIZAR (tipo de contacto, código, importe) suma el importe al pendiente del contacto.
 */
public class BalanceUpdater extends DbSession {

	private PreparedStatement update, insert;

	@Override
	public void executeBatch(XArray args) throws SQLException {
		updateBalance((String) args.get(0), (Integer) args.get(1), (BigDecimal) args.get(2));
	}

	public void updateBalance(String contactType, Integer contact, BigDecimal amount) throws SQLException {
		if (update == null) {
			update = prepareStatement("UPDATE PAGOSPDT SET IMPORTE=IMPORTE+? WHERE CONTIP=? AND CONCOD=?");
			insert = prepareStatement("INSERT INTO PAGOSPDT (IMPORTE,CONTIP,CONCOD) VALUES (?,?,?)");
		}
		for (PreparedStatement st : new PreparedStatement[] { update, insert }) {
			st.setObject(1, amount);
			st.setObject(2, contactType);
			st.setObject(3, contact);
			if (st.executeUpdate() != 0)
				return;
		}
	}

	@Override
	public void close() {
		closeQuietly(update);
		closeQuietly(insert);
		update = insert = null;
	}
}
