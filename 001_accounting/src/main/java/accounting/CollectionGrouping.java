package accounting;

import bd4.jdbc.SQLQueryTask;
import bd4.jdbc.SQLRow;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Agrupa cobros pendientes de un cliente en uno nuevo por su total (CALL COBROS_AGRUPAR (fecha, vencimiento,
 * documento, cobros)): los cobros agrupados quedan pagados en la fecha con el grupo (GRUPO) y el grupo queda
 * pendiente, de modo que el pendiente del cliente no cambia. Devuelve el código del grupo.
 */
public class CollectionGrouping extends SQLQueryTask {

	/**
	 * Holds the single result row until nextRow hands it out.
	 */
	private SQLRow result;

	public CollectionGrouping() {
		defineRowType("CODIGO INTEGER");
	}

	@Override
	public void executeBatch(XArray args) throws SQLException {
		XDate date = (XDate) args.get(0);
		XArray codes = (XArray) args.get(3);
		// A group needs at least two collections. With fewer, nothing is read or written.
		if (codes.size() < 2)
			throw new SQLException("Hay que agrupar al menos dos cobros.");
		Object client = null, rate = null, method = null;
		BigDecimal total = Constants.ZERO;
		try (PreparedStatement select = prepareStatement("SELECT EXCLUSIVE CLIENTE,CAMBIO,IMPORTE,FORMAPAGO,SITUACION,GRUPO FROM COBROS WHERE CODIGO=?")) {
			for (Object code : codes) {
				select.setObject(1, code);
				ResultSet rs = select.executeQuery();
				// Each code must exist, be pending (SITUACION '0') and not already belong to a
				// group. Otherwise the whole batch fails before anything is inserted.
				if (!rs.next() || !"0".equals(rs.getString("SITUACION")) || rs.getObject("GRUPO") != null)
					throw new SQLException("El cobro " + code + " no está pendiente.");
				// The first collection sets the group's client, rate and payment method. Later
				// collections are compared only on client and rate.
				if (client == null) {
					client = rs.getObject("CLIENTE");
					rate = rs.getObject("CAMBIO");
					method = rs.getObject("FORMAPAGO");
				}
				else if (!client.equals(rs.getObject("CLIENTE")) || ((BigDecimal) rate).compareTo(rs.getBigDecimal("CAMBIO")) != 0)
					throw new SQLException("Los cobros de un grupo deben ser del mismo cliente y tener el mismo cambio.");
				total = total.add(rs.getBigDecimal("IMPORTE"));
			}
		}
		try (PreparedStatement insert = prepareInsert("COBROS", "CLIENTE", "FECHAVEN", "FECHADOC", "DOCUMENTO", "CAMBIO", "IMPORTE", "FORMAPAGO",
				"INDEX", "CODIGO");
				PreparedStatement update = prepareStatement("UPDATE COBROS SET SITUACION='2',FECHAPAG=?,GRUPO=? WHERE CODIGO=?")) {
			// The order must match the insert columns. The payment date becomes FECHADOC, args 1
			// becomes FECHAVEN and args 2 becomes DOCUMENTO.
			Object[] values = {client, args.get(1), date, args.get(2), rate, total, method};
			for (int i = 0; i < values.length; i++)
				insert.setObject(i + 1, values[i]);
			Integer group = insert.executeUpdate();
			// Each grouped collection is marked paid on the date and points to the group. Because
			// of that, a later grouping rejects it as not pending.
			for (Object code : codes) {
				update.setObject(1, date);
				update.setObject(2, group);
				update.setObject(3, code);
				update.executeUpdate();
			}
			result = newRow();
			result.set("CODIGO", group);
		}
	}

	@Override
	public SQLRow nextRow() {
		// The result is returned once; every later call gets null.
		SQLRow row = result;
		result = null;
		return row;
	}
}
