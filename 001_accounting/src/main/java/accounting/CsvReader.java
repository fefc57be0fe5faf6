package accounting;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Lector de un fichero CSV campo a campo: los campos van separados por ';' o ','; las líneas vacías se saltan.
 */
public class CsvReader implements AutoCloseable {

	private final BufferedReader reader;
	private String[] fields;
	private int field;
	private int lineNumber;

	public CsvReader(String path) throws IOException {
		reader = Files.newBufferedReader(Path.of(path), StandardCharsets.UTF_8);
		nextLine();
	}

	/** Si hay una línea actual por leer. */
	public boolean hasNextLine() {
		return fields != null;
	}

	public boolean hasMoreFields() {
		return fields != null && field < fields.length;
	}

	public int readInt() throws IOException {
		if (!hasMoreFields())
			throw new IOException("Faltan campos en la línea " + lineNumber + ".");
		String value = fields[field++].trim();
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException ex) {
			throw new IOException("Número incorrecto en la línea " + lineNumber + ": " + value);
		}
	}

	/** Pasa a la siguiente línea no vacía. */
	public void nextLine() throws IOException {
		String line;
		do {
			line = reader.readLine();
			lineNumber++;
		} while (line != null && line.isBlank());
		fields = line == null ? null : line.split("[;,]");
		field = 0;
	}

	@Override
	public void close() throws IOException {
		reader.close();
	}
}
