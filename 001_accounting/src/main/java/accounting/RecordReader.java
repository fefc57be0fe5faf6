package accounting;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Lee datos binarios (big-endian) de un registro: una cadena de páginas de la base de datos
 * o la conexión con el cliente. Las subclases dan los bytes.
 */
public abstract class RecordReader implements Closeable {

	protected abstract byte readByte() throws IOException;

	public abstract void readBytes(byte[] buf, int ofs, int len) throws IOException;

	/** Lee una marca de un byte (sin signo). */
	public int readTag() throws IOException {
		return readByte() & 0xff;
	}

	public short readShort() throws IOException {
		return (short)((readByte() << 8) | (readByte() & 0xff));
	}

	public int readInt() throws IOException {
		return (readShort() << 16) | (readShort() & 0xffff);
	}

	public long readLong() throws IOException {
		return ((long)readInt() << 32) | (readInt() & 0xffffffffL);
	}

	public void readInts(int[] values, int count) throws IOException {
		for (int i = 0; i < count; i++)
			values[i] = readInt();
	}

	/** Lee un texto guardado con writeString (longitud en bytes UTF-8, -1 si es null). */
	public String readString() throws IOException {
		int length = readInt();
		if (length < 0)
			return null;
		byte[] bytes = new byte[length];
		readBytes(bytes, 0, length);
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
