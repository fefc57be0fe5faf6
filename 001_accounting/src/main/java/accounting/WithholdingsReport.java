package accounting;

import bd4.jdbc.SQLQuery;
import bd4.jdbc.SQLRow;
import bd4.jdbc.TypedDbSession;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.TreeMap;

import lib.util.XArray;

/**
 * Procedimiento INF_RETENCIONES (tipo de IVA, detallar facturas, fecha inicio, fecha fin, tipo de sujeto, sujeto,
 * tipo de retención): las retenciones de las facturas del registro (IVAREP o IVASOP) entre las fechas. En el IVA
 * soportado van por tipo de retención del proveedor o acreedor (una fila TIPORET, NOMBRE); después una fila por
 * sujeto (CONTIP, CONCOD, sus datos) y, con el detalle, una por factura (ANYO, SERIE, NUMERO, FECHAREG, DOCUMENTO,
 * FECHADOC, BASE, PORCENT, IMPORTE); sin él, la base y el importe suman en la fila del sujeto. Los argumentos que
 * faltan no filtran.
 */
public class WithholdingsReport extends TypedDbSession {

	private final ArrayDeque<SQLRow> rows = new ArrayDeque<>();

	public WithholdingsReport() {
		defineRowType("TIPORET INTEGER,NOMBRE CHAR,CONTIP CHAR,CONCOD INTEGER,NOMBREF CHAR,NOMBREC CHAR,DNICIF CHAR,DOMICILIO CHAR,"
			+ "DOMICILIO2 CHAR,CPOSTAL CHAR,POBLACION CHAR,PROVINCIA CHAR,PAIS CHAR,ANYO INTEGER,SERIE CHAR,NUMERO INTEGER,FECHAREG DATE,"
			+ "DOCUMENTO CHAR,FECHADOC DATE,BASE DECIMAL,PORCENT DECIMAL,IMPORTE DECIMAL");
	}

	@Override
	public void executeBatch(XArray args) throws SQLException {
		XArray a = (XArray) args.get(0);
		// Missing trailing arguments stay null and do not filter. More than seven arguments does
		// not fit the array.
		Object[] p = new Object[7];
		for (int i = 0; i < a.size(); i++)
			p[i] = a.get(i);
		boolean sop = "IVASOP".equals(p[0]), invoices = Boolean.TRUE.equals(p[1]);
		// p[0] is concatenated into FROM, so only IVAREP and IVASOP are accepted.
		if (!sop && !"IVAREP".equals(p[0]))
			throw new SQLException("Tipo de IVA no válido: " + p[0]);
		StringBuilder sql = new StringBuilder("SELECT CONTIP,CONCOD,C.NOMBREF,C.NOMBREC,C.DNICIF,C.DOMICILIO,C.DOMICILIO2,C.CPOSTAL,"
			+ "C.POBLACION,C.PROVINCIA,C.PAIS,ANYO,SERIE,NUMERO,FECHAREG,DOCUMENTO,FECHADOC,BASERET,PORRET,IMPRET FROM "
			+ p[0] + ",CONTACTOS C WHERE CONTIP=C.TIPO AND CONCOD=C.CODIGO AND IMPRET<>0");
		String[] filters = { "FECHAREG>=?", "FECHAREG<=?", "CONTIP=?", "CONCOD=?" };
		// Arguments 2 to 5 map to filters 0 to 3. The binding loop below must skip the same null
		// arguments.
		for (int i = 2; i < 6; i++)
			if (p[i] != null)
				sql.append(" AND ").append(filters[i - 2]);
		sql.append(" ORDER BY CONTIP,CONCOD,FECHAREG,ANYO,SERIE,NUMERO");
		// Las facturas de cada tipo de retención (0: el sujeto no tiene), en el orden de la consulta.
		TreeMap<Integer, ArrayList<SQLRow>> types = new TreeMap<>();
		try (SQLQuery q = newQuery(sql.toString())) {
			int n = 1;
			for (int i = 2; i < 6; i++)
				if (p[i] != null)
					q.set(n++, p[i]);
			for (q.run(); q.hasNext(); q.next()) {
				SQLRow r = newRow();
				for (String c : new String[] { "CONTIP", "CONCOD", "ANYO", "SERIE", "NUMERO", "FECHAREG", "DOCUMENTO", "FECHADOC" })
					r.set(c, q.get(c));
				for (String c : new String[] { "NOMBREF", "NOMBREC", "DNICIF", "DOMICILIO", "DOMICILIO2", "CPOSTAL", "POBLACION", "PROVINCIA", "PAIS" })
					r.set(c, q.get("C." + c));
				r.set("BASE", q.get("BASERET"));
				r.set("PORCENT", q.get("PORRET"));
				r.set("IMPORTE", q.get("IMPRET"));
				if (sop)
					retentionType(r);
				// The type filter is applied in memory, against TIPORET as set by retentionType.
				if (p[6] == null || p[6].equals(r.get("TIPORET")))
					types.computeIfAbsent(sop ? r.getInteger("TIPORET") : 0, k -> new ArrayList<>()).add(r);
			}
		}
		rows.clear();
		for (ArrayList<SQLRow> invoiceRows : types.values()) {
			if (sop) {
				SQLRow t = newRow();
				t.set("TIPORET", invoiceRows.get(0).get("TIPORET"));
				t.set("NOMBRE", invoiceRows.get(0).get("NOMBRE"));
				rows.add(t);
			}
			SQLRow party = null;
			for (SQLRow r : invoiceRows) {
				// A new party row starts whenever CONTIP or CONCOD changes. This relies on each
				// list keeping the query order, which is sorted by CONTIP and CONCOD.
				if (party == null || !party.get("CONTIP").equals(r.get("CONTIP")) || !party.get("CONCOD").equals(r.get("CONCOD"))) {
					party = newRow();
					for (String c : new String[] { "CONTIP", "CONCOD", "NOMBREF", "NOMBREC", "DNICIF", "DOMICILIO", "DOMICILIO2", "CPOSTAL", "POBLACION", "PROVINCIA", "PAIS" })
						party.set(c, r.get(c));
					if (!invoices) {
						party.set("BASE", Constants.ZERO);
						// Without detail, the party's PORCENT is the rate of its first invoice.
						party.set("PORCENT", r.get("PORCENT"));
						party.set("IMPORTE", Constants.ZERO);
					}
					rows.add(party);
				}
				if (invoices) {
					SQLRow line = newRow();
					for (String c : new String[] { "ANYO", "SERIE", "NUMERO", "FECHAREG", "DOCUMENTO", "FECHADOC", "BASE", "PORCENT", "IMPORTE" })
						line.set(c, r.get(c));
					rows.add(line);
				} else {
					party.set("BASE", party.getBigDecimal("BASE").add(r.getBigDecimal("BASE")));
					party.set("IMPORTE", party.getBigDecimal("IMPORTE").add(r.getBigDecimal("IMPORTE")));
				}
			}
		}
	}

	/** El tipo de retención del proveedor o acreedor de la factura (0 si no tiene) y su nombre. */
	private void retentionType(SQLRow r) throws SQLException {
		// CONTIP "P" looks in PROVEEDORES; any other value looks in ACREEDORES. The *= outer join
		// keeps the supplier when its type is missing from TIPOSRET.
		try (PreparedStatement st = prepareStatement("SELECT P.TIPORET,T.NOMBRE FROM " + ("P".equals(r.get("CONTIP")) ? "PROVEEDORES" : "ACREEDORES")
				+ " P,TIPOSRET T WHERE P.CODIGO=? AND P.TIPORET*=T.CODIGO")) {
			st.setObject(1, r.get("CONCOD"));
			ResultSet rs = st.executeQuery();
			// No matching supplier row, or a null TIPORET, gives type 0 and no name.
			boolean found = rs.next() && rs.getObject(1) != null;
			r.set("TIPORET", found ? rs.getObject(1) : 0);
			r.set("NOMBRE", found ? rs.getString(2) : null);
		}
	}

	@Override
	public SQLRow nextRow() {
		return rows.poll();
	}
}
