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
 * Sus textos e importes los da CALL MEMORIA_PYMES, una fila por dato (CLAVE, VALOR); los textos que el usuario
 * cambia en la ventana de la memoria (SmeMemoryAction) llegan en la petición, por su clave, y prevalecen.
 */
public class ReportDocument extends ReportJob {
	final AccountingParams params;
	final LocalDate period;
	private final String procedure;

	public ReportDocument(AppContext owner, AccountingParams params) {
		this(owner, params, "Memoria de PYMES", "MEMORIA_PYMES");
	}

	/** Memoria de otro modelo, con las mismas notas: su título y el procedimiento que da sus datos. */
	protected ReportDocument(AppContext owner, AccountingParams params, String title, String procedure) {
		super(owner, title);
		this.params = params;
		this.procedure = procedure;
		// period is the date of period 12, and its year is the year of the memory.
		period = LocalDate.of(params.periodDate(12).getAnyo(), params.periodDate(12).getMes(), params.periodDate(12).getDia());
	}

	/** Ejercicio de los importes de la memoria (el del año anterior es el que se compara). */
	public int getYear() {
		return period.getYear();
	}

	@Override
	public PageSource createPage(Rectangle bounds, Connection conn, Record request) throws SQLException {
		XMap values = new XMap();
		// The procedure name is fixed by the constructor, not taken from the request.
		try (PreparedStatement query = conn.prepareStatement("CALL " + procedure)) {
			ResultSet rows = query.executeQuery();
			while (rows.next())
				values.put(rows.getString("CLAVE"), rows.getObject("VALOR"));
		}
		// The request may be null. Its values replace the procedure's values under the same key.
		if (request != null)
			for (String name : request.names())
				values.put(name, request.get(name));
		// The notes are built once per call, and every page number is taken from them.
		ReportPage notes = new MemoriaNotes(this, bounds, values);
		return new PageSource(bounds) {
			@Override
			public PageBox createPage(int number) {
				return notes.createPage(number);
			}
		};
	}
}
