package accounting;

import bd4.jdbc.SQLRow;

import java.sql.SQLException;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Procedimiento INF_IVA_349 (fecha inicio, fecha fin): la declaración recapitulativa de operaciones intracomunitarias
 * (modelo 349) del periodo, un registro por operador y clave de operación con su NIF-IVA e importe, de las series de
 * operaciones intracomunitarias (INF_IVA_CONSUMOS, VatReportSource). Claves: E entregas y S prestaciones de servicios
 * (IVA repercutido), A adquisiciones e I adquisiciones de servicios (IVA soportado).
 */
public class Vat349Report extends Vat347Report {

	public Vat349Report() {
		// This row type replaces the 347 one. consumption copies columns 2 onwards by name, so
		// only these columns are taken from the source.
		defineRowType("CLAVE CHAR,DNICIF CHAR,NOMBREF CHAR,CODPAIS CHAR,CONSUMO DECIMAL");
	}

	@Override
	public void executeBatch(XArray args) throws SQLException {
		rows.clear();
		// The 349 report has no register type and no document-date filter.
		consumption(349, XDate.get(args.get(0)), XDate.get(args.get(1)), null, null, null);
	}

	@Override
	protected String claveOf(SQLRow r) {
		boolean services = Boolean.TRUE.equals(r.get("SERVICIOS"));
		// SERVICIOS counts only when it is Boolean.TRUE; null means goods.
		return "R".equals(r.get("TIPO")) ? (services ? "S" : "E") : (services ? "I" : "A");
	}
}
