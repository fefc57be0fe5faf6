/*
 * Builds an amortization listing report on top of the generic report job. The constructor keeps
 * the accounting parameters and creates an AmortizationOptions object bound to this job. The job
 * then supplies a detail page, a CSV exporter and a default headered page, each built from the
 * same connection and parameter record. executeQuery runs the INF_AMORTIZ stored procedure with
 * five values taken from that record and returns the query after it has run.
 */
package accounting;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

public class AmortizationReport extends ReportJob {

	AccountingParams empresa;

	public AmortizationReport(AppContext context, AccountingParams empresa) {
		super(context, "Listado de amortizaciones");
		this.empresa = empresa;

		new AmortizationOptions(this);
	}

	@Override
	public PageSource createPage(Rectangle rectangle, Connection connection, Record params) throws SQLException {
		return new AmortizationPage(this, rectangle, connection, params);
	}

	@Override
	public DelegatingWriter createExporter(CsvWriter source, Connection connection, Record params)
			throws IOException, SQLException {
		return new AmortizationExporter(this, source, connection, params);
	}

	@Override
	public PageSource createDefaultPage(Rectangle rectangle, Connection connection, Record params) {
		// The header is filled from the TITULO, FECHAINF, PAGINI and MARGENIZQ parameters.
		return new HeaderedPage(rectangle, getAppTitle(), params.getString("TITULO"), params.getDate("FECHAINF"),
				params.getInt("PAGINI"), params.getInt("MARGENIZQ"));
	}

	SQLQuery executeQuery(Connection connection, Record params) throws SQLException {
		SQLQuery query = new SQLQuery(connection, "CALL INF_AMORTIZ (?,?,?,?,?)");

		// The values are set in the same order as the five placeholders: type, method, start date,
		// end date, then situation.
		int index = 1;
		query.set(index++, params.get("TIPO"));
		query.set(index++, params.get("METODO"));
		query.set(index++, params.get("FECHAINI"));
		query.set(index++, params.get("FECHAFIN"));
		query.set(index++, params.get("SITUACION"));

		// The query has already run when it is returned, so callers read its results directly.
		query.run();
		return query;
	}

}
