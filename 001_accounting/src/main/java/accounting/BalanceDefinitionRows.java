package accounting;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowReader;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayDeque;

import lib.util.XArray;

/**
 * Definición de un balance (CALL INF_DEF_BALANCE (balance)): sus epígrafes por grupo y línea, cada uno con su tipo
 * (acumulador, cuenta o fórmula) y nombre, seguido de una fila por cada cuenta asignada (BALEPICU, con el nombre de la
 * cuenta) o sumando (BALEPISUM) en DETALLE; en esas filas GRUPO, EPIGRAFE y TIPO son nulos.
 */
public class BalanceDefinitionRows extends SQLRowReader {

	private final ArrayDeque<SQLRow> rows = new ArrayDeque<>();

	public BalanceDefinitionRows() {
		defineRowType("GRUPO CHAR,EPIGRAFE CHAR,TIPO CHAR,NOMBRE CHAR,DETALLE CHAR");
	}

	@Override
	public void setParams(XArray args) throws SQLException {
		rows.clear();
		// One balance per call, so all detail queries filter on this same code.
		Integer balance = args.getInteger(0);
		try (PreparedStatement epigraphs = prepareStatement("SELECT GRUPO,EPIGRAFE,TIPO,NOMBRE FROM BALANEPI ORDER BY BALANCE,GRUPO,LINEA,EPIGRAFE INDEX BALANCE=?");
				PreparedStatement accounts = prepareStatement("SELECT CUENTA,C.NOMBRE FROM BALEPICU,CUENTAS C WHERE CUENTA=C.CODIGO ORDER BY BALANCE,GRUPO,EPIGRAFE,CUENTA INDEX BALANCE=?,GRUPO=?,EPIGRAFE=?");
				PreparedStatement terms = prepareStatement("SELECT SUMANDO FROM BALEPISUM ORDER BY BALANCE,GRUPO,EPIGRAFE,SUMANDO INDEX BALANCE=?,GRUPO=?,EPIGRAFE=?")) {
			epigraphs.setObject(1, balance);
			ResultSet rs = epigraphs.executeQuery();
			while (rs.next()) {
				String type = rs.getString(3);
				add(rs.getString(1), rs.getString(2), type, rs.getString(4), null);
				// Only account (C) and formula (F) epigraphs have detail rows. Other types, such
				// as accumulators, get their header row alone.
				PreparedStatement parts = type.equals("C") ? accounts : type.equals("F") ? terms : null;
				if (parts == null)
					continue;
				parts.setObject(1, balance);
				parts.setObject(2, rs.getString(1));
				parts.setObject(3, rs.getString(2));
				ResultSet part = parts.executeQuery();
				while (part.next())
					add(null, null, null, parts == accounts ? part.getString(2) : null, part.getString(1));
			}
		}
	}

	private void add(Object... values) {
		SQLRow row = newRow();
		for (int i = 0; i < values.length; i++)
			row.set(i + 1, values[i]);
		rows.add(row);
	}

	@Override
	public SQLRow nextRow() {
		return rows.poll();
	}
}
