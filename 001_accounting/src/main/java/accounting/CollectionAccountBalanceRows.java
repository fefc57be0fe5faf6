package accounting;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowReader;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayDeque;

import lib.util.XArray;

/**
 * Saldos de las cuentas de los clientes frente a sus cobros (CALL INF_SALDOS_CTAS_COBROS (sólo diferencias)): por
 * cliente con cuenta, el saldo de la cuenta en el diario, el importe pendiente de cobro (PAGOSPDT) y la diferencia;
 * con el argumento cierto, sólo los clientes en que difieren.
 */
public class CollectionAccountBalanceRows extends SQLRowReader {

	private final ArrayDeque<SQLRow> rows = new ArrayDeque<>();

	public CollectionAccountBalanceRows() {
		defineRowType("CLIENTE INTEGER,NOMBRE CHAR,CUENTA CHAR,SALDO DECIMAL,PENDIENTE DECIMAL,DIFERENCIA DECIMAL");
	}

	@Override
	public void setParams(XArray args) throws SQLException {
		rows.clear();
		// Only an explicit true filters the rows. Null or false lists every client.
		boolean onlyDifferent = Boolean.TRUE.equals(args.get(0));
		// The *= outer join keeps clients with no pending row, whose P.IMPORTE is null.
		try (PreparedStatement clients = prepareStatement("SELECT CODIGO,N.NOMBREF,N.CUENTA,P.IMPORTE FROM CLIENTES,CONTACTOS N,PAGOSPDT P"
				+ " WHERE TIPO=N.TIPO AND CODIGO=N.CODIGO AND N.CUENTA<>NULL AND TIPO*=P.CONTIP AND CODIGO*=P.CONCOD ORDER BY CODIGO");
				PreparedStatement sums = prepareStatement("SELECT SUM(VALOR) FROM APUNTES WHERE CUENTA=? AND ESDEBE=?")) {
			ResultSet rs = clients.executeQuery();
			while (rs.next()) {
				// The balance is debit minus credit. SUM gives null when an account has no
				// postings on a side, and that side adds nothing.
				BigDecimal balance = Constants.ZERO;
				for (boolean debit : new boolean[] {true, false}) {
					sums.setObject(1, rs.getObject("N.CUENTA"));
					sums.setObject(2, debit);
					ResultSet sum = sums.executeQuery();
					if (sum.next() && sum.getBigDecimal(1) != null)
						balance = debit ? balance.add(sum.getBigDecimal(1)) : balance.subtract(sum.getBigDecimal(1));
				}
				BigDecimal pending = rs.getBigDecimal("P.IMPORTE") == null ? Constants.ZERO : rs.getBigDecimal("P.IMPORTE");
				// compareTo ignores scale, so 10.0 and 10.00 count as equal.
				if (onlyDifferent && balance.compareTo(pending) == 0)
					continue;
				SQLRow row = newRow();
				row.set("CLIENTE", rs.getObject("CODIGO"));
				row.set("NOMBRE", rs.getObject("N.NOMBREF"));
				row.set("CUENTA", rs.getObject("N.CUENTA"));
				row.set("SALDO", balance);
				row.set("PENDIENTE", pending);
				// Example: a balance of 500 with 450 pending gives a DIFERENCIA of 50.
				row.set("DIFERENCIA", balance.subtract(pending));
				rows.add(row);
			}
		}
	}

	@Override
	public SQLRow nextRow() {
		return rows.poll();
	}
}
