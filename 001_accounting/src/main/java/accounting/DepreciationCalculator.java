package accounting;

import bd4.jdbc.SQLRow;
import bd4.jdbc.TypedDbSession;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Cálculo de la amortización (CALL AMORTIZ_CALCULAR (fecha)): de cada ficha con datos de amortización (AMORDAT, los
 * vigentes según DepreciationLoader), lo que le toca desde el día siguiente a aquel hasta el que está amortizada
 * (AMORTIZ.FECHAFIN) o, si es posterior, desde el inicio de sus datos, hasta la fecha o su baja, sin pasar de lo que
 * le queda pendiente. No guarda nada: lo usan la realización (DepreciationPosting) y la previsión de la amortización.
 * Filas: TIPO, CODIGO, NOMBRE, FECHAINI (de los datos), DESDE, HASTA, FACTOR, IMPORTE, PENDIENTE (lo que queda
 * después), CUAMACU y CUDOTAC; sin las fichas a las que no les toca nada.
 */
public class DepreciationCalculator extends TypedDbSession {

	private final ArrayList<SQLRow> rows = new ArrayList<>();
	private DepreciationLoader loader;
	private int next;

	public DepreciationCalculator() {
		defineRowType("TIPO INTEGER,CODIGO INTEGER,NOMBRE CHAR,FECHAINI DATE,DESDE DATE,HASTA DATE,FACTOR DECIMAL,IMPORTE DECIMAL,"
			+ "PENDIENTE DECIMAL,CUAMACU CHAR,CUDOTAC CHAR");
	}

	@Override
	public void executeBatch(XArray args) throws SQLException {
		rows.clear();
		next = 0;
		// DISTINCT gives one calculation per card even when AMORDAT holds several data rows for
		// it.
		try (PreparedStatement st = prepareStatement("SELECT DISTINCT TIPO,CODIGO FROM AMORDAT ORDER BY TIPO,CODIGO")) {
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				SQLRow row = calculate((Integer)rs.getObject(1), (Integer)rs.getObject(2), args.getDate(0));
				if (row != null)
					rows.add(row);
			}
		}
	}

	/** La amortización de la ficha hasta la fecha, o null si no le toca nada. */
	public SQLRow calculate(Integer type, Integer code, XDate date) throws SQLException {
		// The loader is created once, shares this session's connection and is reused for every
		// card. close releases it.
		if (loader == null) {
			loader = new DepreciationLoader();
			loader.shareConnection(this);
		}
		loader.loadAmortization(type, code);
		SQLRow card = loader.nextRow();
		LocalDate start = local(card.getDate("FECHAINI")), from = start, to = local(date);
		// The period starts the day after FECHAFIN only when that date is not before the data
		// start. Otherwise it starts at the data start.
		if (card.getDate("FECHAFIN") != null && !local(card.getDate("FECHAFIN")).isBefore(from))
			from = local(card.getDate("FECHAFIN")).plusDays(1);
		// A retirement before the date ends the period on the retirement day.
		if (card.getDate("FECHABAJ") != null && local(card.getDate("FECHABAJ")).isBefore(to))
			to = local(card.getDate("FECHABAJ"));
		BigDecimal pending = card.getBigDecimal("PENDIENTE");
		// Nothing is due when the period is empty or nothing is pending.
		if (from.isAfter(to) || pending.signum() <= 0)
			return null;
		BigDecimal percent = card.getBigDecimal("PORCENT") == null ? Numbers.ZERO : card.getBigDecimal("PORCENT");
		BigDecimal amount = amount(card.getInt("METODO"), card.getBigDecimal("BASE"), card.getBigDecimal("COEF"), percent,
			card.getBigDecimal("FACTOR"), pending, start, from, to);
		if (amount.signum() == 0)
			return null;
		SQLRow row = newRow();
		row.set("TIPO", type);
		row.set("CODIGO", code);
		for (String column : new String[] {"NOMBRE", "FECHAINI", "FACTOR", "CUAMACU", "CUDOTAC"})
			row.set(column, card.get(column));
		row.set("DESDE", xdate(from));
		row.set("HASTA", xdate(to));
		row.set("IMPORTE", amount);
		row.set("PENDIENTE", pending.subtract(amount));
		return row;
	}

	/**
	 * Importe de la amortización de los días desde-hasta (incluidos) con los datos que empiezan en inicio. Los años de
	 * amortización van de aniversario a aniversario del inicio; de cada año toca la parte por días de su importe:
	 * lineal (método 1) base x coeficiente x factor; porcentaje constante (2) el porcentaje de lo pendiente al empezar
	 * el tramo; números dígitos decrecientes (3) y crecientes (4) base x dígito del año / suma de los dígitos de los años
	 * de vida útil (la inversa del coeficiente). Se redondea a céntimos y no pasa de lo pendiente.
	 */
	static BigDecimal amount(int method, BigDecimal base, BigDecimal coef, BigDecimal percent, BigDecimal factor, BigDecimal pending,
		LocalDate start, LocalDate from, LocalDate to) throws SQLException {
		// Useful life in whole years, rounded half up. It drives methods 3 and 4.
		int life = DepreciationLoader.usefulLife(coef).setScale(0, RoundingMode.HALF_UP).intValue();
		BigDecimal total = Numbers.ZERO;
		// year starts at the whole years from start to from, so a period beginning in the third
		// year uses year 2. Each pass runs to the next anniversary or to to, whichever comes
		// first.
		for (long year = ChronoUnit.YEARS.between(start, from); !from.isAfter(to); year++) {
			LocalDate yearStart = start.plusYears(year), next = start.plusYears(year + 1);
			LocalDate end = to.isBefore(next) ? to : next.minusDays(1);
			BigDecimal annual = switch (method) {
				case 1 -> base.multiply(coef).multiply(factor);
				// The percent applies to what is pending minus what earlier years of this same
				// call already took.
				case 2 -> pending.subtract(total).multiply(percent).movePointLeft(2);
				// With a life of 4 the digit sum is 10. Method 3 takes 4/10, then 3/10 and so on
				// of base, and method 4 takes 1/10, then 2/10. Years past the life give zero.
				case 3, 4 -> year >= life ? Numbers.ZERO : base.multiply(BigDecimal.valueOf(method == 3 ? life - year : year + 1))
					.divide(BigDecimal.valueOf(life * (life + 1L) / 2), 10, RoundingMode.HALF_UP);
				default -> throw new SQLException("Método de amortización desconocido: " + method);
			};
			// Each pass takes the day share of its year: 73 days of a 365-day year take 73/365 =
			// 0.2 of the annual amount.
			total = total.add(annual.multiply(BigDecimal.valueOf(ChronoUnit.DAYS.between(from, end) + 1))
				.divide(BigDecimal.valueOf(ChronoUnit.DAYS.between(yearStart, next)), 10, RoundingMode.HALF_UP));
			from = end.plusDays(1);
		}
		// The total is rounded to cents and never exceeds pending.
		return total.setScale(2, RoundingMode.HALF_UP).min(pending).setScale(2, RoundingMode.HALF_UP);
	}

	static LocalDate local(XDate date) {
		return LocalDate.of(date.getAnyo(), date.getMes(), date.getDia());
	}

	static XDate xdate(LocalDate date) {
		// XDate is built from the number year*10000 + month*100 + day.
		return new XDate(date.getYear() * 10000 + date.getMonthValue() * 100 + date.getDayOfMonth());
	}

	@Override
	public SQLRow nextRow() {
		return next < rows.size() ? rows.get(next++) : null;
	}

	@Override
	public void close() {
		closeQuietly(loader);
		loader = null;
	}
}
