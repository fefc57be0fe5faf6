package accounting;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Impresión de facturas emitidas: una factura por petición (ANYO, SERIE, NUMERO,
 * LENGUAJE = formato de impresión y COPIAS), con su propio diseño de página
 * (InvoicePageBuilder). En PDF o fichero es la factura digital.
 */
public class IvaOutputReport extends ReportJob {
	/** Alto de la etiqueta del código QR tributario, en puntos. */
	static final int QR_LABEL_HEIGHT = 130;
	final AccountingParams settings;

	public IvaOutputReport(AppContext owner, AccountingParams settings) {
		super(owner, "Facturas emitidas");
		this.settings = settings;
	}

	/** La factura no se imprime en papel. */
	boolean isDigital() {
		// Any destination other than Impresora counts as digital, including a null one.
		return !"Impresora".equals(getDestinationValue());
	}

	@Override
	public PageSource createPage(Rectangle bounds, Connection conn, Record request) throws SQLException {
		// Each request builds its own document and page builder, so each invoice gets its own
		// format and layout.
		return new InvoicePageBuilder(new IvaInvoiceDocument(this, conn, request), bounds, conn);
	}

	@Override
	public PageSource createDefaultPage(Rectangle bounds, Connection conn, Record request) {
		return null;
	}

	@Override
	public String getDocumentName(Record request) {
		return "Factura " + request.get("ANYO") + "-" + request.get("SERIE") + "." + request.get("NUMERO");
	}
}
