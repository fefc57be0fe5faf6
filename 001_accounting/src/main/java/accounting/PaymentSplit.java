package accounting;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Fraccionamiento de un pago pendiente (PAGO_FRACCIONAR): CALL PAGO_FRACCIONAR (pago, plazos, días). El pago queda con
 * el primer plazo y cada plazo siguiente es un pago nuevo igual, que vence tantos días después del anterior y sigue
 * vinculado a las mismas facturas (PAGOSIVA). Los plazos son iguales en céntimos; el último lleva la diferencia, de modo
 * que suman el importe original.
 */
public class PaymentSplit extends PaymentLedger {

	private static final String COLUMNS = "CONTIP,CONCOD,FECHADOC,DOCUMENTO,CAMBIO,BANCO,FORMAPAGO,OBSERV,FECHAVEN,IMPORTE,CODIGO";

	@Override
	public void executeBatch(XArray args) throws SQLException {
		Object code = args.get(0);
		int parts = args.getInt(1), days = args.getInt(2);
		Object[] payment = loadPayment(code);
		if (payment == null)
			throw new SQLException("No existe el pago " + code + ".");
		if (!"0".equals(payment[SITUATION]))
			throw new SQLException("Sólo se pueden fraccionar los pagos pendientes.");
		if (parts < 2)
			throw new SQLException("El número de plazos debe ser al menos 2.");
		BigDecimal amount = (BigDecimal) payment[AMOUNT];
		BigDecimal part = amount.divide(BigDecimal.valueOf(parts), 2, RoundingMode.DOWN);
		Object[] row = new Object[11];
		try (PreparedStatement st = prepareStatement("SELECT " + COLUMNS + " FROM PAGOS WHERE CODIGO=?")) {
			st.setObject(1, code);
			ResultSet rs = st.executeQuery();
			rs.next();
			for (int i = 0; i < row.length; i++)
				row[i] = rs.getObject(i + 1);
		}
		List<Object[]> invoices = new ArrayList<>();
		try (PreparedStatement st = prepareStatement("SELECT ANYO,SERIE,NUMERO FROM PAGOSIVA WHERE PAGO=?")) {
			st.setObject(1, code);
			ResultSet rs = st.executeQuery();
			while (rs.next())
				invoices.add(new Object[] { rs.getObject(1), rs.getObject(2), rs.getObject(3) });
		}
		try (PreparedStatement st = prepareStatement("UPDATE PAGOS SET IMPORTE=? WHERE CODIGO=?")) {
			st.setObject(1, part);
			st.setObject(2, code);
			st.executeUpdate();
		}
		XDate due = (XDate) row[8];
		LocalDate first = LocalDate.of(due.getAnyo(), due.getMes(), due.getDia());
		try (PreparedStatement insert = prepareInsert("PAGOS", COLUMNS.split(","));
				PreparedStatement link = prepareInsert("PAGOSIVA", "ANYO", "SERIE", "NUMERO", "PAGO");
				DocNumberSource numbers = new DocNumberSource()) {
			numbers.shareConnection(this);
			for (int i = 1; i < parts; i++) {
				LocalDate date = first.plusDays((long) days * i);
				row[8] = new XDate(date.getYear() * 10000 + date.getMonthValue() * 100 + date.getDayOfMonth());
				row[9] = i < parts - 1 ? part : amount.subtract(part.multiply(BigDecimal.valueOf(parts - 1)));
				row[10] = numbers.nextNumber(true, "PAGOS", "CODIGO");
				for (int c = 0; c < row.length; c++)
					insert.setObject(c + 1, row[c]);
				insert.executeUpdate();
				for (Object[] invoice : invoices) {
					for (int c = 0; c < 3; c++)
						link.setObject(c + 1, invoice[c]);
					link.setObject(4, row[10]);
					link.executeUpdate();
				}
			}
		}
	}
}
