package accounting;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.CurrentSupplier;

/**
 * Previsión de la amortización: lo que la realización de la amortización daría a cada ficha hasta la fecha pedida
 * (CALL AMORTIZ_CALCULAR, DepreciationCalculator), sin guardarlo, con lo que le quedaría pendiente y el total.
 */
public class AmortizationForecastReport extends ReportJob {

	public AmortizationForecastReport(AppContext context, AccountingParams params) {
		super(context, "Previsión de amortización");
		options(this, "Hasta:", "FECHA", new DateField(), params.periodDate(12));
	}

	@Override
	public PageSource createPage(Rectangle bounds, Connection conn, Record request) throws SQLException {
		TablePage page = new TablePage(bounds);
		page.addColumn("FICHA", "Ficha", new AccountFormat(7));
		page.addColumn("NOMBRE", "Nombre", new AccountFormat("x".repeat(30)));
		page.addColumn("DESDE", "Desde", new DateFormat());
		page.addColumn("HASTA", "Hasta", new DateFormat());
		page.addColumn("IMPORTE", "Importe", new MoneyFormat(11, 2));
		page.addColumn("PENDIENTE", "Pendiente", new MoneyFormat(11, 2));
		BigDecimal total = Numbers.ZERO;
		try (PreparedStatement st = conn.prepareStatement("CALL AMORTIZ_CALCULAR (?)")) {
			st.setObject(1, request.get("FECHA"));
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				page.addRow(rs.getObject("TIPO") + "/" + rs.getObject("CODIGO"), rs.getString("NOMBRE"), rs.getObject("DESDE"), rs.getObject("HASTA"),
					rs.getBigDecimal("IMPORTE"), rs.getBigDecimal("PENDIENTE"));
				total = total.add(rs.getBigDecimal("IMPORTE"));
			}
		}
		page.addRow(null, "Total", null, null, total, null);
		return page;
	}

	/**
	 * Ventana de opciones de los informes de amortizaciones e inventarios: de cada dato su etiqueta, su parámetro, su
	 * campo y su valor por defecto (o null); debajo, el destino.
	 */
	static void options(ReportJob job, Object... fields) {
		JobFrame frame = new JobFrame(job);
		FormPanel2 form = new FormPanel2();
		form.setBorder(new SectionBorder());
		for (int i = 0; i < fields.length; i += 4) {
			form.addRow((String)fields[i], fields[i + 2]);
			frame.getParameters().bind((String)fields[i + 1], fields[i + 2]);
			if (fields[i + 3] != null)
				frame.setDefault((CurrentSupplier)fields[i + 2], fields[i + 3]);
		}
		BoxPanel box = new BoxPanel(true);
		box.add(form);
		box.add(job.createPanel(false));
		frame.getContentPane().add(box);
	}
}
