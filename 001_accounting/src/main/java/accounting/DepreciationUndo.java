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
 * Deshace la amortización del ejercicio (CALL AMORTIZ_DESHACER): borra las líneas de amortización (AMORLIN) fechadas
 * desde el inicio del ejercicio (PARCONT.FECHA0) y sus asientos (JournalEntry, que no deja tocar los bloqueados), les
 * resta su importe a la amortización acumulada de la ficha y la deja amortizada hasta su última línea que queda; sin
 * líneas, hasta el día anterior al ejercicio si aún tiene amortización acumulada (la de antes del programa) o sin
 * amortizar. Una fila por línea deshecha: FICHA (tipo/código), FECHA, IMPORTE y ASIENTO.
 */
public class DepreciationUndo extends TypedDbSession {

	/**
	 * Rows are built in full by executeBatch and then handed out one at a time by nextRow.
	 */
	private final ArrayList<SQLRow> rows = new ArrayList<>();
	private int next;

	public DepreciationUndo() {
		defineRowType("FICHA CHAR,FECHA DATE,IMPORTE DECIMAL,ASIENTO INTEGER");
	}

	@Override
	public void executeBatch(XArray args) throws SQLException {
		rows.clear();
		next = 0;
		try (PeriodLimits limits = new PeriodLimits(); JournalEntry entry = new JournalEntry();
				PreparedStatement lines = prepareStatement("SELECT TIPO,CODIGO,FECHAINI,FECHA,IMPORTE,ASIENTO FROM AMORLIN WHERE FECHA>=? ORDER BY TIPO,CODIGO,FECHA");
				PreparedStatement delete = prepareStatement("DELETE FROM AMORLIN WHERE TIPO=? AND CODIGO=? AND FECHAINI=? AND FECHA=?");
				PreparedStatement last = prepareStatement("SELECT MAX(FECHA) FROM AMORLIN WHERE TIPO=? AND CODIGO=?");
				PreparedStatement total = prepareStatement("SELECT ACUMULADA FROM AMORTIZ WHERE TIPO=? AND CODIGO=?");
				PreparedStatement update = prepareStatement("UPDATE AMORTIZ SET ACUMULADA=?,FECHAFIN=? WHERE TIPO=? AND CODIGO=?")) {
			limits.shareConnection(this);
			entry.shareConnection(this);
			XDate start = limits.periodDate(0);
			lines.setObject(1, start);
			ResultSet rs = lines.executeQuery();
			// All lines are read before anything is deleted, so the open result set is never read
			// while AMORLIN rows are being removed.
			ArrayList<Object[]> undone = new ArrayList<>();
			while (rs.next())
				undone.add(new Object[] {rs.getObject("TIPO"), rs.getObject("CODIGO"), rs.getObject("FECHAINI"), rs.getObject("FECHA"),
					rs.getBigDecimal("IMPORTE"), rs.getObject("ASIENTO")});
			for (Object[] line : undone) {
				// TIPO, CODIGO, FECHAINI and FECHA, the first four values, identify the line to
				// delete.
				for (int i = 0; i < 4; i++)
					delete.setObject(i + 1, line[i]);
				delete.executeUpdate();
				// A line without ASIENTO has no journal entry to remove.
				if (line[5] != null) {
					entry.loadTable();
					entry.loadRows(new Object[] {line[5]});
					entry.delete();
				}
				for (PreparedStatement st : new PreparedStatement[] {last, total}) {
					st.setObject(1, line[0]);
					st.setObject(2, line[1]);
				}
				// This reads the value after the previous update, so several lines of one asset
				// each subtract their own amount in turn.
				ResultSet r = total.executeQuery();
				r.next();
				BigDecimal accumulated = r.getBigDecimal(1).subtract((BigDecimal)line[4]);
				// MAX runs after the delete, so it finds the last line that remains. Lines go in
				// date order, so the asset's last undone line sets the final date.
				r = last.executeQuery();
				Object until = r.next() && r.getObject(1) != null ? r.getObject(1)
					: accumulated.signum() > 0 ? XDate.getFechaMenosUnDia(start) : null;
				Object[] values = {accumulated, until, line[0], line[1]};
				for (int i = 0; i < values.length; i++)
					update.setObject(i + 1, values[i]);
				update.executeUpdate();
				SQLRow row = newRow();
				row.set("FICHA", line[0] + "/" + line[1]);
				row.set("FECHA", line[3]);
				row.set("IMPORTE", line[4]);
				row.set("ASIENTO", line[5]);
				rows.add(row);
			}
		}
	}

	@Override
	public SQLRow nextRow() {
		return next < rows.size() ? rows.get(next++) : null;
	}
}
