package accounting;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;

/**
 * Consumos de IVA: lo facturado a cada cliente o por cada proveedor y acreedor entre dos fechas, entre los importes
 * mínimo y máximo que se pidan. CALL INF_IVA_CONSUMOS (VatReportSource) se llama dos
 * veces: con los filtros prepara los consumos y con los importes los devuelve.
 */
public class VatConsumptionReport extends ReportJob {

	public VatConsumptionReport(AppContext app, AccountingParams session) {
		super(app, "Consumos de IVA");
		FormPanel2 panel = VatListReport.periodDialog(this, session);
		ComboField type = new ComboField(false);
		type.addItem("Todos", null);
		type.addItem("Clientes", "C");
		type.addItem("Proveedores y acreedores", "S");
		AmountField minimum = new AmountField(9, 2), maximum = new AmountField(9, 2);
		getFrame().getParameters().bind("TIPO", type);
		getFrame().getParameters().bind("MINIMO", minimum);
		getFrame().getParameters().bind("MAXIMO", maximum);
		panel.addRow("Sujetos:", type);
		panel.addRow("Importe mínimo:", minimum);
		panel.addLabel(" Máximo");
		panel.addComponent(maximum);
		panel.addRow("Destino:", createDestination(true));
	}

	@Override
	public PageSource createPage(Rectangle bounds, Connection conn, Record request) throws SQLException {
		TablePage page = new TablePage(bounds);
		page.addColumn("NOMBREF", "Nombre", new AccountFormat(30));
		page.addColumn("DNICIF", "NIF", new AccountFormat(15));
		page.addColumn("CONSUMO", "Importe", new MoneyFormat(11, 2));
		try (PreparedStatement st = conn.prepareStatement("CALL INF_IVA_CONSUMOS (?)")) {
			st.setObject(1, XArray.valueOf(request.get("FECHAINI"), request.get("FECHAFIN"), request.get("TIPO"), null, null, null, null, null,
				null, false, false, null));
			st.executeUpdate();
			st.setObject(1, XArray.valueOf(null, request.get("MINIMO"), request.get("MAXIMO"), false));
			ResultSet rs = st.executeQuery();
			while (rs.next())
				page.addRow(rs.getObject("NOMBREF"), rs.getObject("DNICIF"), rs.getObject("CONSUMO"));
		}
		return page;
	}
}
