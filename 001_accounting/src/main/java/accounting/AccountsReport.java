/*
 * Lists CUENTAS rows whose code lies between two requested codes, optionally at a single level,
 * ordered by code. The constructor declares the three request fields. fill then defines the five
 * columns and runs one query whose two placeholders take the range bounds.
 */
package accounting;

import java.sql.Connection;
import java.sql.SQLException;

/** Listado de las cuentas entre dos códigos, y de un nivel si se indica: nombre, nivel, cuenta en que acumula e imputación. */
public class AccountsReport extends LedgerListing {

	public AccountsReport(AppContext app, AccountingParams params) {
		super(app, params, "Listado de cuentas");
		addField("Cuenta inicial:", "CUENTAINI", new TextField(10), null);
		addField("Cuenta final:", "CUENTAFIN", new TextField(10), null);
		addField("Nivel:", "NIVEL", new NumberField(2), null);
	}

	@Override
	void fill(TablePage page, Connection conn, Record request) throws SQLException {
		page.addColumn("CODIGO", "Código", new AccountFormat(10));
		page.addColumn("NOMBRE", "Nombre", text(40));
		page.addColumn("NIVEL", "Nivel", new TextFormat(2));
		page.addColumn("CACUM", "Acumula en", new AccountFormat(5));
		page.addColumn("IMPUTACION", "Imputación", new AccountFormat(10));
		// NIVEL is appended as an integer literal only when it is given, so 3 adds AND NIVEL=3.
		// The code is trimmed before display.
		addRows(page, conn, "SELECT CODIGO,NOMBRE,NIVEL,CACUM,IMPUTACION FROM CUENTAS WHERE CODIGO>=? AND CODIGO<=?"
			+ (request.isEmpty("NIVEL") ? "" : " AND NIVEL=" + request.getInt("NIVEL")) + " ORDER BY CODIGO",
			rs -> new Object[] { rs.getString(1).trim(), rs.getString(2), rs.getObject(3), rs.getObject(4), rs.getObject(5) },
			firstAccount(request), lastAccount(request));
	}
}
