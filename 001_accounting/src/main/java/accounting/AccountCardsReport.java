package accounting;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Fichas de las cuentas entre dos códigos (y de un nivel si se indica): las sumas del ejercicio anterior (DEBEANT,
 * HABERANT), las del ejercicio, el saldo y el saldo de los apuntes repasados (RDEBE, RHABER).
 */
public class AccountCardsReport extends LedgerListing {

	public AccountCardsReport(AppContext app, AccountingParams params) {
		super(app, params, "Fichas de cuentas");
		addField("Cuenta inicial:", "CUENTAINI", new TextField(10), null);
		addField("Cuenta final:", "CUENTAFIN", new TextField(10), null);
		addField("Nivel:", "NIVEL", new NumberField(2), null);
	}

	@Override
	void fill(TablePage page, Connection conn, Record request) throws SQLException {
		page.addColumn("CODIGO", "Código", new AccountFormat(10));
		page.addColumn("NOMBRE", "Nombre", text(30));
		page.addColumn("DEBEANT", "Debe anterior", AMOUNT);
		page.addColumn("HABERANT", "Haber anterior", AMOUNT);
		page.addColumn("DEBE", "Debe", AMOUNT);
		page.addColumn("HABER", "Haber", AMOUNT);
		page.addColumn("SALDO", "Saldo", AMOUNT);
		page.addColumn("REPASADO", "Repasado", AMOUNT);
		addRows(page, conn, "SELECT CODIGO,NOMBRE,DEBEANT,HABERANT," + AccountSums.columns(0, 13) + ",RDEBE-RHABER FROM CUENTAS WHERE CODIGO>=? AND CODIGO<=?"
			+ (request.isEmpty("NIVEL") ? "" : " AND NIVEL=" + request.getInt("NIVEL")) + " ORDER BY CODIGO",
			rs -> new Object[] { rs.getString(1).trim(), rs.getString(2), rs.getObject(3), rs.getObject(4), rs.getObject(5), rs.getObject(6),
				rs.getBigDecimal(5).subtract(rs.getBigDecimal(6)), rs.getObject(7) },
			firstAccount(request), lastAccount(request));
	}
}
