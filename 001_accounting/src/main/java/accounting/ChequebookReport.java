package accounting;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;

import lib.util.XDate;

/**
 * Impresión de cheques y pagarés de un banco y serie entre dos números: número, lugar (el del formato de la
 * configuración de talonarios) y fecha de emisión, vencimiento, beneficiario e importe. La ventana de opciones es
 * también la de las cartas de cheques y pagarés.
 */
public class ChequebookReport extends ReportJob {

	public ChequebookReport(AppContext app, AccountingParams session) {
		super(app, "Cheques y pagarés");
		options(this, session);
	}

	/** Opciones de los informes de talonario: tipo, banco, serie y números inicial y final. */
	static void options(ReportJob job, AccountingParams session) {
		ComboField type = new ComboField(false);
		type.addItem("Cheque", "C");
		type.addItem("Pagaré", "P");
		NumberField bank = new NumberField(session.getAdjustedLevel());
		TextField bankName = new TextField(30);
		JobFrame frame = PaymentsReport.options(job, "TIPO", "Tipo:", type, "BANCO", "Banco:", bank, "SERIE", "Serie:", new TextField(10),
			"NUMINI", "Número desde:", new NumberField(8), "NUMFIN", "Número hasta:", new NumberField(8));
		frame.addLookup("TIPO,CODIGO", BankLookup.contact("BANCOS", bank, bankName), "CONTACTOS", "Banco");
		frame.getFields().require(bank, "Banco");
	}

	/** Parámetros de la consulta de los talones del rango de la petición. */
	static Object[] range(Record request) {
		Object from = request.get("NUMINI"), to = request.get("NUMFIN");
		return new Object[] { request.get("TIPO"), request.get("BANCO"), request.get("SERIE") == null ? "" : request.get("SERIE"),
			from == null ? 0 : from, to == null ? Integer.MAX_VALUE : to };
	}

	@Override
	public PageSource createPage(Rectangle bounds, Connection conn, Record request) throws SQLException {
		TablePage page = new TablePage(bounds);
		page.addColumn("NUMERO", "Número", new TextFormat(8));
		page.addColumn("LUGAR", "Lugar y fecha", new AccountFormat("X".repeat(30)));
		page.addColumn("FECHAVEN", "Vencimiento", new DateFormat());
		page.addColumn("NOMBREF", "Beneficiario", new AccountFormat("X".repeat(30)));
		page.addColumn("IMPORTE", "Importe", new MoneyFormat(9, 2));
		Object place = null;
		for (Object[] row : PaymentsReport.rows(conn, "SELECT F.LOCALIDAD FROM PARTALON,FORTALONARIO F WHERE FORTALONARIO=F.CODIGO"))
			place = row[0];
		for (Object[] row : PaymentsReport.rows(conn, "SELECT NUMERO,FECHA,FECHAVEN,C.NOMBREF,IMPORTE FROM TALONARIO,CONTACTOS C WHERE CONTIP*=C.TIPO"
			+ " AND CONCOD*=C.CODIGO AND TIPO=? AND BANCO=? AND SERIE=? AND NUMERO>=? AND NUMERO<=? ORDER BY NUMERO", range(request))) {
			row[1] = (place == null ? "" : place.toString().trim() + ", ") + (row[1] == null ? "" : ((XDate) row[1]).getDMY());
			page.addRow(row);
		}
		return page;
	}
}
