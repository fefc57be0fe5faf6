package accounting;

import bd4.jdbc.SQLRow;
import bd4.jdbc.TypedDbSession;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.SQLException;

import lib.util.XArray;
import lib.util.XMap;

/**
 * Inventario contable para Excel (CALL INFORME_INVENTARIO_CONTABLE (parámetros: XMap con FECHA)): las filas de
 * INF_INVENTARIO_CONTABLE (AccountingInventoryReport) en una hoja CSV que se guarda en el servidor; devuelve su nombre
 * (FICHERO), que el cliente lee con getBytes.
 */
public class AccountingInventoryDocument extends TypedDbSession {
	private SQLRow result;

	@Override
	public void executeBatch(XArray args) throws SQLException {
		XMap pars = (XMap)args.get(0);
		try (AccountingInventoryReport report = new AccountingInventoryReport()) {
			report.shareConnection(this);
			// Only FECHA is taken from the parameter map, and it is passed on as the report's
			// single argument.
			report.executeBatch(XArray.valueOf(pars.get("FECHA")));
			File dir = Files.createTempDirectory("informe").toFile();
			File file = new File(dir, "inventario_" + System.currentTimeMillis() + ".csv");
			try (CsvWriter sheet = new CsvWriter(file)) {
				// The titles follow the same order as the columns written in the loop below.
				for (String title : new String[] {"Cuenta", "Nombre", "Cantidad", "Precio", "Importe"})
					sheet.write(title);
				sheet.finish();
				for (SQLRow row; (row = report.nextRow()) != null; sheet.finish())
					for (String column : new String[] {"CUENTA", "NOMBRE", "CANTIDAD", "PRECIO", "IMPORTE"})
						sheet.write(row.get(column));
			}
			saveFile(file);
			file.delete();
			dir.delete();
			// The row type is defined before newRow so the result row has the FICHERO column.
			defineRowType("FICHERO CHAR");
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
