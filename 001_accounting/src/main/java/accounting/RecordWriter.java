package accounting;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Escribe datos binarios (big-endian) de un registro: una cadena de páginas de la base de datos
 * o la conexión con el cliente. Es lo que lee RecordReader. Las subclases guardan los bytes.
 */
public abstract class RecordWriter implements Closeable {

	protected abstract void writeByte(int b) throws IOException;

	public abstract void writeBytes(byte[] buf, int ofs, int len) throws IOException;

	/** Manda o guarda lo escrito hasta ahora. */
	public abstract void flush() throws IOException;

	/** Escribe una marca de un byte. */
	public void writeTag(int tag) throws IOException {
		writeByte(tag);
	}

	public void writeShort(int value) throws IOException {
		writeByte(value >> 8);
		writeByte(value);
	}

	public void writeInt(int value) throws IOException {
		writeShort(value >> 16);
		writeShort(value);
	}

	public void writeLong(long value) throws IOException {
		writeInt((int)(value >> 32));
		writeInt((int)value);
	}

	public void writeInts(int[] values, int count) throws IOException {
		for (int i = 0; i < count; i++)
			writeInt(values[i]);
	}

	/** Escribe la longitud en bytes UTF-8 (-1 si es null) y los bytes. */
	public void writeString(String value) throws IOException {
		if (value == null) {
			writeInt(-1);
		} else {
			byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
			writeInt(bytes.length);
			writeBytes(bytes, 0, bytes.length);
		}
	}
}
