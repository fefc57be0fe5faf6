package accounting;

import java.awt.Rectangle;
import java.util.LinkedList;

/**
 * Páginas de documentos de texto (cartas de cobros, recibos): cada documento empieza en una página nueva y sus
 * textos se parten en las líneas que caben en el ancho de la página.
 */
public class DocumentPages extends PageSource {

	private final PageCanvas layout;
	private final LinkedList<LinkedList<String>> documents = new LinkedList<>();
	private LinkedList<String> lines = new LinkedList<>();

	public DocumentPages(Rectangle bounds) {
		super(bounds);
		layout = new PageCanvas(getSize(), FontStyle.BODY);
		layout.addField("TEXTO");
		layout.newRow();
	}

	/** Empieza un documento nuevo. */
	public void addDocument() {
		documents.add(new LinkedList<>());
	}

	/** Añade al documento las líneas del texto (las de sus saltos de línea, partidas al ancho). */
	@SuppressWarnings("unchecked")
	public void addText(String text) {
		// addDocument must have been called first. On an empty list getLast throws
		// NoSuchElementException.
		documents.getLast().addAll(layout.wrapText("TEXTO", text == null ? "" : text));
	}

	@Override
	public PageBox createPage(int index) {
		// A page takes lines from only one document, so each document starts on a fresh page.
		if (lines.isEmpty()) {
			// Null ends the page source.
			if (documents.isEmpty())
				return null;
			lines = documents.removeFirst();
		}
		PageBox box = newPage();
		PageCanvas canvas = new PageCanvas(layout);
		box.add(canvas);
		// Lines that do not fit stay in the list and go to the next page.
		while (!lines.isEmpty() && canvas.remainingSpace() > 0) {
			canvas.addField("TEXTO", lines.removeFirst());
			canvas.endRow();
		}
		return box;
	}
}
