package accounting;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;

/** Clase para la depuración de envíos de e-mail. */
public class EmailPurge extends PurgeTask {
	/** Prepara la consulta de envíos de e-mail a depurar. */
	private PreparedStatement emailSelect;
	/** Prepara el borrado de un envío de e-mail. */
	private PreparedStatement emailDelete;

	@Override public void execute(XArray param) throws SQLException {
		assert param.size() == 1;
		// Depura los envíos de e-mail
		loadYear((int) param.get(0));
		lockTables();
		purgeEmails();
		checkpoint();
	}

	/** Borra los envíos de e-mail hasta la fecha límite. */
	private void purgeEmails() throws SQLException {
		if (emailSelect == null)
			emailSelect = prepare("SELECT CODIGO FROM ENVIOMAIL WHERE FECHA<=? ORDER BY CODIGO");
		emailSelect.setObject(1, getDate12());
		ResultSet rs = emailSelect.executeQuery();
		for (int count = 1; rs.next(); count++) {
			showProgress("Depurando envíos de e-mail", count);
			deleteEmail((Integer) rs.getObject("CODIGO"));
		}
	}
	
	/** Borra el envío dado. */
	private void deleteEmail(Integer codigo) throws SQLException {
		if (emailDelete == null)
			emailDelete = prepare("DELETE FROM ENVIOMAIL WHERE CODIGO=?");
		if (executeDelete(emailDelete, codigo) == 0)
			throw new AssertionError();
	}
	
	@Override public void close() {
		super.close();
		closeQuietly(emailSelect);
		emailSelect = null;
		closeQuietly(emailDelete);
		emailDelete = null;
	}
}
