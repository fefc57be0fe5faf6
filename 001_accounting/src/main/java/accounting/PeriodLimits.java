package accounting;

import bd4.jdbc.DbSession;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import bd4.jdbc.TypedDbSession;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Límites de los periodos del ejercicio (PARCONT): FECHA0 es la apertura, FECHA1..FECHA12 el último día de cada mes,
 * FECHA13 la fecha máxima; además el nivel de las cuentas de movimiento y la fecha de bloqueo.
 * CALL PARCONT devuelve esos valores en una fila.
 */
public class PeriodLimits extends TypedDbSession {

	private static final SQLRowType ROW_TYPE = new SQLRowType();

	static {
		ROW_TYPE.add("NIVMOV", Types.INTEGER);
		ROW_TYPE.add("FECHABLOQ", Types.DATE);
		for (int i = 0; i < 14; i++)
			ROW_TYPE.add("FECHA" + i, Types.DATE);
	}

	private SQLRow limits;
	private boolean pending;

	public PeriodLimits() {
		setRowType(ROW_TYPE);
	}

	public void setParent(DbSession parent) {
		shareConnection(parent);
	}

	@Override
	public void executeBatch(XArray args) throws SQLException {
		limits = null;
		load();
		pending = true;
	}

	@Override
	public SQLRow nextRow() {
		boolean ready = pending;
		pending = false;
		return ready ? limits : null;
	}

	private SQLRow load() throws SQLException {
		if (limits == null)
			try (PreparedStatement st = prepareStatement("SELECT " + ROW_TYPE.enumColumns() + " FROM PARCONT WHERE CODIGO=1")) {
				ResultSet rs = st.executeQuery();
				if (!rs.next())
					throw new SQLException("No se han definido los parámetros contables.");
				limits = new SQLRow(ROW_TYPE, rs);
			}
		return limits;
	}

	/** Fecha límite del periodo (0 a 13). */
	public XDate dateAt(int period) throws SQLException {
		return load().getDate("FECHA" + period);
	}

	public XDate periodDate(int period) throws SQLException {
		return dateAt(period);
	}

	public XDate getLimitDate(int period) throws SQLException {
		return dateAt(period);
	}

	/** Periodo de la fecha: el primero cuya fecha límite no es anterior a ella. */
	public int periodIndex(XDate date) throws SQLException {
		for (int i = 0; i < 14; i++)
			if (date.compareTo(dateAt(i)) <= 0)
				return i;
		throw new SQLException("La fecha '" + date.getDMY() + "' es posterior a la fecha máxima del ejercicio '" + dateAt(13).getDMY() + "'.");
	}

	/** Número de dígitos de las cuentas de movimiento. */
	public int accountLength() throws SQLException {
		return load().getInt("NIVMOV");
	}

	public XDate lockDate() throws SQLException {
		return load().getDate("FECHABLOQ");
	}

	public XDate getLockDate() throws SQLException {
		return lockDate();
	}
}
