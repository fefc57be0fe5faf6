package accounting;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Importación de asientos de un fichero de texto separado por ';' (como lo guarda Excel): un apunte por línea con el
 * número de asiento del fichero, la fecha (dd-mm-aaaa), la cuenta, D o H, el importe (coma decimal), la
 * contrapartida, el concepto, el documento, la imputación y las observaciones; los apuntes de un mismo número forman
 * un asiento nuevo. Los guarda CALL APUNTES_IMPORTAR (JournalEntryImporter), que toma la imputación de la cuenta si
 * se pide y el fichero no la trae.
 */
public class EntriesImport extends LedgerProcess {

	public EntriesImport(AppContext app, AccountingParams params) {
		super(app, params, "Importación de asientos", "importar los asientos del fichero");
		addFile();
		CheckBox imputation = addField("", "IMPUTACION", new CheckBox("Imputación de la cuenta si el fichero no la trae"), null);
		dialog.setDefault(imputation, Boolean.TRUE);
	}

	@Override
	String run(Connection conn, Record values) throws IOException, SQLException {
		XArray lines = new XArray();
		for (String[] f : readLines(values)) {
			try {
				String[] v = Arrays.copyOf(f, 10);
				String amount = v[4] == null ? "" : v[4].contains(",") ? v[4].replace(".", "").replace(',', '.') : v[4];
				lines.add(XArray.valueOf(Integer.valueOf(v[0]), new XDate(v[1]), v[2], v[3] == null ? "" : v[3].toUpperCase(), new BigDecimal(amount),
					v[5], v[6] == null ? null : Integer.valueOf(v[6]), v[7], v[8], v[9]));
			} catch (RuntimeException ex) {
				throw new ValidationException("La línea " + (lines.size() + 1) + " del fichero no es un apunte: " + ex.getMessage());
			}
		}
		try (PreparedStatement st = conn.prepareStatement("CALL APUNTES_IMPORTAR (?)")) {
			st.setObject(1, values.getBoolean("IMPUTACION"));
			st.executeUpdate();
			st.setObject(1, lines);
			st.executeUpdate();
		}
		return "Se han importado " + lines.size() + " apuntes.";
	}
}
