package accounting;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Informe de vencimientos pendientes (DueReceiptsReport): la subclase da la
 * consulta de los vencimientos según las opciones; aquí, el rótulo del sujeto
 * (cliente, proveedor...) y el formato de su código.
 */
public abstract class ReportHost extends ReportJob {
	final String clientLabel;
	final TextFormat format;

	protected ReportHost(AppContext owner, String title, String clientLabel, TextFormat format) {
		super(owner, title);
		this.clientLabel = clientLabel;
		this.format = format;
	}

	/** Consulta ejecutada de los vencimientos, en el orden de las opciones (ORDENACION). */
	abstract SQLQuery openQuery(Connection conn, Record fields) throws SQLException;

	@Override
	public PageSource createPage(Rectangle bounds, Connection conn, Record fields) throws SQLException {
		// The query from the subclass's openQuery is read by DueReceiptsReport.
		return new DueReceiptsReport(this, bounds, conn, fields);
	}

	/** Marca de la columna "Im": el vencimiento viene de uno impagado. */
	static String unpaidMark(SQLQuery query) {
		// Any nonnull IMPAGADO gives the "I" mark. A null value gives an empty cell.
		return query.get("IMPAGADO") == null ? null : "I";
	}
}
