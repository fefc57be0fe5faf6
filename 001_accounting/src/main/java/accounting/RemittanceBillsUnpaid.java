package accounting;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Efectos de una remesa que el banco devuelve impagados (CALL REMESAS_EF_IMPREC (remesa, fecha, cobros)): el efecto
 * queda como impagado de origen (situación 3) y un cobro nuevo, pendiente con vencimiento en la fecha, lo sustituye
 * (IMPAGADO es el efecto), así que el pendiente del cliente no cambia; el riesgo del banco baja. Si la remesa se
 * contabilizó, el asiento lleva el impagado de la cuenta del cliente en el subgrupo de impagados de la remesa
 * (RCUEFIMP) contra el banco, con el concepto de efecto impagado (PARCYP.RCONEFIMP), y en las remesas al descuento
 * cancela además la deuda por el efecto.
 */
public class RemittanceBillsUnpaid extends RemittanceBillsForCollection {

	@Override
	public void executeBatch(XArray args) throws SQLException {
		for (Object bill : (XArray) args.get(2))
			returnUnpaid((Integer) args.get(0), (Integer) bill, (XDate) args.get(1));
	}

	public void returnUnpaid(Integer remittance, Integer bill, XDate date) throws SQLException {
		ResultSet rs = loadBill(remittance, bill);
		settle(rs, "3", null);
		ArrayList<String> columns = new ArrayList<>();
		ArrayList<Object> values = new ArrayList<>();
		try (PreparedStatement select = prepareStatement("SELECT CLIENTE,FECHADOC,DOCUMENTO,CAMBIO,IMPORTE,FORMAPAGO FROM COBROS WHERE CODIGO=?")) {
			select.setObject(1, bill);
			ResultSet old = select.executeQuery();
			old.next();
			for (int i = 1; i <= old.getMetaData().getColumnCount(); i++) {
				columns.add(old.getMetaData().getColumnLabel(i));
				values.add(old.getObject(i));
			}
		}
		columns.addAll(List.of("FECHAVEN", "IMPAGADO", "INDEX", "CODIGO"));
		values.add(date);
		values.add(bill);
		try (PreparedStatement insert = prepareInsert("COBROS", columns.toArray(new String[0]))) {
			for (int i = 0; i < values.size(); i++)
				insert.setObject(i + 1, values.get(i));
			insert.executeUpdate();
		}
		if (rs.getBoolean("R.CONTABLE")) {
			startEntry(date);
			String unpaid = map(rs.getString("N.CUENTA"), rs.getString("R.RCUEFIMP"));
			addLine(date, unpaid, unpaidConcept, rs.getString("C.DOCUMENTO"), rs.getString("B.CUENTA"), true, rs.getBigDecimal("C.IMPORTE"));
			addLine(date, rs.getString("B.CUENTA"), unpaidConcept, rs.getString("C.DOCUMENTO"), unpaid, false, rs.getBigDecimal("C.IMPORTE"));
			if (isDiscounted(rs))
				cancelDiscount(rs, date, unpaidConcept);
		}
	}
}
