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
 * Listado de amortizaciones (CALL INF_AMORTIZ (tipo, método, fecha inicio, fecha fin, situación)), con las filas que
 * imprime AmortizationPage: por cada tipo una fila con TIPO y NOMBRE, y después sus fichas con datos de amortización
 * adquiridas hasta la fecha fin, del método de sus datos vigentes y de la situación a la fecha fin ('A' en uso, 'B' de
 * baja): CODIGO, NOMBRE, FECHAADQ, COSTEINI, ANTERIOR (la amortización acumulada de la ficha menos la de sus líneas
 * desde la fecha inicio), PERIODO (la de sus líneas del periodo), ACUMULADA y PENDIENTE (coste menos valor residual
 * menos la acumulada). Los argumentos nulos no filtran.
 */
public class DepreciationReport extends TypedDbSession {

	private final ArrayList<SQLRow> rows = new ArrayList<>();
	private int next;

	public DepreciationReport() {
		defineRowType("TIPO INTEGER,NOMBRE CHAR,CODIGO INTEGER,FECHAADQ DATE,COSTEINI DECIMAL,ANTERIOR DECIMAL,PERIODO DECIMAL,"
			+ "ACUMULADA DECIMAL,PENDIENTE DECIMAL");
	}

	@Override
	public void executeBatch(XArray args) throws SQLException {
		rows.clear();
		next = 0;
		Integer type = args.getInteger(0), method = args.getInteger(1);
		XDate from = args.getDate(2), to = args.getDate(3);
		String situation = args.getString(4);
		Object lastType = null;
		try (DepreciationLoader loader = new DepreciationLoader();
				PreparedStatement cards = prepareStatement("SELECT TIPO,CODIGO,NOMBRE,FECHAADQ,FECHABAJ,T.NOMBRE FROM AMORTIZ,AMORTIP T"
					+ " WHERE TIPO=T.CODIGO AND EXISTS (SELECT * FROM AMORDAT D WHERE D.TIPO=AMORTIZ.TIPO AND D.CODIGO=AMORTIZ.CODIGO)"
					+ " ORDER BY TIPO,CODIGO");
				PreparedStatement lines = prepareStatement("SELECT FECHA,IMPORTE FROM AMORLIN WHERE TIPO=? AND CODIGO=?")) {
			loader.shareConnection(this);
			ResultSet rs = cards.executeQuery();
			while (rs.next()) {
				XDate acquired = (XDate)rs.getObject("FECHAADQ"), retired = (XDate)rs.getObject("FECHABAJ");
				// A card counts as retired only if FECHABAJ is on or before to. With no end date,
				// any retirement counts.
				boolean gone = retired != null && (to == null || retired.compareTo(to) <= 0);
				// Filters that need only the card row run before loading its data.
				if (type != null && !type.equals(rs.getObject("TIPO")) || to != null && acquired != null && acquired.compareTo(to) > 0
						|| "A".equals(situation) && gone || "B".equals(situation) && !gone)
					continue;
				loader.loadAmortization((Integer)rs.getObject("TIPO"), (Integer)rs.getObject("CODIGO"));
				SQLRow card = loader.nextRow();
				// The method comes from the loaded data, so this filter runs after loading.
				if (method != null && !method.equals(card.get("METODO")))
					continue;
				BigDecimal later = Numbers.ZERO, period = Numbers.ZERO;
				lines.setObject(1, rs.getObject("TIPO"));
				lines.setObject(2, rs.getObject("CODIGO"));
				ResultSet ls = lines.executeQuery();
				while (ls.next()) {
					XDate date = (XDate)ls.getObject("FECHA");
					// Lines after to are taken out of ACUMULADA, lines from from to to form the
					// period, and earlier lines stay inside ANTERIOR.
					if (to != null && date.compareTo(to) > 0)
						later = later.add(ls.getBigDecimal("IMPORTE"));
					else if (from == null || date.compareTo(from) >= 0)
						period = period.add(ls.getBigDecimal("IMPORTE"));
				}
				// A header row is added when the type changes, which relies on ORDER BY TIPO. It
				// appears only when a card of that type passes the filters.
				if (!rs.getObject("TIPO").equals(lastType)) {
					lastType = rs.getObject("TIPO");
					SQLRow header = newRow();
					header.set("TIPO", lastType);
					header.set("NOMBRE", rs.getObject("T.NOMBRE"));
					rows.add(header);
				}
				// For example, ACUMULADA 1000 with 200 in lines after to and 300 in the period
				// gives ACUMULADA 800, PERIODO 300 and ANTERIOR 500.
				BigDecimal accumulated = card.getBigDecimal("ACUMULADA").subtract(later);
				SQLRow row = newRow();
				row.set("TIPO", lastType);
				row.set("CODIGO", rs.getObject("CODIGO"));
				row.set("NOMBRE", rs.getObject("NOMBRE"));
				row.set("FECHAADQ", acquired);
				row.set("COSTEINI", card.get("COSTEINI"));
				row.set("ANTERIOR", accumulated.subtract(period));
				row.set("PERIODO", period);
				row.set("ACUMULADA", accumulated);
				// PENDIENTE is cost minus residual minus what was accumulated up to to.
				row.set("PENDIENTE", card.getBigDecimal("COSTEINI").subtract(card.getBigDecimal("RESIDUAL")).subtract(accumulated));
				rows.add(row);
			}
		}
	}

	@Override
	public SQLRow nextRow() {
		return next < rows.size() ? rows.get(next++) : null;
	}
}
