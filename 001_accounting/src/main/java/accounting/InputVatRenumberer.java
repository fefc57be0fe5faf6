package accounting;

import bd4.jdbc.SQLRow;
import bd4.jdbc.TypedDbSession;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Procedimiento IVASOP_RENUMERAR (año, serie): numera de nuevo, desde 1 y por su fecha de registro, los registros de
 * IVA soportado de ese año y serie. Sus pagos, documentos, desgloses y envíos siguen a cada registro (claves ajenas
 * en cascada), y también las referencias de otros registros al DUA del transitario y al IVA diferido. No se
 * renumera si algún registro que cambia está en el periodo bloqueado. Devuelve cuántos registros han cambiado.
 */
public class InputVatRenumberer extends TypedDbSession {

	private SQLRow result;

	public InputVatRenumberer() {
		defineRowType("RENUMERADOS INTEGER");
	}

	@Override
	public void executeBatch(XArray args) throws SQLException {
		Integer year = args.getInteger(0);
		String series = args.getString(1);
		ArrayList<Integer> numbers = new ArrayList<>();
		XDate first = null;
		try (PreparedStatement st = prepareStatement("SELECT NUMERO,FECHAREG FROM IVASOP WHERE ANYO=? AND SERIE=? ORDER BY FECHAREG,NUMERO")) {
			st.setObject(1, year);
			st.setObject(2, series);
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				numbers.add(rs.getInt(1));
				// Rows come ordered by date, so this keeps the date of the earliest record whose
				// number differs from its position. It stays null when nothing would change.
				if (first == null && rs.getInt(1) != numbers.size())
					first = XDate.get(rs.getObject(2));
			}
		}
		try (PreparedStatement st = prepareStatement("SELECT FECHABLOQ FROM PARIVA WHERE CODIGO=1")) {
			ResultSet rs = st.executeQuery();
			XDate lock = rs.next() ? XDate.get(rs.getObject(1)) : null;
			// The renumbering is refused if the lock date reaches the first record that changes.
			// Records before it keep their numbers, so they need no check.
			if (first != null && lock != null && lock.compareTo(first) >= 0)
				throw new SQLException("El registro de IVA está bloqueado hasta la fecha '" + lock.getDMY() + "'.");
		}
		int changed = 0;
		// Primero a números negativos, para no repetir una clave que aún existe; después a los definitivos.
		for (int pass = 0; pass < 2; pass++)
			for (int i = 0; i < numbers.size(); i++) {
				// Example: the numbers are 1, 3 and 4. Pass 0 moves 3 to -2 and 4 to -3. Pass 1
				// moves -2 to 2 and -3 to 3. Record 1 is skipped in both passes.
				int from = pass == 0 ? numbers.get(i) : -(i + 1), to = pass == 0 ? -(i + 1) : i + 1;
				if (numbers.get(i) == i + 1)
					continue;
				// pass is 0 in the first pass and 1 in the second, so each changed record is
				// counted once.
				changed += pass;
				renumber(year, series, from, to);
			}
		result = newRow();
		result.set("RENUMERADOS", changed);
	}

	private void renumber(Integer year, String series, int from, int to) throws SQLException {
		// The same from and to numbers are applied to the transitario DUA and deferred-VAT
		// references that point to this year and series. In the first pass those references move
		// to the negative number with the record.
		for (String sql : new String[] { "UPDATE IVASOP SET NUMERO=? WHERE ANYO=? AND SERIE=? AND NUMERO=?",
				"UPDATE IVASOP SET TRDUNUMERO=? WHERE TRDUANYO=? AND TRDUSERIE=? AND TRDUNUMERO=?",
				"UPDATE IVASOP SET DIFNUMERO=? WHERE DIFANYO=? AND DIFSERIE=? AND DIFNUMERO=?" })
			try (PreparedStatement st = prepareStatement(sql)) {
				st.setObject(1, to);
				st.setObject(2, year);
				st.setObject(3, series);
				st.setObject(4, from);
				st.executeUpdate();
			}
	}

	@Override
	public SQLRow nextRow() {
		SQLRow row = result;
		result = null;
		return row;
	}
}
