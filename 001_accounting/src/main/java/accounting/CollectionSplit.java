/*
 * Splits one pending collection into several. split reads and checks the collection, validates the
 * parts and reads its linked invoices. It then rewrites the original row with the first part and
 * inserts a copy of that row for each further part, linking every copy to the same invoices.
 */
package accounting;

import bd4.jdbc.SQLTask;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Fracciona un cobro pendiente (CALL COBRO_FRACCIONAR (cobro, fracciones)): cada fracción es [vencimiento, importe]
 * y los importes suman el del cobro. La primera queda en el cobro; las demás son cobros nuevos con sus mismos datos
 * y facturas. El pendiente del cliente no cambia.
 */
public class CollectionSplit extends SQLTask {

	@Override
	public void executeBatch(XArray args) throws SQLException {
		// The arguments are the collection code and the list of [due date, amount] parts.
		split((Integer) args.get(0), (XArray) args.get(1));
	}

	public void split(Integer code, XArray parts) throws SQLException {
		try (PreparedStatement select = prepareStatement("SELECT EXCLUSIVE * FROM COBROS WHERE CODIGO=?");
				PreparedStatement update = prepareStatement("UPDATE COBROS SET FECHAVEN=?,IMPORTE=? WHERE CODIGO=?");
				PreparedStatement invoices = prepareStatement("SELECT ANYO,SERIE,NUMERO FROM COBROSIVA WHERE COBRO=?");
				PreparedStatement link = prepareStatement("INSERT INTO COBROSIVA (ANYO,SERIE,NUMERO,COBRO) VALUES (?,?,?,?)")) {
			select.setObject(1, code);
			ResultSet rs = select.executeQuery();
			// Only pending collections (SITUACION '0') that belong to no group may be split, and a
			// missing row fails with the same message.
			if (!rs.next() || !"0".equals(rs.getString("SITUACION")) || rs.getObject("GRUPO") != null)
				throw new SQLException("Sólo se pueden fraccionar los cobros pendientes.");
			BigDecimal total = Constants.ZERO;
			for (Object part : parts) {
				BigDecimal amount = (BigDecimal) ((XArray) part).get(1);
				// Null, zero and negative amounts are rejected before anything is written.
				if (amount == null || amount.signum() <= 0)
					throw new SQLException("El importe de cada fracción debe ser mayor que cero.");
				total = total.add(amount);
			}
			// compareTo ignores scale, so parts of 100.00 and 200 match an amount of 300.00. Fewer
			// than two parts, including an empty list, are rejected.
			if (parts.size() < 2 || total.compareTo(rs.getBigDecimal("IMPORTE")) != 0)
				throw new SQLException("Los importes de las fracciones (" + total + ") deben sumar el importe del cobro ("
						+ rs.getBigDecimal("IMPORTE") + ").");
			ArrayList<String> columns = new ArrayList<>();
			ResultSetMetaData md = rs.getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++)
				if (!md.getColumnLabel(i).equals("CODIGO"))
					columns.add(md.getColumnLabel(i));
			// The column list holds every selected column except CODIGO, then INDEX and CODIGO at
			// the end. The insert loop below fills only the first size minus 2 of them.
			columns.add("INDEX");
			columns.add("CODIGO");
			// Invoice links are read before any insert, so only the original collection's links
			// are copied.
			ArrayList<Object[]> linked = new ArrayList<>();
			invoices.setObject(1, code);
			ResultSet inv = invoices.executeQuery();
			while (inv.next())
				linked.add(new Object[] {inv.getObject(1), inv.getObject(2), inv.getObject(3)});
			try (PreparedStatement insert = prepareInsert("COBROS", columns.toArray(new String[0]))) {
				for (int p = 0; p < parts.size(); p++) {
					XArray part = (XArray) parts.get(p);
					// A part with no due date keeps the original due date.
					XDate due = part.get(0) == null ? (XDate) rs.getObject("FECHAVEN") : (XDate) part.get(0);
					// The first part reuses the original row. For example, splitting 300.00 into
					// [null, 100] and [date, 200] leaves the original at 100 with its due date and
					// inserts one new row for 200.
					if (p == 0) {
						update.setObject(1, due);
						update.setObject(2, part.get(1));
						update.setObject(3, code);
						update.executeUpdate();
						continue;
					}
					for (int i = 0; i < columns.size() - 2; i++) {
						String column = columns.get(i);
						// Each new row copies every column of the original except due date and
						// amount, which come from the part.
						insert.setObject(i + 1, column.equals("FECHAVEN") ? due : column.equals("IMPORTE") ? part.get(1) : rs.getObject(column));
					}
					Integer added = insert.executeUpdate();
					for (Object[] invoice : linked) {
						for (int i = 0; i < 3; i++)
							link.setObject(i + 1, invoice[i]);
						link.setObject(4, added);
						link.executeUpdate();
					}
				}
			}
		}
	}
}
