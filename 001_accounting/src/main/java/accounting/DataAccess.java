package accounting;

import java.io.IOException;
import java.nio.ByteBuffer;
import lib.util.IntBitSet;

/**
 * Accede a los datos de una cadena de páginas.
 *
 * - Como mucho una instancia de esta clase apunta a cada posible cadena,
 *   salvo en modo directo.
 *
 * Una base de datos puede existir como varios objetos DataAccess a la vez.
 */
public final class DataAccess implements AutoCloseable {
	final PageFile file;
	private final PageWriter writer;
	private final PageReader reader;
	private final IntBitSet pageSet;
	boolean closed;
	private final boolean rawMode;
	private final int rootPage;
	int allocatedCount;

	DataAccess(PageFile file, int rootPage, boolean exclusive) throws IOException {
		this.file = file;
		writer = new PageWriter(this);
		reader = new PageReader(this);
		pageSet = new IntBitSet();
		assert rootPage != 0 || !exclusive;
		rawMode = exclusive;

		// A root of 0 allocates a new chain. The assert above requires direct mode to name an
		// existing root.
		this.rootPage = (rootPage != 0) ? rootPage : allocate();

		file.lock.lock();
		try {
			// Registers the root page so that only one non-direct DataAccess works on a chain at a
			// time; a second registration throws. In direct (exclusive) mode this check is skipped
			// and close() does not unregister.
			boolean added = exclusive || file.allocatedPages.add(this.rootPage);
			if (!added) {
				throw new AssertionError("Sólo se puede acceder a"
						+ " una estructura de datos con un objeto de" +
						" PageFile.Data");
			}
		} finally {
			file.lock.unlock();
		}
	}

	/**
	 * Devuelve el número de página raíz de la estructura de datos, que sirve
	 * para abrirla en el futuro.
	 */
	public int getRootPage() {
		return rootPage;
	}

	public int getDataSize() {
		// The first Integer.BYTES of every page hold the link to the next page in the chain.
		return file.pageSize - Integer.BYTES;
	}

	final void readPageChecked(int pageId, ByteBuffer buffer, boolean write)
			throws IOException {
		assert pageId > 0;
		// A page allocated by this object and never read yet gets a zero link (end of chain)
		// instead of file contents. The remove() means only its first read is treated as fresh.
		// Direct mode always reads the file.
		if (rawMode || !pageSet.remove(pageId)) {
			file.readPageOrJournal(rawMode, pageId, buffer, write);
		} else {
			buffer.putInt(0, 0);
		}
	}

	final void readPageRaw(int pageId, ByteBuffer buffer)
			throws IOException {
		assert pageId > 0;
		file.readPageOrJournal(true, pageId, buffer, false);
	}

	/**
	 * Reserva una página de datos, que pasa a ser parte de esta estructura.
	 */
	public int allocate() throws IOException {
		file.lock.lock();
		try {
			assert !closed;
			assert !rawMode;
			int pageId = file.allocatePage();
			pageSet.add(pageId);
			++allocatedCount;
			return pageId;
		} finally {
			file.lock.unlock();
		}
	}

	/**
	 * Libera una página (y todas las siguientes en su cadena).
	 */
	public void free(int pageId) throws IOException {
		file.lock.lock();
		try {
			assert !closed;
			assert !rawMode;
			// The next-page link sits in the first int of each page, so it is read before the page
			// is freed. The read is made with write=true so the file is made writable before
			// freePage runs.
			while (pageId != 0) {
				readPageChecked(pageId, file.headerBuffer, true);
				int next = file.headerBuffer.getInt(0);
				file.freePage(pageId);
				--allocatedCount;
				pageId = next;
			}
		} finally {
			file.lock.unlock();
		}
	}

	/**
	 * Abre un escritor sobre las páginas que han sido previamente reservadas.
	 */
	public RecordWriter openWriter(int pageId) throws IOException {
		assert !rawMode;
		writer.open(pageId);
		return writer;
	}

	/**
	 * Abre un lector sobre páginas que estén en la cadena.
	 */
	public RecordReader openReader(int pageId) throws IOException {
		reader.open(pageId);
		return reader;
	}

	public int getAllocatedCount() {
		return allocatedCount;
	}

	public void setAllocatedCount(int allocatedCount) {
		this.allocatedCount = allocatedCount;
	}

	public boolean isWritable() {
		return file.writable;
	}

	public void invalidate() {
		allocatedCount = 2;
		// Later reads of pages allocated before this point go to the file instead of yielding a
		// zero link.
		pageSet.clear();
	}

	@Override
	public void close() throws IOException {
		if (!closed) {
			closed = true;
			file.release(rootPage, rawMode);
		}
	}
}
