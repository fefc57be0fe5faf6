package accounting;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Texto XML escrito elemento a elemento (Facturae, TicketBAI). Los valores se escapan; los importes se
 * escriben con punto decimal.
 */
public class XmlBuilder {

	/**
	 * The only state. reset empties it so that one builder can write several documents in turn.
	 */
	private final StringBuilder text = new StringBuilder();

	public void reset() {
		text.setLength(0);
	}

	public void appendRaw(String raw) {
		text.append(raw);
	}

	/** Abre una etiqueta; puede llevar atributos ("TicketBai xmlns='urn:ticketbai:emision'"). */
	public void openTag(String tag) {
		// The tag is appended unescaped, so attributes pass through exactly as written; the
		// matching closeTag needs only the bare name.
		text.append('<').append(tag).append('>');
	}

	public void closeTag(String name) {
		text.append("</").append(name).append('>');
	}

	public void startElement(String tag) {
		openTag(tag);
	}

	public void endElement(String name) {
		closeTag(name);
	}

	public void addElement(String name, Object value) {
		openTag(name);
		// A null value gives an empty element. toPlainString avoids exponent notation, so a
		// BigDecimal of 1E+3 is written as 1000.
		String s = value == null ? "" : value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
		// Only &, < and > are replaced, which is enough for element text; for example A<B becomes
		// A&lt;B.
		for (char c : s.toCharArray())
			text.append(c == '&' ? "&amp;" : c == '<' ? "&lt;" : c == '>' ? "&gt;" : String.valueOf(c));
		closeTag(name);
	}

	public void element(String name, Object value) {
		addElement(name, value);
	}

	Document toDocument(DocumentBuilder builder) throws IOException, SAXException {
		// The text is encoded as UTF-8 before parsing, so any non-ASCII characters reach the
		// parser in that encoding.
		return builder.parse(new ByteArrayInputStream(text.toString().getBytes(StandardCharsets.UTF_8)));
	}

	/** El documento en UTF-8, comprobado al leerlo con el DocumentBuilder. */
	public byte[] toBytes(DocumentBuilder builder) throws IOException, TransformerException, SAXException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An identity transform writes the parsed DOM back out, so the returned bytes come from a
		// document that has passed the parser.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(toDocument(builder)), new StreamResult(out));
		return out.toByteArray();
	}

	@Override
	public String toString() {
		return text.toString();
	}
}
