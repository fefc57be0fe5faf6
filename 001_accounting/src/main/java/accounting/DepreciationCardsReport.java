package accounting;

import bd4.jdbc.SQLRow;
import bd4.jdbc.TypedDbSession;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import lib.util.XArray;

/**
 * Fichas de amortización (CALL INF_AMORTIZ_FICHAS (tipo, código); nulos: todas): de cada ficha con datos de amortización,
 * una fila con su nombre, la fecha de adquisición, el coste (IMPORTE) y lo amortizable (PENDIENTE: coste menos valor
 * residual); otra con el método y la vida útil de sus datos vigentes; la amortización acumulada anterior a sus líneas,
 * si la hay, y cada línea (AMORLIN) por fecha, con la acumulada y lo pendiente tras ella y su asiento. Columnas:
 * FICHA (tipo/código), FECHA, CONCEPTO, IMPORTE, ACUMULADA, PENDIENTE y ASIENTO.
 */
public class DepreciationCardsReport extends TypedDbSession {

	private final ArrayList<SQLRow> rows = new ArrayList<>();
	private int next;

	public DepreciationCardsReport() {
		defineRowType("FICHA CHAR,FECHA DATE,CONCEPTO CHAR,IMPORTE DECIMAL,ACUMULADA DECIMAL,PENDIENTE DECIMAL,ASIENTO INTEGER");
	}

	@Override
	public void executeBatch(XArray args) throws SQLException {
		rows.clear();
		next = 0;
		try (DepreciationLoader loader = new DepreciationLoader();
				PreparedStatement cards = prepareStatement("SELECT DISTINCT TIPO,CODIGO FROM AMORDAT ORDER BY TIPO,CODIGO");
				PreparedStatement lines = prepareStatement("SELECT FECHA,IMPORTE,ASIENTO FROM AMORLIN WHERE TIPO=? AND CODIGO=? ORDER BY FECHA")) {
			loader.shareConnection(this);
			ResultSet rs = cards.executeQuery();
			while (rs.next()) {
				// A null type or code does not filter. The filter is applied here, not in the SQL.
				if (args.get(0) != null && !args.get(0).equals(rs.getObject(1)) || args.get(1) != null && !args.get(1).equals(rs.getObject(2)))
					continue;
				loader.loadAmortization((Integer)rs.getObject(1), (Integer)rs.getObject(2));
				SQLRow card = loader.nextRow();
				String name = rs.getObject(1) + "/" + rs.getObject(2);
				// Amortizable amount: cost minus residual value.
				BigDecimal pending = card.getBigDecimal("COSTEINI").subtract(card.getBigDecimal("RESIDUAL"));
				add(name, card.get("FECHAADQ"), card.getString("NOMBRE"), card.getBigDecimal("COSTEINI"), null, pending, null);
				// VIDAUTIL is shown without trailing zeros and with a decimal comma: 12.50 prints
				// as 12,5.
				add(name, card.get("FECHAINI"), card.getString("M_NOMBRE").trim() + ", vida útil "
					+ card.getBigDecimal("VIDAUTIL").stripTrailingZeros().toPlainString().replace('.', ',') + " años", null, null, null, null);
				lines.setObject(1, rs.getObject(1));
				lines.setObject(2, rs.getObject(2));
				ResultSet ls = lines.executeQuery();
				ArrayList<Object[]> done = new ArrayList<>();
				// Subtracting every line from ACUMULADA leaves what was accumulated before the
				// first line.
				BigDecimal accumulated = card.getBigDecimal("ACUMULADA");
				while (ls.next()) {
					done.add(new Object[] {ls.getObject("FECHA"), ls.getBigDecimal("IMPORTE"), ls.getObject("ASIENTO")});
					accumulated = accumulated.subtract(ls.getBigDecimal("IMPORTE"));
				}
				// Shown only when nonzero, and it lowers pending before the lines are listed.
				if (accumulated.signum() != 0)
					add(name, null, "Amortización anterior", accumulated, accumulated, pending = pending.subtract(accumulated), null);
				for (Object[] line : done) {
					// Running totals: after the last line, accumulated equals ACUMULADA again.
					accumulated = accumulated.add((BigDecimal)line[1]);
					pending = pending.subtract((BigDecimal)line[1]);
					add(name, line[0], "Amortización", (BigDecimal)line[1], accumulated, pending, line[2]);
				}
			}
		}
	}

	private void add(String card, Object date, String text, BigDecimal amount, BigDecimal accumulated, BigDecimal pending, Object entry) {
		SQLRow row = newRow();
		row.set("FICHA", card);
		row.set("FECHA", date);
		row.set("CONCEPTO", text);
		row.set("IMPORTE", amount);
		row.set("ACUMULADA", accumulated);
		row.set("PENDIENTE", pending);
		row.set("ASIENTO", entry);
		rows.add(row);
	}

	@Override
	public SQLRow nextRow() {
		return next < rows.size() ? rows.get(next++) : null;
	}
}
