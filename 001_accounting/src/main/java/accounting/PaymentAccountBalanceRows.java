package accounting;

import bd4.jdbc.SQLRow;
import bd4.jdbc.TypedDbSession;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;

/**
 * Saldos de las cuentas de pagos (INF_SALDOS_CTAS_PAGOS): CALL INF_SALDOS_CTAS_PAGOS (fecha) devuelve, por proveedor y
 * acreedor con pendiente de pago (PAGOSPDT), su cuenta, el importe pendiente, el saldo acreedor de la cuenta hasta la
 * fecha (sus apuntes) y la diferencia entre los dos, para ver qué pagos no cuadran con la contabilidad.
 */
public class PaymentAccountBalanceRows extends TypedDbSession {

	private PreparedStatement contacts, balance;
	private ResultSet rows;
	private Object date;

	@Override
	public void executeBatch(XArray args) throws SQLException {
		defineRowType("CONTIP CHAR,CONCOD INTEGER,NOMBREF CHAR,CUENTA CHAR,PENDIENTE DECIMAL,SALDO DECIMAL,DIFERENCIA DECIMAL");
		// Closing first releases the statements from any earlier run.
		close();
		date = args.get(0);
		contacts = prepareStatement("SELECT CONTIP,CONCOD,IMPORTE,C.NOMBREF,C.CUENTA FROM PAGOSPDT,CONTACTOS C WHERE CONTIP=C.TIPO"
			+ " AND CONCOD=C.CODIGO AND CONTIP<>'C' ORDER BY CONTIP,CONCOD");
		balance = prepareStatement("SELECT SUM(CASE WHEN ESDEBE THEN VALOR ELSE 0 END),SUM(CASE WHEN ESDEBE THEN 0 ELSE VALOR END) FROM APUNTES"
			+ " WHERE CUENTA=? AND FECHA<=?");
		rows = contacts.executeQuery();
	}

	@Override
	public SQLRow nextRow() throws SQLException {
		if (rows == null || !rows.next())
			return null;
		SQLRow row = newRow();
		row.set("CONTIP", rows.getString(1));
		row.set("CONCOD", rows.getObject(2));
		row.set("NOMBREF", rows.getString(4));
		row.set("CUENTA", rows.getString(5));
		BigDecimal pending = rows.getBigDecimal(3), credit = BigDecimal.ZERO;
		balance.setObject(1, rows.getString(5));
		// With no date, every entry up to XDate.MAX_VALUE counts.
		balance.setObject(2, date == null ? lib.util.XDate.MAX_VALUE : date);
		ResultSet rs = balance.executeQuery();
		// With no entries the SUMs are null and the balance stays zero. For example, credits of
		// 500 and debits of 200 give a balance of 300, and a pending amount of 350 then gives a
		// difference of 50.
		if (rs.next() && rs.getBigDecimal(1) != null)
			credit = rs.getBigDecimal(2).subtract(rs.getBigDecimal(1));
		row.set("PENDIENTE", pending);
		row.set("SALDO", credit);
		row.set("DIFERENCIA", pending.subtract(credit));
		return row;
	}

	@Override
	public void close() {
		closeQuietly(contacts);
		closeQuietly(balance);
		contacts = balance = null;
		rows = null;
	}
}
