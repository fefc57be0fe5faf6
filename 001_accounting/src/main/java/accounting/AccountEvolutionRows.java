package accounting;

import bd4.jdbc.SQLRow;
import bd4.jdbc.TypedDbSession;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayDeque;

import lib.util.XArray;

/**
 * Evolución de una cuenta en el ejercicio (CALL INF_EVOLUCION_CUENTA (cuenta)): una fila por periodo (MES: los doce
 * meses, y la apertura y el periodo hasta la fecha máxima si tienen movimiento) con las sumas del debe y del haber,
 * el saldo del periodo y el acumulado, de las columnas DEBEn y HABERn de CUENTAS.
 */
public class AccountEvolutionRows extends TypedDbSession {

	private final ArrayDeque<SQLRow> rows = new ArrayDeque<>();

	public AccountEvolutionRows() {
		defineRowType("MES INTEGER,DEBE DECIMAL,HABER DECIMAL,SALDO DECIMAL,ACUMULADO DECIMAL");
	}

	@Override
	public void executeBatch(XArray args) throws SQLException {
		StringBuilder sql = new StringBuilder("SELECT CODIGO");
		// Periods 0 (opening) to 13 (up to the maximum date), two columns each. Column 1 is
		// CODIGO, so period i has its debit in column 2+2i and its credit in 3+2i; for example
		// DEBE5 is column 12 and HABER5 is column 13.
		for (int i = 0; i <= 13; i++)
			sql.append(",DEBE").append(i).append(",HABER").append(i);
		try (PreparedStatement st = prepareStatement(sql.append(" FROM CUENTAS WHERE CODIGO=?").toString())) {
			st.setObject(1, args.getString(0));
			ResultSet rs = st.executeQuery();
			if (!rs.next())
				throw new SQLException("No existe la cuenta: " + args.getString(0));
			BigDecimal total = BigDecimal.ZERO;
			for (int i = 0; i <= 13; i++) {
				BigDecimal debit = rs.getBigDecimal(2 + 2 * i), credit = rs.getBigDecimal(3 + 2 * i);
				// The opening and maximum-date periods are dropped only when both sums are zero.
				// The twelve months are always listed.
				if ((i == 0 || i == 13) && debit.signum() == 0 && credit.signum() == 0)
					continue;
				// ACUMULADO is the running debit minus credit over the listed periods. A skipped
				// period would have added zero, so leaving it out does not change the total.
				total = total.add(debit).subtract(credit);
				SQLRow row = newRow();
				row.set("MES", i);
				row.set("DEBE", debit);
				row.set("HABER", credit);
				row.set("SALDO", debit.subtract(credit));
				row.set("ACUMULADO", total);
				rows.add(row);
			}
		}
	}

	@Override
	public SQLRow nextRow() {
		return rows.poll();
	}
}
