package accounting;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import lib.util.SystemInfo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Documento XML de TicketBAI (enviado, firmado o respuesta) leído de sus bytes, que pueden venir
 * comprimidos con gzip. Los valores se buscan por la ruta de nombres locales desde la raíz.
 */
public class XmlResponse {

	private final Document document;

	public XmlResponse(DocumentBuilder builder, byte[] content) throws IOException, SAXException {
		InputStream in = new ByteArrayInputStream(content);
		if (content.length > 1 && (content[0] & 0xFF) == 0x1f && (content[1] & 0xFF) == 0x8b)
			in = new GZIPInputStream(in);
		document = builder.parse(in);
	}

	public static DocumentBuilder newDocumentBuilder() {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			return factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw SystemInfo.unchecked(e);
		}
	}

	/** El texto del primer elemento de la ruta (p. ej. {"TicketBaiResponse","Salida","Estado"}), o null. */
	public String getText(String[] path) {
		Element root = document.getDocumentElement();
		Element node = path[0].equals(root.getLocalName()) ? child(root, java.util.Arrays.copyOfRange(path, 1, path.length)) : null;
		return node == null ? null : node.getTextContent();
	}

	/** Los hijos con ese nombre local (todos si es null). */
	static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<>();
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && (name == null || name.equals(n.getLocalName())))
				list.add((Element)n);
		return list;
	}

	/** El primer elemento de la ruta de nombres locales bajo parent, o null. */
	static Element child(Element parent, String... path) {
		for (String name : path) {
			List<Element> list = children(parent, name);
			parent = list.isEmpty() ? null : list.get(0);
		}
		return parent;
	}

	public String valueAt(String[] path) {
		return getText(path);
	}

	/** El documento sangrado para mostrarlo. */
	@Override
	public String toString() {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			StringWriter out = new StringWriter();
			t.transform(new DOMSource(document), new StreamResult(out));
			return out.toString();
		} catch (TransformerException e) {
			throw SystemInfo.unchecked(e);
		}
	}
}
