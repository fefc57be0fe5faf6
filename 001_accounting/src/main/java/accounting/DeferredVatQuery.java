package accounting;

import bd4.jdbc.SQLQuery;
import bd4.jdbc.SQLRow;
import bd4.jdbc.TypedDbSession;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayDeque;

import lib.util.XArray;

/**
 * Procedimiento INF_IVA_DIFERIDO (registro IVAREP o IVASOP, fecha inicio, fecha fin): los registros de IVA diferido
 * (series de tipo D) de esas fechas con su base y su IVA y, si ya se ha finalizado, el registro que lo finaliza
 * (FANYO, FSERIE, FNUMERO, FFECHA: el que tiene su referencia en DIFANYO, DIFSERIE, DIFNUMERO; IVA_DIFERIDO).
 */
public class DeferredVatQuery extends TypedDbSession {

	private final ArrayDeque<SQLRow> rows = new ArrayDeque<>();

	public DeferredVatQuery() {
		defineRowType("ANYO INTEGER,SERIE CHAR,NUMERO INTEGER,FECHAREG DATE,NOMBRE CHAR,DOCUMENTO CHAR,BASE DECIMAL,IVA DECIMAL,"
			+ "FANYO INTEGER,FSERIE CHAR,FNUMERO INTEGER,FFECHA DATE");
	}

	@Override
	public void executeBatch(XArray args) throws SQLException {
		String table = args.getString(0);
		// Only these two names pass, since the name is concatenated into the SQL. substring(3)
		// then gives REP or SOP for the series table.
		if (!"IVAREP".equals(table) && !"IVASOP".equals(table))
			throw new SQLException("Registro de IVA no válido: " + table);
		StringBuilder sql = new StringBuilder("SELECT ANYO,SERIE,NUMERO,FECHAREG,C.NOMBREF,DOCUMENTO,BASEEX");
		for (int i = 1; i <= 5; i++)
			sql.append(",IVABIM" + i + ",IVAIMP" + i);
		sql.append(" FROM " + table + ",IVAS" + table.substring(3) + " S,CONTACTOS C WHERE SERIE=S.CODIGO AND S.TIPOFAC='D'"
			+ " AND CONTIP=C.TIPO AND CONCOD=C.CODIGO AND FECHAREG>=? AND FECHAREG<=? ORDER BY FECHAREG,ANYO,SERIE,NUMERO");
		// Emptied first so a second run does not return rows left from the previous one.
		rows.clear();
		try (SQLQuery q = newQuery(sql.toString());
				PreparedStatement end = prepareStatement("SELECT ANYO,SERIE,NUMERO,FECHAREG FROM " + table
					+ " WHERE DIFANYO=? AND DIFSERIE=? AND DIFNUMERO=?")) {
			q.set(1, args.get(1));
			q.set(2, args.get(2));
			for (q.run(); q.hasNext(); q.next()) {
				SQLRow row = newRow();
				for (String c : new String[] { "ANYO", "SERIE", "NUMERO", "FECHAREG", "DOCUMENTO" })
					row.set(c, q.get(c));
				row.set("NOMBRE", q.get("C.NOMBREF"));
				// BASE is BASEEX plus the five IVABIM columns, and IVA is the sum of the five
				// IVAIMP. For example, bases 100 and 50 with IVA 21 and 5 give 150 and 26.
				BigDecimal base = q.getBigDecimal("BASEEX"), iva = Constants.ZERO;
				for (int i = 1; i <= 5; i++) {
					base = base.add(q.getBigDecimal("IVABIM" + i));
					iva = iva.add(q.getBigDecimal("IVAIMP" + i));
				}
				row.set("BASE", base);
				row.set("IVA", iva);
				for (int i = 1; i <= 3; i++)
					end.setObject(i, q.get(i == 1 ? "ANYO" : i == 2 ? "SERIE" : "NUMERO"));
				ResultSet rs = end.executeQuery();
				// Without a finishing record the F columns stay unset.
				if (rs.next())
					for (String c : new String[] { "FANYO", "FSERIE", "FNUMERO", "FFECHA" })
						row.set(c, rs.getObject(c.equals("FFECHA") ? "FECHAREG" : c.substring(1)));
				rows.add(row);
			}
		}
	}

	@Override
	public SQLRow nextRow() {
		return rows.poll();
	}
}
