package accounting;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jakarta.xml.soap.MessageFactory;
import jakarta.xml.soap.SOAPElement;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPMessage;

import lib.util.SystemInfo;

import org.w3c.dom.NodeList;

/**
 * Mensaje SOAP 1.1 de la AEAT: el que se envía (se construye con {@link #createElement}) o la respuesta
 * recibida, que se recorre elemento a elemento en el orden del documento.
 */
public class AeatMessage implements Iterable<XmlNode> {

	private final SOAPMessage message;

	public AeatMessage() throws SOAPException {
		// The default MessageFactory builds SOAP 1.1 messages.
		this(MessageFactory.newInstance().createMessage());
	}

	AeatMessage(SOAPMessage message) {
		this.message = message;
	}

	SOAPMessage getMessage() {
		return message;
	}

	public void addNamespace(String prefix, String uri) throws SOAPException {
		// The namespace is declared on the envelope so the prefixes given to createElement
		// resolve.
		message.getSOAPPart().getEnvelope().addNamespaceDeclaration(prefix, uri);
	}

	/** Añade un elemento al cuerpo del mensaje. */
	public XmlNode createElement(String prefix, String name) throws SOAPException {
		return new XmlNode(message.getSOAPBody().addChildElement(name, prefix));
	}

	public XmlNode getChild(String prefix, String name) throws SOAPException {
		// This adds a new element on every call, exactly like createElement. It never returns an
		// existing one.
		return createElement(prefix, name);
	}

	/** Los elementos del cuerpo (y de un posible fallo SOAP) en el orden del documento. */
	@Override
	public Iterator<XmlNode> iterator() {
		try {
			// "*" matches every descendant element, nested ones included, in document order. The
			// list is built at once, so the iterator is a snapshot of the message.
			NodeList nodes = message.getSOAPBody().getElementsByTagName("*");
			List<XmlNode> list = new ArrayList<>(nodes.getLength());
			for (int i = 0; i < nodes.getLength(); i++)
				list.add(new XmlNode((SOAPElement) nodes.item(i)));
			return list.iterator();
		} catch (SOAPException e) {
			// iterator() cannot declare SOAPException, so the exception goes out unchecked.
			throw SystemInfo.unchecked(e);
		}
	}

	/** El XML del mensaje completo. */
	@Override
	public String toString() {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			message.writeTo(out);
			// The bytes written are decoded as UTF-8.
			return out.toString(StandardCharsets.UTF_8);
		} catch (SOAPException | IOException e) {
			throw SystemInfo.unchecked(e);
		}
	}
}
