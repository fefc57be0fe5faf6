package accounting;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Escribe los datos de una cadena de páginas. Cada página empieza por el número de la
 * siguiente (0 en la última); si la cadena se acaba se reserva otra página, y al cerrar se
 * liberan las páginas que sobran de la cadena anterior.
 */
final class PageWriter extends RecordWriter {
	private final DataAccess owner;
	private final ByteBuffer buffer;
	private int pageId;

	PageWriter(DataAccess owner) {
		this.owner = owner;
		buffer = ByteBuffer.allocate(owner.file.pageSize);
	}

	/** Empieza a escribir en pageId; el cerrojo del fichero queda tomado hasta close. */
	final void open(int pageId) throws IOException {
		boolean locked = true;
		owner.file.lock.lock();
		try {
			assert !owner.closed;
			loadPage(pageId);
			locked = false;
		} finally {
			if (locked) owner.file.lock.unlock();
		}
	}

	private void loadPage(int pageId) throws IOException {
		this.pageId = pageId;
		owner.readPageChecked(pageId, buffer, true);
		buffer.clear().position(Integer.BYTES);
	}

	private void nextPage() throws IOException {
		int next = buffer.getInt(0);
		if (next == 0) {
			next = owner.allocate();
			buffer.putInt(0, next);
		}
		owner.file.writePage(pageId, buffer);
		loadPage(next);
	}

	@Override
	protected void writeByte(int b) throws IOException {
		if (!buffer.hasRemaining()) nextPage();
		buffer.put((byte)b);
	}

	@Override
	public void writeBytes(byte[] buf, int ofs, int len) throws IOException {
		while (len > 0) {
			if (!buffer.hasRemaining()) nextPage();
			int n = Math.min(len, buffer.remaining());
			buffer.put(buf, ofs, n);
			ofs += n;
			len -= n;
		}
	}

	/** Guarda la página en curso sin cerrar la escritura. */
	@Override
	public void flush() throws IOException {
		int position = buffer.position();
		owner.file.writePage(pageId, buffer);
		buffer.limit(buffer.capacity()).position(position);
	}

	/** Termina la cadena en la página en curso y suelta el cerrojo. */
	@Override
	public void close() throws IOException {
		try {
			int rest = buffer.getInt(0);
			buffer.putInt(0, 0);
			flush();
			if (rest != 0) owner.free(rest);
		} finally {
			owner.file.lock.unlock();
		}
	}
}
