package accounting;

import bd4.jdbc.DbSession;
import bd4.jdbc.SQLRow;
import bd4.jdbc.TypedDbSession;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

import lib.util.XArray;

/**
 * Filas del diario que imprime JournalPage (CALL INF_DIARIO (fecha inicial, fecha final, tipo de diario,
 * observaciones, indicar el tipo de diario)): primero la suma anterior, con ASIENTO y LINEA nulos y el DEBE y el HABER
 * de los asientos anteriores a la fecha inicial; luego, por cada asiento en orden de fecha y número, su fila (ASIENTO,
 * FECHA, DOCNUMERO, DIARIO: el nombre del tipo, DEBE, HABER) y las de sus apuntes (LINEA, CUENTA, NOMBRE de la cuenta,
 * CONCEP: el nombre del concepto, DOCUM, DEBE o HABER y las OBSERV si se piden). Los asientos sin apuntes no salen.
 * Sin fechas, las del ejercicio.
 */
public class JournalRows extends TypedDbSession {

	private final ArrayDeque<SQLRow> rows = new ArrayDeque<>();

	public JournalRows() {
		defineRowType("ASIENTO INTEGER,FECHA DATE,DOCNUMERO INTEGER,DIARIO CHAR,LINEA INTEGER,CUENTA CHAR,NOMBRE CHAR,CONCEP CHAR,"
			+ "DOCUM CHAR,DEBE DECIMAL,HABER DECIMAL,OBSERV CHAR");
	}

	@Override
	public void executeBatch(XArray args) throws SQLException {
		Object from = args.get(0), to = args.get(1);
		// PeriodLimits uses this session's connection and is closed before the rows are read.
		try (PeriodLimits limits = new PeriodLimits()) {
			limits.shareConnection(this);
			// Missing dates are taken from PeriodLimits entries 0 and 13.
			from = from == null ? limits.dateAt(0) : from;
			to = to == null ? limits.dateAt(13) : to;
		}
		// The diary filter is added as an integer literal. It is unqualified for the opening sum
		// and qualified with A. for the detail join.
		String diary = args.get(2) == null ? "" : " AND DIARIO=" + args.getInt(2);
		// from appears twice: once as the parameter of the opening sum, then with to for the
		// detail selection.
		load("FECHA<?" + diary, "A.FECHA>=? AND A.FECHA<=?" + diary.replace("DIARIO", "A.DIARIO"), "A.FECHA,A.CODIGO", Boolean.TRUE.equals(args.get(3)),
			from, from, to);
	}

	/**
	 * Lee la suma de los asientos de la condición before (su parámetro es el primer valor) y los de la condición
	 * selection (los demás valores) con sus apuntes, en el orden dado.
	 */
	protected void load(String before, String selection, String order, boolean notes, Object... values) throws SQLException {
		Map<Object, String> concepts = names(this, "CONCONT"), diaries = names(this, "TDIARIOS");
		BigDecimal debit = BigDecimal.ZERO, credit = BigDecimal.ZERO;
		try (PreparedStatement st = prepareStatement("SELECT DEBE,HABER FROM ASIENTOS WHERE " + before)) {
			// Only values[0] goes to the before query. The rest are shifted, so values[i] binds to
			// parameter i.
			st.setObject(1, values[0]);
			for (ResultSet rs = st.executeQuery(); rs.next();) {
				debit = debit.add(rs.getBigDecimal(1));
				credit = credit.add(rs.getBigDecimal(2));
			}
		}
		// The opening row is always emitted, even with zero totals. Only its DEBE and HABER are
		// set.
		add(null, null, null, null, null, null, null, null, null, debit, credit, null);
		try (PreparedStatement st = prepareStatement("SELECT A.CODIGO,A.FECHA,A.DOCNUMERO,A.DIARIO,A.DEBE,A.HABER,P.LINEA,P.CUENTA,C.NOMBRE,"
			+ "P.CONCEP,P.DOCUM,P.ESDEBE,P.VALOR,P.OBSERV FROM ASIENTOS A,APUNTES P,CUENTAS C WHERE P.ASIENTO=A.CODIGO AND P.CUENTA=C.CODIGO AND "
			+ selection + " ORDER BY " + order + ",P.LINEA")) {
			for (int i = 1; i < values.length; i++)
				st.setObject(i, values[i]);
			Object entry = null;
			for (ResultSet rs = st.executeQuery(); rs.next();) {
				// A header row is emitted whenever the entry code changes. This relies on the
				// ORDER BY keeping each entry's lines together. Entries without lines never
				// appear, because of the join.
				if (!rs.getObject(1).equals(entry))
					add(entry = rs.getObject(1), rs.getObject(2), rs.getObject(3), diaries.get(rs.getObject(4)), null, null, null, null, null,
						rs.getObject(5), rs.getObject(6), null);
				boolean isDebit = rs.getBoolean(12);
				// The account is trimmed because CHAR columns come padded. The amount goes to DEBE
				// or HABER according to ESDEBE.
				add(null, null, null, null, rs.getObject(7), rs.getString(8).trim(), rs.getObject(9), name(concepts, rs.getObject(10)), rs.getObject(11),
					isDebit ? rs.getObject(13) : null, isDebit ? null : rs.getObject(13), notes ? rs.getObject(14) : null);
			}
		}
	}

	private void add(Object... values) {
		SQLRow row = newRow();
		for (int i = 0; i < values.length; i++)
			row.set(i + 1, values[i]);
		rows.add(row);
	}

	/** Nombres de la tabla de código y nombre (conceptos, tipos de diario), por su código. */
	static Map<Object, String> names(DbSession session, String table) throws SQLException {
		Map<Object, String> names = new HashMap<>();
		try (PreparedStatement st = session.prepareStatement("SELECT CODIGO,NOMBRE FROM " + table)) {
			for (ResultSet rs = st.executeQuery(); rs.next();)
				names.put(rs.getObject(1), rs.getString(2));
		}
		return names;
	}

	/** El nombre del código, o el propio código si no está en la tabla. */
	static String name(Map<Object, String> names, Object code) {
		// A null code stays null, and a code missing from the table shows as itself.
		return code == null ? null : names.getOrDefault(code, code.toString());
	}

	@Override
	public SQLRow nextRow() {
		return rows.poll();
	}
}
