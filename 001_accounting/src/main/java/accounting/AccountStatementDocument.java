package accounting;

import bd4.jdbc.SQLRow;
import bd4.jdbc.TypedDbSession;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.SQLException;

import lib.util.XArray;

/**
 * Extracto de cuentas en hoja de cálculo (CALL INFORME_EXTRACTO_CUENTAS con los argumentos de INF_EXTRACTO_CUENTAS):
 * escribe las filas del extracto (AccountStatementRows), con una fila de títulos, en un fichero CSV del servidor y
 * devuelve su nombre (FICHERO), que el cliente lee con getBytes, como INFORME_INGRESOS_GASTOS_IVA.
 */
public class AccountStatementDocument extends TypedDbSession {

	private SQLRow result;

	public AccountStatementDocument() {
		defineRowType("FICHERO CHAR");
	}

	@Override
	public void executeBatch(XArray args) throws SQLException {
		try (AccountStatementRows statement = new AccountStatementRows()) {
			statement.shareConnection(this);
			statement.executeBatch(args);
			File dir = Files.createTempDirectory("informe").toFile();
			File file = new File(dir, "extracto_" + System.currentTimeMillis() + ".csv");
			try (CsvWriter out = new CsvWriter(file)) {
				// The title row takes the column names of AccountStatementRows in the same order
				// as the data cells written below.
				for (int i = 1; i <= statement.getRowType().getColumnCount(); i++)
					out.write(statement.getRowType().getName(i));
				out.finish();
				// finish() runs after every row to close it. The loop ends when nextRow returns
				// null.
				for (SQLRow row; (row = statement.nextRow()) != null; out.finish())
					for (int i = 1; i <= statement.getRowType().getColumnCount(); i++)
						out.write(row.get(i));
			}
			// The file is stored through saveFile before the temporary file and directory are
			// deleted. Only its name goes back to the client.
			saveFile(file);
			file.delete();
			dir.delete();
			result = newRow();
			result.set("FICHERO", file.getName());
		} catch (IOException ex) {
			throw new SQLException(ex);
		}
	}

	@Override
	public SQLRow nextRow() {
		// One result row per call: the second call returns null.
		SQLRow row = result;
		result = null;
		return row;
	}
}
