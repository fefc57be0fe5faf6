package accounting;

import bd4.jdbc.SQLRow;
import bd4.jdbc.TypedDbSession;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Cambio de cuenta de movimiento (CALL CUENTASMOV_CAMBIAR (cuenta, cuenta nueva)): los apuntes de la cuenta pasan a
 * la nueva, que se crea con el nombre y la imputación de la primera si no existe (como en CUENTAS_REGISTRAR), y con
 * ellos sus sumas: EntryAccumulator las resta de la cuenta y de sus superiores y las suma en la nueva y las suyas. Las
 * contrapartidas que nombran la cuenta pasan a nombrar la nueva. Devuelve una fila con los APUNTES cambiados.
 */
public class PostingAccountChange extends TypedDbSession {

	private SQLRow result;

	public PostingAccountChange() {
		defineRowType("APUNTES INTEGER");
	}

	@Override
	public void executeBatch(XArray args) throws SQLException {
		// A null account counts as "", and both codes are trimmed before they are compared.
		String from = args.getString(0) == null ? "" : args.getString(0).trim(), to = args.getString(1) == null ? "" : args.getString(1).trim();
		if (from.equals(to))
			throw new SQLException("La cuenta nueva debe ser distinta de la cuenta " + from + ".");
		ArrayList<Object[]> lines = new ArrayList<>();
		try (PreparedStatement account = prepareStatement("SELECT NOMBRE,IMPUTACION FROM CUENTAS WHERE CODIGO=?");
				AccountRegistration registration = new AccountRegistration();
				EntryAccumulator ledger = new EntryAccumulator();
				PreparedStatement select = prepareStatement("SELECT ASIENTO,FECHA,CONCEP,ESDEBE,VALOR,REPASO FROM APUNTES WHERE CUENTA=?")) {
			account.setObject(1, from);
			ResultSet rs = account.executeQuery();
			if (!rs.next())
				throw new SQLException("No existe la cuenta: " + from);
			String name = rs.getString(1), imputation = rs.getString(2);
			registration.shareConnection(this);
			ledger.shareConnection(this);
			// The same statement checks the target. If the target is missing, it is created with
			// the source's name and imputation.
			account.setObject(1, to);
			if (!account.executeQuery().next()) {
				registration.loadTable();
				registration.setField("CODIGO", to);
				registration.setField("NOMBRE", name);
				registration.setField("IMPUTACION", imputation);
				registration.save();
			}
			select.setObject(1, from);
			// The lines are read fully first, and their count is the result returned.
			for (ResultSet line = select.executeQuery(); line.next();)
				lines.add(new Object[] { line.getObject(1), line.getObject(2), line.getObject(3), line.getBoolean(4), line.getBigDecimal(5), line.getBoolean(6) });
			for (Object[] l : lines) {
				XDate date = XDate.get(l[1]);
				// Each line's amount is taken off the old account and its superiors and added to
				// the new one. For example, a debit of 100 gives -100 on from and +100 on to.
				ledger.accumulate((Integer) l[0], date, from, (Integer) l[2], (Boolean) l[3], ((BigDecimal) l[4]).negate(), (Boolean) l[5], false);
				ledger.accumulate((Integer) l[0], date, to, (Integer) l[2], (Boolean) l[3], (BigDecimal) l[4], (Boolean) l[5], false);
			}
		}
		// The lines are moved only after their sums have been shifted.
		try (PreparedStatement update = prepareStatement("UPDATE APUNTES SET CUENTA=? WHERE CUENTA=?");
				PreparedStatement counterpart = prepareStatement("UPDATE APUNTES SET CONTRAP=? WHERE CONTRAP=?")) {
			update.setObject(1, to);
			update.setObject(2, from);
			update.executeUpdate();
			counterpart.setObject(1, to);
			// Every counterpart naming the old account is renamed, not only the lines that were
			// moved.
			counterpart.setObject(2, from);
			counterpart.executeUpdate();
		}
		result = newRow();
		// The count covers the lines moved, not the counterparts renamed.
		result.set("APUNTES", lines.size());
	}

	@Override
	public SQLRow nextRow() {
		SQLRow row = result;
		result = null;
		return row;
	}
}
