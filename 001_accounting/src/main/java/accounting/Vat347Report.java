package accounting;

import bd4.jdbc.SQLRow;
import bd4.jdbc.TypedDbSession;

import java.sql.SQLException;
import java.util.ArrayDeque;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Procedimiento INF_IVA_347 (año, R o S o nulo, por fecha de documento): la declaración anual de operaciones con
 * terceros (modelo 347), un registro por declarado cuyas operaciones del año superan el umbral del modelo: las que
 * calcula INF_IVA_CONSUMOS (VatReportSource) con los registros de IVA repercutido (R: clave B, ventas) o soportado
 * (S: clave A, compras), con el importe anual y el de cada trimestre, el de arrendamientos, transmisiones, metálico
 * y criterio de caja. Por fecha de documento sólo cuentan las facturas con fecha de documento del año.
 */
public class Vat347Report extends TypedDbSession {

	protected final ArrayDeque<SQLRow> rows = new ArrayDeque<>();

	public Vat347Report() {
		defineRowType("CLAVE CHAR,DNICIF CHAR,NOMBREF CHAR,CODPAIS CHAR,CPOSTAL CHAR,EMAIL CHAR,CONSUMO DECIMAL,CONSUMO1 DECIMAL,"
			+ "CONSUMO2 DECIMAL,CONSUMO3 DECIMAL,CONSUMO4 DECIMAL,ALQUILER DECIMAL,TRANSMISION DECIMAL,EFECTIVO DECIMAL,TOTALRECC DECIMAL");
	}

	@Override
	public void executeBatch(XArray args) throws SQLException {
		int year = args.getInt(0);
		String type = args.getString(1);
		// Dates are built as yyyymmdd integers: year 2023 gives 20230101 and 20231231.
		XDate from = new XDate(year * 10000 + 101), to = new XDate(year * 10000 + 1231);
		boolean byDocument = Boolean.TRUE.equals(args.get(2));
		rows.clear();
		// R is passed to the source as "C" and S as "S"; anything else passes null. Document dates
		// restrict the source only when the by-document flag is exactly TRUE.
		consumption(347, from, to, "R".equals(type) ? "C" : "S".equals(type) ? "S" : null, byDocument ? from : null, byDocument ? to : null);
	}

	/** Las filas de INF_IVA_CONSUMOS del modelo (347 o 349) entre las fechas, con la clave de cada una (claveOf). */
	protected void consumption(int model, XDate from, XDate to, String type, XDate documentFrom, XDate documentTo) throws SQLException {
		try (VatReportSource source = new VatReportSource()) {
			source.shareConnection(this);
			// Both executeBatch calls on the shared connection come before any row is read from
			// the source.
			source.executeBatch(XArray.valueOf(XArray.valueOf(from, to, type, null, null, documentFrom, documentTo, model, null, false, false, null)));
			source.executeBatch(XArray.valueOf(XArray.valueOf(model, null, null, false)));
			for (SQLRow r; (r = source.nextRow()) != null;) {
				SQLRow row = newRow();
				// Column 1 is CLAVE and is set from claveOf, so copying starts at column 2 and
				// goes by name. Every other column of this row type must exist in the source row.
				for (int i = 2; i <= getRowType().getColumnCount(); i++)
					row.set(i, r.get(getRowType().getName(i)));
				row.set("CLAVE", claveOf(r));
				rows.add(row);
			}
		}
	}

	/** Clave de operación del 347: A compras (IVA soportado), B ventas (IVA repercutido). */
	protected String claveOf(SQLRow r) {
		// Any TIPO other than "R", null included, gives A.
		return "R".equals(r.get("TIPO")) ? "B" : "A";
	}

	@Override
	public SQLRow nextRow() {
		// Rows are consumed as they are read; null ends the iteration.
		return rows.poll();
	}
}
