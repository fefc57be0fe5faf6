/*
 * Raw deflate compressor whose getBytesRead total keeps counting across reset, because reset first
 * adds the running total to carriedBytes.
 */
package accounting;

import java.util.zip.Deflater;

class TrackingDeflater extends Deflater {

	private long carriedBytes;

	TrackingDeflater() {
		super(Deflater.DEFAULT_COMPRESSION, true);
	}

	@Override
	public void reset() {
		carriedBytes = getBytesRead();
		super.reset();
	}

	@Override
	public long getBytesRead() {
		return carriedBytes + super.getBytesRead();
	}

}
