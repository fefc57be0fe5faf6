package accounting;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowReader;
import bd4.jdbc.SQLRowType;
import bd4.jdbc.TypedDbSession;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

import lib.util.XArray;

/**
 * Balance de sumas y saldos en hoja de cálculo (CALL INFORME_BALANCE_SUMAS_Y_SALDOS (desde, hasta, nivel)): las filas
 * de INF_BALANCE_SUMAS_Y_SALDOS, con los nombres de sus columnas en la primera, en un fichero CSV del servidor cuyo
 * nombre devuelve (FICHERO) para que el cliente lo lea con getBytes, como INFORME_INGRESOS_GASTOS_IVA. BalanceDocument
 * y RatiosDocument hacen lo mismo con las filas de otros informes.
 */
public class SumsAndBalancesDocument extends TypedDbSession {

	private final SQLRowReader source;
	private final String name;
	private SQLRow result;

	public SumsAndBalancesDocument() {
		this(new SumsAndBalancesReport(), "sumas_y_saldos");
	}

	/** Documento con las filas del procedimiento dado; el nombre empieza el del fichero. */
	protected SumsAndBalancesDocument(SQLRowReader source, String name) {
		this.source = source;
		this.name = name;
		defineRowType("FICHERO CHAR");
	}

	@Override
	public void executeBatch(XArray args) throws SQLException {
		// The connection is shared before setParams so the source reads through this session.
		source.shareConnection(this);
		source.setParams(args);
		SQLRowType type = source.getRowType();
		try {
			File file = File.createTempFile(name + "_", ".csv");
			try (CsvWriter csv = new CsvWriter(file)) {
				// The first CSV line holds the column names. Each data row follows as one line.
				for (int i = 1; i <= type.getColumnCount(); i++)
					csv.write(type.getName(i));
				csv.finish();
				for (SQLRow row = source.nextRow(); row != null; row = source.nextRow()) {
					for (int i = 1; i <= type.getColumnCount(); i++)
						csv.write(row.get(i));
					csv.finish();
				}
			}
			saveFile(file);
			// Only the file name is returned. The local temporary file is deleted after saveFile.
			file.delete();
			result = newRow();
			result.set("FICHERO", file.getName());
		} catch (IOException e) {
			// The IOException is wrapped because executeBatch only declares SQLException.
			throw new SQLException(e);
		}
	}

	@Override
	public SQLRow nextRow() {
		// The file name is returned once. Later calls return null.
		SQLRow row = result;
		result = null;
		return row;
	}
}
