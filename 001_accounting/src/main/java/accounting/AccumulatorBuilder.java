package accounting;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import bd4.jdbc.TypedDbSession;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Rehace los acumulados de la contabilidad a partir de los apuntes: pone a cero las sumas por periodo de CUENTAS,
 * los acumulados diarios (ACUMDIA) y los totales de la tabla de asientos indicada, y vuelve a acumular cada apunte
 * (EntryAccumulator; los saldos realizados RDEBE/RHABER no cambian). CALL RECOVER_CONT ('UPDATE', 'ASIENTOS'):
 * cada fila es el apunte acumulado.
 */
public class AccumulatorBuilder extends TypedDbSession {

	private static final SQLRowType ROW_TYPE = new SQLRowType();

	static {
		ROW_TYPE.add("ASIENTO", Types.INTEGER);
		ROW_TYPE.add("LINEA", Types.INTEGER);
	}

	private PreparedStatement lines;
	private ResultSet rs;
	private EntryAccumulator accumulator;

	public AccumulatorBuilder() {
		setRowType(ROW_TYPE);
	}

	@Override
	public void executeBatch(XArray args) throws SQLException {
		start(args);
	}

	public void start(XArray args) throws SQLException {
		if (!"UPDATE".equals(args.get(0)))
			throw new SQLException("Operación no válida: " + args.get(0));
		String entries = (String) args.get(1);
		finish();
		StringBuilder sums = new StringBuilder("UPDATE CUENTAS SET DEBE0=0,HABER0=0");
		for (int i = 1; i < 14; i++)
			sums.append(",DEBE").append(i).append("=0,HABER").append(i).append("=0");
		try (Statement st = createStatement()) {
			st.executeUpdate(sums.toString());
			st.executeUpdate("DELETE FROM ACUMDIA");
			st.executeUpdate("UPDATE " + entries + " SET DEBE=0,HABER=0");
		}
		lines = prepareStatement("SELECT ASIENTO,LINEA,FECHA,CUENTA,CONCEP,ESDEBE,VALOR FROM APUNTES ORDER BY ASIENTO,LINEA");
		rs = lines.executeQuery();
		accumulator = new EntryAccumulator();
		accumulator.shareConnection(this);
	}

	/** Acumula el siguiente apunte; null cuando no quedan. */
	public SQLRow next() throws SQLException {
		if (rs == null || !rs.next())
			return null;
		accumulator.accumulate((Integer) rs.getObject("ASIENTO"), (XDate) rs.getObject("FECHA"), rs.getString("CUENTA"), (Integer) rs.getObject("CONCEP"),
				rs.getBoolean("ESDEBE"), rs.getBigDecimal("VALOR"), false, false);
		SQLRow row = newRow();
		row.set("ASIENTO", rs.getObject("ASIENTO"));
		row.set("LINEA", rs.getObject("LINEA"));
		return row;
	}

	@Override
	public SQLRow nextRow() throws SQLException {
		return next();
	}

	public void finish() {
		closeQuietly(lines);
		closeQuietly(accumulator);
		lines = null;
		rs = null;
		accumulator = null;
	}

	@Override
	public void close() {
		finish();
	}
}
