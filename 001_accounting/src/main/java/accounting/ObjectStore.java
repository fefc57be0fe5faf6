/*
 * Keeps serialized objects in a temporary file: add serializes an object, appends its bytes at the
 * end of the file and records where they went, and get reads that slice back and deserializes it.
 * Close releases and deletes the file. Every method synchronizes on the store because they share
 * the file pointer.
 */
package accounting;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/** Lista de objetos guardada en un fichero temporal (las páginas de la vista previa), que se borra al cerrarla. */
public final class ObjectStore implements AutoCloseable {
	private final File file;
	private final RandomAccessFile data;
	/**
	 * Each entry is {offset, length} of one object, in the order they were added, so get(i)
	 * returns the i-th added object.
	 */
	private final ArrayList<long[]> index = new ArrayList<>();

	public ObjectStore() throws IOException {
		file = File.createTempFile("paginas", ".tmp");
		file.deleteOnExit();
		data = new RandomAccessFile(file, "rw");
	}

	public synchronized void add(Object value) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(value);
		}
		// Writing at the current length leaves earlier entries untouched.
		long position = data.length();
		data.seek(position);
		data.write(bytes.toByteArray());
		index.add(new long[] {position, bytes.size()});
	}

	public synchronized Object get(int i) throws IOException {
		byte[] bytes = new byte[(int) index.get(i)[1]];
		data.seek(index.get(i)[0]);
		data.readFully(bytes);
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
			return in.readObject();
		} catch (ClassNotFoundException ex) {
			throw new IOException(ex);
		}
	}

	public synchronized int size() {
		return index.size();
	}

	@Override
	public synchronized void close() {
		try {
			data.close();
		} catch (IOException ex) {
			lib.util.SystemInfo.log(ex);
		}
		file.delete();
	}
}
