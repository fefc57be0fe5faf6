package accounting;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.TimeZone;

import lib.util.XArray;

/**
 * Envío en segundo plano de las facturas pendientes (de una serie, o las seleccionadas) a VERI*FACTU o a
 * TicketBAI: llama al procedimiento del servidor con la zona horaria, la serie y las facturas, y muestra
 * las facturas que va procesando.
 */
class InvoiceSendTask extends DatabaseTask {

	private final InvoiceSendWindow owner;
	private final String series;
	private final XArray invoices;

	InvoiceSendTask(InvoiceSendWindow owner, String series, List<Record> selected) {
		super(owner);
		this.owner = owner;
		this.series = series;
		invoices = selected.isEmpty() ? null : new XArray();
		for (Record rec : selected) {
			XArray key = new XArray();
			key.add(rec.getValue("ANYO"));
			key.add(rec.getValue("SERIE"));
			key.add(rec.getValue("NUMERO"));
			invoices.add(key);
		}
	}

	@Override
	public void execute() throws SQLException {
		try (PreparedStatement proc = getConnection().prepareStatement("CALL " + owner.procedureName() + " (?,?,?)")) {
			proc.setObject(1, TimeZone.getDefault().getID());
			proc.setObject(2, series);
			proc.setObject(3, invoices);
			ResultSet rs = proc.executeQuery();
			while (isRunning() && rs.next())
				addOutput("Factura " + rs.getObject("ANYO") + "-" + rs.getString("SERIE") + "." + rs.getObject("NUMERO"));
		}
		finally {
			owner.sending.set(false);
		}
	}
}
