package accounting;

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
 * Año de ejercicio de una fecha: el año en que empieza el ejercicio (que empieza cada año en el día y mes de
 * PARCONT.FECHA0) al que pertenece. CALL GET_EJERCICIO (fecha) devuelve una fila con EJERCICIO.
 */
public class DateEncoder extends TypedDbSession {

	private static final SQLRowType ROW_TYPE = new SQLRowType();

	static {
		ROW_TYPE.add("EJERCICIO", Types.INTEGER);
	}

	private XDate start;
	private SQLRow result;

	public DateEncoder() {
		setRowType(ROW_TYPE);
	}

	/** Año del ejercicio que empieza en el día y mes de start y contiene la fecha. */
	public static int yearIndex(XDate start, XDate date) {
		int year = date.getAnyo();
		int startDay = start.getMes() * 100 + start.getDia();
		return date.getMes() * 100 + date.getDia() < startDay ? year - 1 : year;
	}

	public int getFiscalYear(XDate date) throws SQLException {
		if (start == null)
			try (PreparedStatement st = prepareStatement("SELECT FECHA0 FROM PARCONT WHERE CODIGO=1")) {
				ResultSet rs = st.executeQuery();
				rs.next();
				start = (XDate) rs.getObject(1);
			}
		return yearIndex(start, date);
	}

	/** Código de la fecha: su año de ejercicio. */
	public int encode(XDate date) throws SQLException {
		return getFiscalYear(date);
	}

	@Override
	public void executeBatch(XArray args) throws SQLException {
		result = newRow();
		result.set("EJERCICIO", getFiscalYear(XDate.get(args.get(0))));
	}

	@Override
	public SQLRow nextRow() {
		SQLRow row = result;
		result = null;
		return row;
	}
}
