package accounting;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;

import lib.util.XDate;

/**
 * Cartas de cheques y pagarés: a cada beneficiario de un talón del rango, su dirección, el asunto y el texto del formato
 * de carta de la configuración de talonarios, el talón y los documentos que paga (CALL INF_TALONARIO_CARTAS,
 * PaymentCollectionRows; los cobros de clientes en negativo).
 */
public class ChequeLettersReport extends ReportJob {

	public ChequeLettersReport(AppContext app, AccountingParams session) {
		super(app, "Cartas de cheques y pagarés");
		ChequebookReport.options(this, session);
	}

	@Override
	public PageSource createPage(Rectangle bounds, Connection conn, Record request) throws SQLException {
		TablePage page = new TablePage(bounds);
		page.addColumn("TEXTO", "", new AccountFormat("X".repeat(60)));
		page.addColumn("FECHA", "Fecha", new DateFormat());
		page.addColumn("IMPORTE", "Importe", new MoneyFormat(9, 2));
		String subject = "", text = "";
		for (Object[] row : PaymentsReport.rows(conn, "SELECT F.ASUNTO,F.TEXTO FROM PARTALON,FORTALONCARTA F WHERE FORTALONCARTA=F.CODIGO")) {
			subject = row[0] == null ? "" : row[0].toString().trim();
			text = row[1] == null ? "" : row[1].toString();
		}
		String kind = "P".equals(request.get("TIPO")) ? "Pagaré" : "Cheque";
		for (Object[] row : PaymentsReport.rows(conn, "CALL INF_TALONARIO_CARTAS (?,?,?,?,?)", ChequebookReport.range(request))) {
			if (row[1] == null) {
				page.addRow("Documento " + row[12] + " vencimiento " + ((XDate) row[14]).getDMY(), row[13], row[11]);
				continue;
			}
			page.addRow("");
			String town = ((row[5] == null ? "" : row[5].toString().trim() + " ") + (row[6] == null ? "" : row[6].toString().trim()));
			for (Object line : new Object[] { row[1], row[3], row[4], town, row[7], subject })
				if (line != null && !line.toString().isBlank())
					page.addRow(line.toString().trim());
			for (String line : text.split("\n"))
				page.addRow(line);
			page.addRow(kind + " número " + row[9], row[10], row[11]);
		}
		return page;
	}
}
