/*
 * Stores fixed-size pages in one file whose page 0 is a header, and lends them out through
 * DataAccess objects that share one channel, one page buffer and one lock. openForUse and release
 * count the users: the first opens the channel, and the last writes the header and closes it. Free
 * pages are kept on a chain of list pages, and the head of that chain is cached in freeBuffer.
 * When an update file is given, writes to pages that the header already counted go to a
 * PageJournal, and flushJournal later copies them into the data file.
 */
package accounting;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.OpenOption;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import lib.util.IntBitSet;

public final class PageFile {
	private static final int MAGIC_NUMBER = 3028;
	private static final int VERSION = 1;
	private final File dataFile, updateFile;
	boolean writable;
	private int lockCount;
	private boolean headerDirty;
	private boolean checkpointing;
	final int pageSize;
	private int pageCount;
	private int flushedCount;
	/**
	 * Root pages held by non-exclusive DataAccess objects; opening the same root a second time
	 * fails.
	 */
	final IntBitSet allocatedPages = new IntBitSet();
	final ByteBuffer pageBuffer, headerBuffer;
	final Lock lock = new ReentrantLock();
	private FileChannel channel;
	private PageJournal journal;
	/**
	 * freeHead is the list page cached in freeBuffer, or 0 when the list is empty; freeCount is
	 * how many slots of that page, counting from 1, hold free page ids.
	 */
	private int freeHead, freeCount;
	private final IntBuffer freeView;
	private final ByteBuffer freeBuffer;
	private final int freeSlots;

	public PageFile(File dataFile, int pageSize) throws IOException {
		this(dataFile, pageSize, null);
	}

	public PageFile(
			File dataFile, int pageSize, File updateFile) throws IOException {
		this.dataFile = dataFile;
		this.updateFile = updateFile;
		// A page size of 0 opens an existing file and takes the size from its header; any other
		// value creates a new, empty file.
		if (pageSize == 0) {
			this.pageSize = openHeader();
		} else {
			this.pageSize = pageSize;
		}
		pageBuffer = ByteBuffer.allocate(this.pageSize);
		// A 4-byte view sharing pageBuffer's storage, so reading a page into it fetches only the
		// leading next-page link that DataAccess.free follows.
		headerBuffer = pageBuffer.duplicate();
		headerBuffer.limit(4);

		if (pageSize == 0) {
			validateSize();
		} else {
			createFile();
		}

		freeBuffer = ByteBuffer.allocate(this.pageSize);
		freeView = freeBuffer.asIntBuffer();
		// Slot 0 of a list page links to the next list page, so 4096-byte pages hold 1024 - 1 =
		// 1023 free ids.
		freeSlots = freeView.limit() - 1;

		if (freeHead > 0) {
			readPage(freeHead, freeBuffer);
		} else {
			assert freeCount == 0;
		}

		// The constructor leaves no channel open; openForUse reopens it for the first DataAccess.
		closeChannel();
	}

	private void createFile() throws IOException {
		if (dataFile.exists()) {
			// A nonzero page size discards whatever file already exists at the path.
			if (!FileUtils.deleteRecursively(dataFile)) throw ioError("No se ha podido crear");
		}

		assert channel == null;

		writable = true;
		channel = FileChannel.open(dataFile.toPath(),
				StandardOpenOption.CREATE_NEW,
				StandardOpenOption.WRITE,
				StandardOpenOption.READ);

		assert pageSize > 0;
		pageCount = flushedCount = 1; // first page is the header itself
		headerDirty = true;
		writeHeader();
	}

	private int openHeader() throws IOException {
		assert channel == null;

		writable = dataFile.canWrite();
		channel = FileChannel.open(dataFile.toPath(),
				openOptions());
		return readHeader();
	}

	private OpenOption[] openOptions() {
		if (writable) {
			return new OpenOption[] { StandardOpenOption.READ, StandardOpenOption.WRITE };
		} else {
			return new OpenOption[] { StandardOpenOption.READ };
		}
	}

	private int readHeader() throws IOException {
		// The header is two shorts (magic, version) and four ints (page size, page count, free
		// head, free count), so 2 + 2 + 16 = 20 bytes.
		final int HEADER_SIZE = 20;

		final ByteBuffer headerBuffer =
				ByteBuffer.allocate(HEADER_SIZE);
		channel.read(headerBuffer, 0);
		if (headerBuffer.hasRemaining()) throw ioError("No se ha leído la cabecera");

		headerBuffer.rewind();
		short magic = headerBuffer.getShort();
		short version = headerBuffer.getShort();
		if (magic != MAGIC_NUMBER) throw ioError("Número mágico erróneo");
		if (version != VERSION) throw ioError("Versión errónea");
		int pageSize = headerBuffer.getInt();

		// Pages at or above flushedCount were not counted by the saved header, and writes to them
		// bypass the journal.
		flushedCount = pageCount = headerBuffer.getInt();
		freeHead = headerBuffer.getInt();
		freeCount = headerBuffer.getInt();
		return pageSize;
	}

	private void validateSize() throws IOException {
		long size = channel.size();
		long dataSize = pageOffset(pageCount);
		if (updateFile == null) {
			if (size != dataSize) {
				throw ioError("El tamaño del fichero es incorrecto ("
						+ size + " != " + dataSize + ")");
			}
		} else {
			if (updateFile.exists()) {
				// A leftover update file is replayed into the data file before its size is
				// checked.
				openJournal();
				flushJournal();
				if (channel.size() != pageOffset(pageCount)) {
					throw ioError("El tamaño del fichero es incorrecto ("
							+ channel.size() + " != " + pageOffset(pageCount)
							+ ")");
				}
			} else if (size > dataSize) {
				// With no journal, bytes past the recorded page count belong to pages the saved
				// header never counted, so they are cut off.
				channel.truncate(dataSize);
			} else if (size < dataSize) {
				throw ioError("El fichero está truncado ("
						+ size + " < " + dataSize + ")");
			}
		}
	}

	public boolean applyUpdate() throws IOException {
		lock.lock();
		try {
			// checkpointing is set under the lock, so a concurrent second call returns false
			// instead of replaying the same journal.
			if (checkpointing || updateFile == null || !updateFile.exists()) return false;
			checkpointing = true;
		} finally {
			lock.unlock();
		}

		try {
			// openForUse and release(0, false) count the replay as one more user; page id 0 skips
			// the allocatedPages check.
			openForUse();
			flushJournal();
			release(0, false);
		} finally {
			lock.lock();
			try {
				checkpointing = false;
			} finally {
				lock.unlock();
			}
		}
		return true;
	}

	private void flushJournal() throws IOException {
		int total, cur;
		lock.lock();
		try {
			if (journal == null) return;
			total = journal.count();
			cur = journal.firstPage();
		} finally {
			lock.unlock();
		}
		int npage = 1;
		String msg = "Check Point... ";
		long lastMessage = System.currentTimeMillis();
		// The journal is walked from firstPage through nextPage until a negative id. The lock is
		// taken once per page, so other threads can run between copies, and progress is printed at
		// most once a second.
		for (; cur >= 0; ++npage) {
			if (System.currentTimeMillis() - lastMessage > 1000) {
				lastMessage = System.currentTimeMillis();
				System.out.println(msg + npage + " / " + total);
			}
			lock.lock();
			try {
				if (!journal.copyPage(cur, pageBuffer)) {
					throw ioError("Error");
				}
				pageBuffer.rewind();
				channel.write(pageBuffer, pageOffset(cur));
				if (pageBuffer.hasRemaining()) {
					throw ioError("Error");
				}

				cur = journal.nextPage(cur);
			} finally {
				lock.unlock();
			}
		}
		lock.lock();
		try {
			// The data file is forced to disk before the header is reread (page 0 may have come
			// from the journal) and before the journal is cleared.
			channel.force(true);
			readHeader();
			journal.clear();
			journal = null;
		} finally {
			lock.unlock();
		}
	}

	private void writeHeader() throws IOException {
		if (!headerDirty) return;

		// The cached free-list page is written before the header that points to it.
		if (freeHead > 0) writePage(freeHead, freeBuffer);

		long currentSize = channel.size();
		long requiredSize = pageOffset(pageCount);
		// If pages were allocated but never written, writing one page at the last page's offset
		// grows the file to pageCount pages.
		if (currentSize < requiredSize) {
			// make sure that the file is really that long
			pageBuffer.rewind();
			channel.write(pageBuffer, pageOffset(pageCount - 1));
			assert channel.size() == requiredSize;
		}

		pageBuffer.rewind();
		pageBuffer.putShort((short)MAGIC_NUMBER);
		pageBuffer.putShort((short)VERSION);
		pageBuffer.putInt(pageSize);
		pageBuffer.putInt(pageCount);
		pageBuffer.putInt(freeHead);
		pageBuffer.putInt(freeCount);
		for (int i = pageBuffer.remaining(); i > 0; --i) {
			pageBuffer.put((byte)0);
		}
		// Page 0 is below flushedCount, so while a journal is open the header goes to the journal.
		writePage(0, pageBuffer);

		headerDirty = false;
	}

	public void flush() throws IOException {
		lock.lock();
		try {
			if (channel != null) {
				writeHeader();
				channel.force(true);
				// The journal is committed only after the data file has been forced.
				if (journal != null) journal.commit();
			}
		} finally {
			lock.unlock();
		}
	}

	public void truncatePages(int numberOfPages) throws IOException {
		lock.lock();
		try {
			// Drops every page from numberOfPages on and empties the free list, so pages freed
			// below that point are no longer tracked.
			channel.truncate(pageOffset(numberOfPages));
			pageCount = flushedCount = numberOfPages;
			freeCount = freeHead = 0;
			headerDirty = true;
		} finally {
			lock.unlock();
		}
	}

	private void ensureWritable() throws IOException {
		// headerDirty also marks that writing has begun: the first write after a header flush
		// checks writability and, when an update file is set, opens a fresh journal.
		if (!headerDirty) {
			if (!writable) throw ioError("Read Only Database");

			headerDirty = true;
			if (journal == null && updateFile != null) {
				assert !updateFile.exists();
				openJournal();
			}
		}
	}

	public long getLastModified() {
		return dataFile.lastModified();
	}

	private long pageOffset(int pageId) {
		// Widening before the multiply keeps large offsets exact: page 600000 of 4096 bytes sits
		// at 2457600000, beyond int range.
		return (long)pageId * pageSize;
	}

	void release(int pageId0, boolean raw) throws IOException {
		lock.lock();
		try {
			assert lockCount > 0;
			--lockCount;
			// Exclusive accesses never registered their root, so only shared ones are removed.
			if (pageId0 != 0 && !raw && !allocatedPages.remove(pageId0)) {
				throw new AssertionError();
			}
			if (lockCount == 0) {
				writeHeader();
				closeChannel();
			}
		} finally {
			lock.unlock();
		}
	}

	private void closeChannel() throws IOException {
		channel.close();
		channel = null;
		if (journal != null) {
			journal.close();
			journal = null;
		}
	}


	private void openJournal() throws IOException {
		assert journal == null;
		journal = new PageJournal(updateFile, pageSize);
	}

	final int allocatePage() throws IOException {
		ensureWritable();
		int pageId;
		// Free pages are reused before the file grows; a new page takes the next id past the end.
		if (hasNoFree()) {
			pageId = pageCount++;
		} else {
			pageId = popFree();
		}

		return pageId;
	}

	private boolean hasNoFree() {
		return freeCount == 0 && freeHead == 0;
	}

	final void writePage(int pageId, ByteBuffer buffer)
			throws IOException {
		int r;
		// Pages the saved header counted keep their file copy and are journaled; newer pages are
		// written in place.
		if (pageId < flushedCount && journal != null) {
			r = journal.writePage(pageId, buffer);
		} else {
			buffer.rewind();
			r = channel.write(buffer, pageOffset(pageId));
		}
		if (r != pageSize) throw ioError("Error");
	}

	private void readPage(int pageId, ByteBuffer buffer) throws IOException {
		readPageOrJournal(false, pageId, buffer, false);
	}

	final void readPageOrJournal(
			boolean raw, int pageId, ByteBuffer buffer, boolean write)
					throws IOException {
		if (write) ensureWritable();
		assert pageId > 0;

		// Raw access, new pages and pages the journal lacks are read from the data file; otherwise
		// the journal's copy is used.
		if (raw || pageId >= flushedCount || journal == null
				|| !journal.copyPage(pageId, buffer)) {
			buffer.rewind();
			channel.read(buffer, pageOffset(pageId));
			if (buffer.hasRemaining()) throw ioError("Error");
		}
	}

	private int popFree() throws IOException {
		// Ids come off the top slot: with freeCount 3, slot 3 is returned and freeCount becomes 2.
		if (freeCount > 0) return freeView.get(freeCount--);

		assert freeHead > 0;
		// With no ids left, the list page itself is handed out and the page linked from slot 0 is
		// loaded; it was full when written, so freeCount becomes freeSlots.
		int head = freeHead;
		freeHead = freeView.get(0);
		if (freeHead != 0) {
			freeCount = freeSlots;
			readPage(freeHead, freeBuffer);
		} else {
			freeCount = 0;
		}

		return head;
	}

	final void freePage(int id) throws IOException {
		assert id > 0;

		// When the cached list page is full, it is written out and the freed page becomes the new
		// head, linking back to it from slot 0.
		if (freeCount == freeSlots) {
			assert freeHead > 0;
			writePage(freeHead, freeBuffer);
			freeView.put(0, freeHead);
			assert freeHead != id;
			freeHead = id;
			freeCount = 0;
		} else if (freeHead == 0) {
			assert freeCount == 0;
			freeHead = id;
			freeView.put(0, 0);
		} else {
			freeView.put(++freeCount, id);
		}
	}

	private void openForUse() throws IOException {
		lock.lock();
		try {
			lockCount++;
			// The first user opens the channel, and also the journal if an update file was left
			// behind.
			if (lockCount == 1 && channel == null) {
				channel = FileChannel.open(dataFile.toPath(),
						openOptions());
				if (updateFile != null && updateFile.exists()) {
					openJournal();
				}
			}
		} finally {
			lock.unlock();
		}
	}

	private IOException ioError(String msg) {
		return new IOException(msg + ": " + dataFile);
	}

	public DataAccess openData(int pageId, boolean exclusiveDirect)
			throws IOException {
		openForUse();
		return new DataAccess(this, pageId, exclusiveDirect);
	}
}
