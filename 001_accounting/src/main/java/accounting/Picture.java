package accounting;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

/** Imagen (logotipo, membrete) a partir de los bytes de un fichero PNG, GIF o JPEG. */
public final class Picture {
	private final byte[] data;
	private final BufferedImage image;
	private final Image pdfImage;

	public Picture(byte[] data) {
		this.data = data;
		try {
			image = ImageIO.read(new ByteArrayInputStream(data));
			if (image == null)
				throw new IOException("Formato de imagen no reconocido.");
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
		boolean jpeg = data.length > 2 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8;
		pdfImage = jpeg && image.getColorModel().getNumComponents() == 3 ? new JpegImage(image, data) : image;
	}

	public byte[] getData() {
		return data;
	}

	public int getWidth() {
		return image.getWidth();
	}

	public int getHeight() {
		return image.getHeight();
	}

	/** En el PDF, los JPEG van con sus bytes originales. */
	public void draw(Priority priority, Graphics2D g, int x, int y) {
		g.drawImage(g instanceof PdfGraphics ? pdfImage : image, x, y, null);
	}
}
