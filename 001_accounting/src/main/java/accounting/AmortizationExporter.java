/*
 * Turns the amortization listing query into spreadsheet rows. The constructor runs the owner's
 * query and writes the title row. Each advance call then writes one element, tagged with the type
 * of the group row before it.
 */
package accounting;

import bd4.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

/** Filas del listado de amortizaciones para Excel: tipo y los datos de cada elemento. */
class AmortizationExporter extends DelegatingWriter {
	final AmortizationReport owner;
	private final SQLQuery query;
	private Object type;

	AmortizationExporter(AmortizationReport owner, CsvWriter source, Connection conn, Record params) throws IOException, SQLException {
		super(source);
		this.owner = owner;
		query = owner.executeQuery(conn, params);
		for (String title : new String[] {"Tipo", "Código", "Nombre", "Adquisición", "Coste", "Acumulada anterior", "Periodo", "Acumulada", "Pendiente"})
			write(title);
		finish();
	}

	@Override
	public boolean advance() throws IOException {
		// Rows without CODIGO are group rows. Their TIPO is kept in type and the row is skipped,
		// so the value carries across calls until the next group row.
		while (query.hasNext() && query.get("CODIGO") == null) {
			type = query.get("TIPO");
			query.next();
		}
		if (!query.hasNext())
			return false;
		write(type);
		write(query.get("CODIGO"));
		write(query.get("NOMBRE"));
		write(query.get("FECHAADQ"));
		for (String column : AmortizationPage.AMOUNTS)
			write(query.get(column));
		finish();
		query.next();
		return true;
	}
}
