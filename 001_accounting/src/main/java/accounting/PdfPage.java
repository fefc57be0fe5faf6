package accounting;

import java.util.ArrayList;
import java.util.stream.Collectors;

/** Una página del PDF: su número de objeto, sus flujos de contenido y sus enlaces; se escribe al cerrar el fichero. */
public final class PdfPage {
	private final int id;
	private final ArrayList<Integer> contents = new ArrayList<>();
	private final ArrayList<Integer> annotations = new ArrayList<>();

	public PdfPage(PdfWriter2 out) {
		// The page's object number is taken from the writer up front, so it can be referenced
		// before writeTo runs.
		id = out.getPage();
	}

	public int objectRef() {
		return id;
	}

	/** Escribe un flujo de contenido ya comprimido con Deflate. */
	public void addContentStream(PdfWriter2 out, byte[] data) {
		int stream = out.beginObject();
		// Length is the byte count of the already compressed data. Uncompressed data would not
		// match the FlateDecode filter.
		out.writeText("<< /Length " + data.length + " /Filter /FlateDecode >>\nstream\n");
		out.write(data);
		out.writeText("\nendstream\n");
		out.endObject();
		// The streams are listed in /Contents in the order they were added.
		contents.add(stream);
	}

	/** Enlace al contenido (la dirección de un código QR) sobre el área del gráfico g. */
	public void addLink(PdfGraphics g, String url) {
		annotations.add(g.addLinkAnnotation(url));
	}

	public void writeTo(PdfWriter2 out, int parent) {
		out.beginObject(id);
		out.writeText("<< /Type /Page /Parent " + parent + " 0 R /Contents [" + refs(contents) + "]");
		// /Annots is written only when the page has links.
		if (!annotations.isEmpty())
			out.writeText(" /Annots [" + refs(annotations) + "]");
		out.writeText(" >>\n");
		out.endObject();
	}

	private static String refs(ArrayList<Integer> ids) {
		return ids.stream().map(i -> i + " 0 R").collect(Collectors.joining(" "));
	}
}
