package accounting;

import java.sql.SQLException;

import bd4.jdbc.SQLQuery;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowReader;
import lib.util.XArray;

/** CALL GEMPRESAS en la base de datos principal: los grupos de empresas (CODIGO, NOMBRE) por nombre. */
public class CompanyManager extends SQLRowReader {

	private SQLQuery query;

	public CompanyManager() {
		defineRowType("CODIGO INTEGER,NOMBRE CHAR");
	}

	@Override
	public void setParams(XArray params) throws SQLException {
		query = newQuery("SELECT CODIGO,NOMBRE FROM GEMPRESAS ORDER BY NOMBRE,CODIGO");
		query.run();
	}

	@Override
	public SQLRow nextRow() {
		// Shares CompanyYearDialog.next, which builds a row with this reader's row type from the
		// current position and then advances.
		return CompanyYearDialog.next(this, query);
	}
}
