package accounting;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Fichas de amortización: de la ficha pedida, las de un tipo o todas, sus datos y sus líneas de amortización con la
 * amortización acumulada y lo pendiente tras cada una (CALL INF_AMORTIZ_FICHAS, DepreciationCardsReport).
 */
public class AmortizationCardsReport extends ReportJob {

	public AmortizationCardsReport(AppContext context, AccountingParams params) {
		super(context, "Fichas de amortización");
		AmortizationForecastReport.options(this, "Tipo:", "TIPO", new NumberField(3, false), null, "Ficha:", "CODIGO",
			new NumberField(params.getAdjustedLevel(), false), null);
	}

	@Override
	public PageSource createPage(Rectangle bounds, Connection conn, Record request) throws SQLException {
		TablePage page = new TablePage(bounds);
		page.addColumn("FICHA", "Ficha", new AccountFormat(7));
		page.addColumn("FECHA", "Fecha", new DateFormat());
		page.addColumn("CONCEPTO", "Concepto", new AccountFormat("x".repeat(30)));
		for (String column : new String[] {"Importe", "Acumulada", "Pendiente"})
			page.addColumn(column.toUpperCase(), column, new MoneyFormat(11, 2));
		page.addColumn("ASIENTO", "Asiento", new TextFormat(6));
		try (PreparedStatement st = conn.prepareStatement("CALL INF_AMORTIZ_FICHAS (?,?)")) {
			st.setObject(1, request.get("TIPO"));
			st.setObject(2, request.get("CODIGO"));
			ResultSet rs = st.executeQuery();
			while (rs.next())
				page.addRow(rs.getObject("FICHA"), rs.getObject("FECHA"), rs.getObject("CONCEPTO"), rs.getObject("IMPORTE"), rs.getObject("ACUMULADA"),
					rs.getObject("PENDIENTE"), rs.getObject("ASIENTO"));
		}
		return page;
	}
}
