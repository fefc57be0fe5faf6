/*
 * Reads a record stream from a chain of pages through the file's shared pageBuffer. Each page
 * starts with the int id of the next page, and 0 ends the chain. open takes the file lock and
 * keeps it on success until close releases it, so every successful open must be followed by close.
 */
package accounting;

import java.io.EOFException;
import java.io.IOException;

/**
 * Lee los datos de una cadena de páginas.
 */
class PageReader extends RecordReader {
	final DataAccess owner;
	private int nextPage;

	PageReader(DataAccess owner) {
		super();
		this.owner = owner;
	}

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

	/**
	 * Leaves the buffer just past the link and returns the payload left, pageSize minus 4; a link
	 * of 0 throws EOFException.
	 */
	private int loadPage(int pageId) throws IOException {
		if (pageId == 0) throw new EOFException();
		owner.readPageChecked(pageId, owner.file.pageBuffer, false);
		nextPage = owner.file.pageBuffer.getInt(0);
		owner.file.pageBuffer.rewind();
		owner.file.pageBuffer.position(Integer.BYTES);
		return owner.file.pageBuffer.remaining();
	}

	@Override
	public void close() {
		nextPage = 0;
		owner.file.lock.unlock();
	}

	@Override
	protected byte readByte() throws IOException {
		if (!owner.file.pageBuffer.hasRemaining()) loadPage(nextPage);
		return owner.file.pageBuffer.get();
	}

	@Override
	public void readBytes(byte[] buf, int ofs, int len)
			throws IOException {
		while (len > 0) {
			// A copy may span several pages; the next page is loaded only when the current one is
			// used up.
			int avail = Math.min(len, owner.file.pageBuffer.remaining());
			if (avail == 0) {
				avail = Math.min(len, loadPage(nextPage));
			}
			owner.file.pageBuffer.get(buf, ofs, avail);
			len -= avail;
			ofs += avail;
		}
	}

	 // Optimizaciones
	@Override
	public short readShort() throws IOException {
		// Reads straight from the buffer when the whole value lies in the current page, and
		// otherwise delegates to the inherited method.
		return (owner.file.pageBuffer.remaining() >= Short.BYTES)
				? owner.file.pageBuffer.getShort() : super.readShort();
	}

	@Override
	public int readInt() throws IOException {
		return (owner.file.pageBuffer.remaining() >= Integer.BYTES)
				? owner.file.pageBuffer.getInt() : super.readInt();
	}

	@Override
	public long readLong() throws IOException {
		return (owner.file.pageBuffer.remaining() >= Long.BYTES)
				? owner.file.pageBuffer.getLong() : super.readLong();
	}
}
