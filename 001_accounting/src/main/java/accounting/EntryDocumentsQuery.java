package accounting;

import bd4.jdbc.SQLRow;
import bd4.jdbc.TypedDbSession;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayDeque;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Documentos de los asientos (CALL GET_DOCASIENTOS (XArray con la fecha inicial y la final, que pueden faltar)): los
 * archivos guardados en DOCASIENTOS de los asientos de esas fechas, en orden de asiento, con las columnas que exporta
 * ExportReport: CODIGO del asiento, FICHERO (nombre original) y DATOS.
 */
public class EntryDocumentsQuery extends TypedDbSession {

	private final ArrayDeque<SQLRow> rows = new ArrayDeque<>();

	public EntryDocumentsQuery() {
		defineRowType("CODIGO INTEGER,FICHERO CHAR,DATOS BINARY");
	}

	@Override
	public void executeBatch(XArray args) throws SQLException {
		// The argument is an array of two dates. A null in either place leaves that end open.
		XArray dates = args.getArray(0);
		XDate from = dates.getDate(0), to = dates.getDate(1);
		try (PreparedStatement st = prepareStatement("SELECT D.CODIGO,D.FICHERO,D.DATOS,A.FECHA FROM DOCASIENTOS D,ASIENTOS A WHERE D.CODIGO=A.CODIGO"
			+ " ORDER BY D.CODIGO")) {
			for (ResultSet rs = st.executeQuery(); rs.next();) {
				XDate date = XDate.get(rs.getObject(4));
				// Both limits are inclusive. Every document is read, and dates are filtered here
				// rather than in SQL.
				if (from != null && date.compareTo(from) < 0 || to != null && date.compareTo(to) > 0)
					continue;
				SQLRow row = newRow();
				row.set("CODIGO", rs.getObject(1));
				row.set("FICHERO", rs.getObject(2));
				// All file contents are held in memory before the first row is returned.
				row.set("DATOS", rs.getBytes(3));
				rows.add(row);
			}
		}
	}

	@Override
	public SQLRow nextRow() {
		return rows.poll();
	}
}
