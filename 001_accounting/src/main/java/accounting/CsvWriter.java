package accounting;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;

import lib.util.TextUtil;

/**
 * Destino de las filas de un informe exportado a Excel: un fichero CSV separado
 * por ';', con coma decimal y en Windows-1252, como lo abre Excel en español.
 */
public class CsvWriter implements Closeable {
	private final Writer out;
	private final StringBuilder row = new StringBuilder();
	private int cells;
	private int rows;

	public CsvWriter(File file) throws IOException {
		out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "windows-1252"));
	}

	/** Añade una celda a la fila en curso. */
	public void write(Object value) throws IOException {
		// The separator goes before every cell except the first of the row. finish resets the
		// count.
		if (cells++ > 0)
			row.append(';');
		String text = value instanceof BigDecimal ? ((BigDecimal) value).toPlainString().replace('.', ',')
				: value instanceof Boolean ? ((Boolean) value ? "Sí" : "No") : TextUtil.toText(value);
		// Cells holding a separator, a quote or a line break are quoted, with inner quotes
		// doubled: a"b;c is written as "a""b;c".
		if (text != null && text.matches("(?s).*[;\"\r\n].*"))
			text = '"' + text.replace("\"", "\"\"") + '"';
		// A null value gives an empty cell.
		row.append(text == null ? "" : text);
	}

	/** Termina la fila en curso. */
	public void finish() throws IOException {
		// Rows end with CRLF whatever the platform.
		out.write(row.append("\r\n").toString());
		row.setLength(0);
		cells = 0;
		rows++;
	}

	public void flush() throws IOException {
		out.flush();
	}

	/** Filas escritas. */
	public int size() {
		return rows;
	}

	@Override
	public void close() throws IOException {
		out.close();
	}
}
