package accounting;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;

import lib.util.XMap;

/**
 * Memoria de PYMES: las notas a las cuentas anuales del ejercicio (MemoriaNotes).
 * Sus textos e importes los da CALL MEMORIA_PYMES, una fila por dato (CLAVE, VALOR).
 */
public class ReportDocument extends ReportJob {
	final AccountingParams params;
	final LocalDate period;

	public ReportDocument(AppContext owner, AccountingParams params) {
		super(owner, "Memoria de PYMES");
		this.params = params;
		period = LocalDate.of(params.periodDate(12).getAnyo(), params.periodDate(12).getMes(), params.periodDate(12).getDia());
	}

	/** Ejercicio de los importes de la memoria (el del año anterior es el que se compara). */
	public int getPeriodCount() {
		return period.getYear();
	}

	@Override
	public PageSource createPage(Rectangle bounds, Connection conn, Record request) throws SQLException {
		XMap values = new XMap();
		try (PreparedStatement query = conn.prepareStatement("CALL MEMORIA_PYMES")) {
			ResultSet rows = query.executeQuery();
			while (rows.next())
				values.put(rows.getString("CLAVE"), rows.getObject("VALOR"));
		}
		ReportPage notes = new MemoriaNotes(this, bounds, values);
		return new PageSource(bounds) {
			@Override
			public PageBox createPage(int number) {
				return notes.createPage(number);
			}
		};
	}
}
