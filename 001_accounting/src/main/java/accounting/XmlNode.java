package accounting;

import java.math.BigDecimal;

import jakarta.xml.soap.SOAPElement;
import jakarta.xml.soap.SOAPException;

import lib.util.XDate;

/**
 * Elemento de un mensaje SOAP (SII, VERI*FACTU): crea los hijos con el prefijo de su espacio de
 * nombres y escribe los valores con el formato de la AEAT (fechas dd-mm-aaaa, importes con punto).
 */
public class XmlNode {

	private final SOAPElement element;

	XmlNode(SOAPElement element) {
		this.element = element;
	}

	public XmlNode addChild(String prefix, String name) throws SOAPException {
		return new XmlNode(element.addChildElement(name, prefix));
	}

	public XmlNode createChild(String prefix, String name) throws SOAPException {
		return addChild(prefix, name);
	}

	/** Añade un hijo con el valor indicado; un valor nulo deja el elemento vacío. */
	public void addValue(String prefix, String name, Object value) throws SOAPException {
		SOAPElement child = element.addChildElement(name, prefix);
		if (value != null)
			child.addTextNode(value instanceof XDate ? ((XDate) value).getDMY()
				: value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString());
	}

	public void setValue(String prefix, String name, Object value) throws SOAPException {
		addValue(prefix, name, value);
	}

	/** El nombre con su prefijo, tal como figura en el documento (p. ej. "siiR:CSV"). */
	public String getName() {
		return element.getTagName();
	}

	public String getText() {
		return element.getTextContent();
	}

	public String getValue() {
		return getText();
	}
}
