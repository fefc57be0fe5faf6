package accounting;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;

/** Carta de una remesa de cobros al banco (RemittanceReport), con los datos de la empresa; el parámetro CODIGO es la remesa. */
public class RemittanceModule extends ReportJob {
	final AccountingParams params;

	public RemittanceModule(AppContext owner, AccountingParams params) {
		super(owner, "Remesa de cobros");
		this.params = params;
	}

	@Override
	public PageSource createPage(Rectangle bounds, Connection conn, Record request) throws SQLException {
		return new RemittanceReport(this, bounds, conn, request);
	}

	@Override
	public PageSource createDefaultPage(Rectangle bounds, Connection conn, Record request) {
		return null;
	}
}
