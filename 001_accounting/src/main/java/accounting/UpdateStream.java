/*
 * Serves a RecordReader's length-prefixed chunks as one InputStream. When a chunk runs out, it
 * waits for the end marker and reads a count: -1 ends the stream, while a positive count starts a
 * new chunk and sends tag 27 to the sink.
 */
package accounting;

import java.io.IOException;
import java.io.InputStream;

class UpdateStream extends InputStream {
	private RecordReader source;
	private RecordWriter sink;
	/**
	 * Bytes left in the current chunk. 0 means a new count must be read, and -1 means the stream
	 * has ended.
	 */
	private int remaining;
	private byte[] singleByte = new byte[1];

	UpdateStream(RecordReader source, RecordWriter sink) {
		this.source = source;
		this.sink = sink;
	}

	@Override
	public int read() throws IOException {
		// The mask keeps byte 0xFF as 255, so it is not read as end of stream.
		return read(singleByte, 0, 1) == -1 ? -1 : (singleByte[0] & 0xff);
	}

	@Override
	public int read(byte[] buf, int offs, int len)
			throws IOException {
		if (refill()) return -1;
		// Caps the read at the chunk, so with 10 left and len 64, only 10 bytes are read.
		if (len > remaining) len = remaining;
		source.readBytes(buf, offs, len);
		remaining -= len;
		return len;
	}

	private boolean refill() throws IOException {
		if (remaining > 0) {
			return false;
		} else if (remaining == -1) {
			return true;
		}
		Updater.awaitEndMarker(source);
		remaining = source.readInt();
		if (remaining == -1) {
			return true;
		}
		assert remaining > 0;
		sink.writeTag(27);
		sink.flush();
		return false;
	}
}
