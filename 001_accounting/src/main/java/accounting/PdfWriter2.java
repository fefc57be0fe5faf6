package accounting;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

/**
 * Escritura de bajo nivel de un fichero PDF 1.4: cabecera, objetos numerados
 * (con su posición para la tabla de referencias), tabla xref y cola. La clave
 * y el certificado de firma no se usan aquí: el sello de firma visible lo
 * dibuja PdfWriter en cada página.
 */
public final class PdfWriter2 extends OutputStream {
	private final OutputStream out;
	private long position;
	private final ArrayList<Long> offsets = new ArrayList<>();
	private int page;

	public PdfWriter2(File file, PrivateKey key, X509Certificate certificate) {
		try {
			out = new BufferedOutputStream(new FileOutputStream(file));
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
		writeText("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
	}

	/** Escribe el texto en ISO-8859-1 (el PDF sólo tiene caracteres de un byte). */
	public static void writeString(OutputStream out, String text) {
		try {
			out.write(text.getBytes(StandardCharsets.ISO_8859_1));
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	@Override
	public void write(int b) {
		write(new byte[] {(byte) b}, 0, 1);
	}

	@Override
	public void write(byte[] data) {
		write(data, 0, data.length);
	}

	@Override
	public void write(byte[] data, int offset, int length) {
		try {
			out.write(data, offset, length);
			position += length;
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	public void writeText(String text) {
		writeString(this, text);
	}

	public void print(String text) {
		writeText(text);
	}

	private int reserve() {
		offsets.add(null);
		return offsets.size();
	}

	/** Empieza un objeto nuevo y devuelve su número. */
	public int beginObject() {
		return beginObject(reserve());
	}

	int beginObject(int id) {
		offsets.set(id - 1, position);
		writeText(id + " 0 obj\n");
		return id;
	}

	public int startObject() {
		return beginObject();
	}

	public void endObject() {
		writeText("endobj\n");
	}

	/** Reserva el número del objeto de la página que empieza, que se escribe al final. */
	public void beginPage() {
		page = reserve();
	}

	int getPage() {
		return page;
	}

	/** Escribe el catálogo, la tabla de referencias y la cola del fichero. */
	public void writeXref(int pages) {
		int catalog = beginObject();
		writeText("<< /Type /Catalog /Pages " + pages + " 0 R >>\n");
		endObject();
		long xref = position;
		writeText("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
		for (Long offset : offsets)
			writeText(String.format("%010d 00000 n \n", offset));
		writeText("trailer\n<< /Size " + (offsets.size() + 1) + " /Root " + catalog + " 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
	}

	@Override
	public void close() {
		try {
			out.close();
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}
}
