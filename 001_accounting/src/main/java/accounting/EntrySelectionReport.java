package accounting;

import bd4.jdbc.SQLRow;
import bd4.jdbc.TypedDbSession;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Map;

import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;

/**
 * Selección de apuntes (CALL INF_SELECCION_APUNTES (XMap de criterios)): los apuntes, en orden de fecha y asiento,
 * que cumplen los criterios que se dan: CUENTA (las cuentas que empiezan por ella), FECHAINI y FECHAFIN, CONCEP,
 * DOCUM (contenido en el documento), LADO ('D' debe, 'H' haber) e IMPORTEMIN e IMPORTEMAX. Cada fila: FECHA, ASIENTO,
 * LINEA, CUENTA, NOMBRE de la cuenta, CONCEPTO (nombre del concepto), DOCUM, DEBE o HABER y OBSERV.
 */
public class EntrySelectionReport extends TypedDbSession {

	private final ArrayDeque<SQLRow> rows = new ArrayDeque<>();

	public EntrySelectionReport() {
		defineRowType("FECHA DATE,ASIENTO INTEGER,LINEA INTEGER,CUENTA CHAR,NOMBRE CHAR,CONCEPTO CHAR,DOCUM CHAR,DEBE DECIMAL,HABER DECIMAL,OBSERV CHAR");
	}

	@Override
	public void executeBatch(XArray args) throws SQLException {
		// Null criteria select every line.
		XMap c = args.get(0) == null ? new XMap() : (XMap) args.get(0);
		// An empty account matches every line, since every string starts with "".
		String account = c.getString("CUENTA") == null ? "" : c.getString("CUENTA").trim(), document = c.getString("DOCUM"), side = c.getString("LADO");
		XDate from = XDate.get(c.get("FECHAINI")), to = XDate.get(c.get("FECHAFIN"));
		BigDecimal min = c.getBigDecimal("IMPORTEMIN"), max = c.getBigDecimal("IMPORTEMAX");
		Map<Object, String> concepts = JournalRows.names(this, "CONCONT");
		try (PreparedStatement st = prepareStatement("SELECT P.FECHA,P.ASIENTO,P.LINEA,P.CUENTA,C.NOMBRE,P.CONCEP,P.DOCUM,P.ESDEBE,P.VALOR,P.OBSERV"
			+ " FROM APUNTES P,CUENTAS C WHERE P.CUENTA=C.CODIGO ORDER BY P.FECHA,P.ASIENTO,P.LINEA")) {
			for (ResultSet rs = st.executeQuery(); rs.next();) {
				XDate date = XDate.get(rs.getObject(1));
				BigDecimal amount = rs.getBigDecimal(9);
				boolean isDebit = rs.getBoolean(8);
				// Only the criterion is trimmed. The stored account is matched from its start as
				// it comes from the database.
				if (!rs.getString(4).startsWith(account) || from != null && date.compareTo(from) < 0 || to != null && date.compareTo(to) > 0
					|| c.get("CONCEP") != null && !c.get("CONCEP").equals(rs.getObject(6))
					|| document != null && (rs.getString(7) == null || !rs.getString(7).contains(document.trim()))
					|| side != null && side.equals("D") != isDebit || min != null && amount.compareTo(min) < 0 || max != null && amount.compareTo(max) > 0)
					continue;
				SQLRow row = newRow();
				row.set("FECHA", date);
				row.set("ASIENTO", rs.getObject(2));
				row.set("LINEA", rs.getObject(3));
				row.set("CUENTA", rs.getString(4).trim());
				row.set("NOMBRE", rs.getObject(5));
				row.set("CONCEPTO", JournalRows.name(concepts, rs.getObject(6)));
				row.set("DOCUM", rs.getObject(7));
				// Only one of DEBE and HABER is set. The other stays null.
				row.set(isDebit ? "DEBE" : "HABER", amount);
				row.set("OBSERV", rs.getObject(10));
				rows.add(row);
			}
		}
	}

	@Override
	public SQLRow nextRow() {
		return rows.poll();
	}
}
