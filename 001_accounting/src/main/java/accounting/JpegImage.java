/*
 * Wraps a decoded BufferedImage together with the JPEG bytes it came from. Size, pixels, graphics
 * and properties all come from the decoded image, while getData returns the stored byte array, so
 * the two must describe the same picture.
 */
package accounting;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;

/** Imagen JPEG en color que guarda sus bytes originales: el PDF la incrusta tal cual (DCTDecode). */
public final class JpegImage extends Image {
	private final BufferedImage decoded;
	private final byte[] data;

	JpegImage(BufferedImage decoded, byte[] data) {
		this.decoded = decoded;
		this.data = data;
	}

	/**
	 * The stored array itself is returned, not a copy.
	 */
	public byte[] getData() {
		return data;
	}

	/**
	 * This getter and getHeight need no observer and give the same size as the overrides below.
	 */
	public int getWidth() {
		return decoded.getWidth();
	}

	public int getHeight() {
		return decoded.getHeight();
	}

	@Override
	public int getWidth(ImageObserver observer) {
		return decoded.getWidth();
	}

	@Override
	public int getHeight(ImageObserver observer) {
		return decoded.getHeight();
	}

	@Override
	public ImageProducer getSource() {
		return decoded.getSource();
	}

	@Override
	public Graphics getGraphics() {
		return decoded.getGraphics();
	}

	@Override
	public Object getProperty(String name, ImageObserver observer) {
		return decoded.getProperty(name, observer);
	}
}
