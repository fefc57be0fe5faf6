package accounting;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.TreeMap;

/**
 * Diario (fichero de actualización) de un PageFile: las páginas que ya estaban en el fichero de
 * datos se escriben aquí y en el punto de control se copian a él. El fichero empieza por el número
 * de huecos confirmados con commit; cada hueco guarda el número de página y la página. Al abrir un
 * diario sólo cuentan los huecos confirmados: lo escrito después se descarta.
 */
final class PageJournal {
	private static final int HEADER_SIZE = Integer.BYTES;
	private final File file;
	private final int pageSize;
	private final FileChannel channel;
	private final TreeMap<Integer, Integer> slots = new TreeMap<>(); // página -> hueco
	private final ByteBuffer intBuffer = ByteBuffer.allocate(Integer.BYTES);
	private int slotCount, committed;

	PageJournal(File file, int pageSize) throws IOException {
		this.file = file;
		this.pageSize = pageSize;
		channel = FileChannel.open(file.toPath(), StandardOpenOption.CREATE,
				StandardOpenOption.READ, StandardOpenOption.WRITE);
		if (channel.read(intBuffer, 0) == HEADER_SIZE) {
			for (committed = intBuffer.getInt(0); slotCount < committed; slotCount++) {
				intBuffer.clear();
				channel.read(intBuffer, slotOffset(slotCount));
				slots.put(intBuffer.getInt(0), slotCount);
			}
		}
	}

	private long slotOffset(int slot) {
		return HEADER_SIZE + (long)slot * (Integer.BYTES + pageSize);
	}

	int count() {
		return slots.size();
	}

	/** @return la primera página del diario, o -1 si está vacío */
	int firstPage() {
		return slots.isEmpty() ? -1 : slots.firstKey();
	}

	/** @return la página del diario que sigue a pageId, o -1 si no hay más */
	int nextPage(int pageId) {
		Integer next = slots.higherKey(pageId);
		return next == null ? -1 : next;
	}

	/** Copia en buffer la última versión de pageId, si está en el diario. */
	boolean copyPage(int pageId, ByteBuffer buffer) throws IOException {
		Integer slot = slots.get(pageId);
		if (slot == null) return false;
		buffer.rewind();
		channel.read(buffer, slotOffset(slot) + Integer.BYTES);
		if (buffer.hasRemaining()) throw new IOException("Diario truncado: " + file);
		return true;
	}

	/** Escribe una página; un hueco ya confirmado no se pisa, se usa uno nuevo. */
	int writePage(int pageId, ByteBuffer buffer) throws IOException {
		Integer slot = slots.get(pageId);
		if (slot == null || slot < committed) {
			slot = slotCount++;
			slots.put(pageId, slot);
		}
		writeInt(pageId, slotOffset(slot));
		buffer.rewind();
		return channel.write(buffer, slotOffset(slot) + Integer.BYTES);
	}

	/** Confirma en disco todo lo escrito. */
	void commit() throws IOException {
		channel.force(false);
		writeInt(slotCount, 0);
		channel.force(false);
		committed = slotCount;
	}

	private void writeInt(int value, long offset) throws IOException {
		intBuffer.clear();
		intBuffer.putInt(0, value);
		channel.write(intBuffer, offset);
	}

	/** Cierra el diario dejando confirmado lo escrito. */
	void close() throws IOException {
		commit();
		channel.close();
	}

	/** Descarta el diario (ya copiado al fichero de datos). */
	void clear() throws IOException {
		channel.close();
		Files.delete(file.toPath());
	}
}
