package accounting;

import bd4.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Filas del requerimiento de IVA para Excel. INF_IVA_REQUERIMIENTO trabaja en
 * dos pasos en la misma conexión: con el ejercicio y el libro prepara los
 * registros, y sin argumentos los devuelve, uno por fila y tipo de IVA.
 */
class VatRequirementWriter extends DelegatingWriter {
	private static final String[] COLUMNS = {"FECHA", "FECHAOPE", "SERIE", "NUMERO", "DOCUMENTO", "TIPONIF", "CODPAIS",
		"DNICIF", "NOMBRE", "CLAVE", "IMPORTE", "IVABIM", "IVAPOR", "IVAIMP", "RECPOR", "RECIMP", "BASERET", "PORRET",
		"IMPRET", "CONTRAP", "FECHAPAG", "METODO", "FORMAPAGO", "IVANUL"};
	private static final String[] TITLES = {"Fecha", "Fecha operación", "Serie", "Número", "Documento", "Tipo NIF",
		"País", "NIF", "Nombre", "Clave", "Total factura", "Base imponible", "% IVA", "Cuota IVA", "% recargo",
		"Cuota recargo", "Base retención", "% retención", "Retención", "Contrapartida", "Fecha pago", "Medio de pago",
		"Forma de pago", "Anulada"};
	final VatRequirementReport owner;
	private final SQLQuery rows;

	VatRequirementWriter(VatRequirementReport owner, CsvWriter source, Connection conn, Record record) throws IOException, SQLException {
		super(source);
		this.owner = owner;
		// The first step prepares the records and is closed before the second step reads them on
		// the same connection.
		try (SQLQuery load = owner.createQuery(conn, record)) {
			load.run();
		}
		rows = owner.runRequirementQuery(conn);
		// The title row is written once, before any data row.
		for (String title : TITLES)
			write(title);
		finish();
	}

	@Override
	public boolean advance() throws IOException {
		if (!rows.hasNext())
			return false;
		// COLUMNS and TITLES must have the same length and order, 24 each, or values fall under
		// the wrong heading.
		for (String column : COLUMNS)
			write(rows.get(column));
		finish();
		rows.next();
		return true;
	}
}
