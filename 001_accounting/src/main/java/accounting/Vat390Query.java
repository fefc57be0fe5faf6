package accounting;

import java.sql.SQLException;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Procedimiento INF_IVA_390 (año): el resumen anual del IVA (modelo 390), con las mismas casillas que la liquidación
 * del modelo 303 (VatReport) sobre los registros de todo el año.
 */
public class Vat390Query extends VatReport {

	@Override
	public void loadParams(XArray params) throws SQLException {
		int year = params.getInt(0);
		load(new XDate(year * 10000 + 101), new XDate(year * 10000 + 1231), false);
	}
}
