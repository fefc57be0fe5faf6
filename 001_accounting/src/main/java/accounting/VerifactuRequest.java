package accounting;

import jakarta.xml.soap.SOAPException;

import java.util.Map;
import java.util.Set;

import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;

/**
 * Registro de envío.
 */
public class VerifactuRequest extends AeatMessage {

    /** Nodo raíz del documento. */
    private final XmlNode root;

    /** Constructor.
     * @param companyName Nombre o razón social de la empresa.
     * @param taxId NIF de la empresa.
     * @param date Fecha de fin VeriFactu, o null.
     * @param incidence Si se ha de indicar incidencia.
     * @throws SOAPException Ocurre un error inesperado.
     */
    public VerifactuRequest (String companyName, String taxId, XDate date, boolean incidence)
        throws SOAPException {
        super();
        this.addNamespace("sum", "https://www2.agenciatributaria.gob.es/static_files/common/internet/dep/aplicaciones/es/aeat/tike/cont/ws/SuministroLR.xsd");
        this.addNamespace("sum1", "https://www2.agenciatributaria.gob.es/static_files/common/internet/dep/aplicaciones/es/aeat/tike/cont/ws/SuministroInformacion.xsd");
        // This must call super.getChild: the override below adds under root, which is still null
        // at this point.
        this.root = super.getChild("sum", "RegFactuSistemaFacturacion");
        buildHeader(companyName, taxId, date, incidence);
    }

    /**
     * Every child requested through getChild is nested under RegFactuSistemaFacturacion rather
     * than the message body.
     */
    @Override
    public XmlNode getChild(String uri, String name) throws SOAPException {
        return this.root.addChild(uri, name);
    }

    private void buildHeader (String companyName, String taxId, XDate date, boolean incidence) throws SOAPException {
        String prefix = "sum1";
        XmlNode header = this.root.addChild("sum", "Cabecera");
        XmlNode issuer = header.addChild(prefix, "ObligadoEmision");
        issuer.addValue(prefix, "NombreRazon", companyName);
        issuer.addValue(prefix, "NIF", taxId);
        // RemisionVoluntaria is emitted only when it has content, so the node is never empty.
        if (date != null || incidence) {
            XmlNode node = header.addChild(prefix, "RemisionVoluntaria");
            if (date != null)
                node.addValue(prefix, "FechaFinVeriFactu", date);
            if (incidence)
                node.addValue(prefix, "Incidencia", "S");
        }
    }

    /** Añade un registro al conjunto transmisible.
     * @param inv El objeto que representa el registro.
     * @throws SOAPException Se ha producido un error inesperado.
     */
    public void addInvoice (Json inv) throws SOAPException {
        // Each call appends a new RegistroFactura sibling, in call order.
        addJsonNode(this.root.addChild("sum", "RegistroFactura"), inv.getRoot());
    }

    /** Construye el árbol para la representación XML de un objeto JSON.
     * @param parent La raíz del árbol a rellenar.
     * @param json La raíz de lo que se ha de convertir.
     * @throws SOAPException Se ha producido un error inesperado.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void addJsonNode (XmlNode parent, Object json) throws SOAPException {
        String prefix = "sum1";
        if (json instanceof XMap) {
            XMap map = (XMap)json;
            for (Map.Entry entry : (Set<Map.Entry>)map.entrySet()) {
                final String key = (String)entry.getKey();
                final Object value = entry.getValue();
                // Scalars become leaf values and maps become child nodes. An array's elements are
                // all added under one node named after the key. Those elements must be maps; a
                // scalar element throws AssertionError.
                if (!(value instanceof XMap) && !(value instanceof XArray))
                    parent.addValue(prefix, key, value);
                else
                    addJsonNode(parent.addChild(prefix, key), value);
            }
        } else if (json instanceof XArray) {
            for (Object elem : (XArray)json)
                addJsonNode(parent, elem);
        } else
            throw new AssertionError("Json rechazado.");
    }

}
