/*
 * Builds an SII ledger submission as a SOAP message. The constructor registers the two namespaces,
 * creates a root element named "SuministroLR" plus the given type, and fills its Cabecera with the
 * version, the holder's name and NIF, and the communication type. Once built, createElement is
 * overridden so that every element requested through it becomes a child of that root. createRecord
 * adds one "RegistroLR" plus type child for each record.
 */
package accounting;

import jakarta.xml.soap.SOAPException;

public class SiiMessage extends AeatMessage {

  private final String tipComunicacion;

  private final String tipo;

  private final XmlNode raiz;

  public SiiMessage(String tipComunicacion, String tipo, String razonSocial, String cifTitular) throws SOAPException {
    super();
    this.tipComunicacion = tipComunicacion;
    this.tipo = tipo;
    addNamespace("siiLR",
        "https://www2.agenciatributaria.gob.es/static_files/common/internet/dep/aplicaciones/es/aeat/ssii/fact/ws/SuministroLR.xsd");
    addNamespace("sii",
        "https://www2.agenciatributaria.gob.es/static_files/common/internet/dep/aplicaciones/es/aeat/ssii/fact/ws/SuministroInformacion.xsd");
    // Calls the superclass createElement because the overridden one delegates to raiz, which is
    // still null at this point; addHeader must run after this line for the same reason.
    raiz = super.createElement("siiLR", "SuministroLR" + tipo);
    addHeader(razonSocial, cifTitular);
  }

  @Override public XmlNode createElement(String namespace, String elementName) throws SOAPException {
    return raiz.createChild(namespace, elementName);
  }

  private void addHeader(String razon, String nif) throws SOAPException {
    XmlNode cabecera= raiz.createChild("sii", "Cabecera");
    cabecera.setValue("sii", "IDVersionSii", "1.1");
    XmlNode titular= cabecera.createChild("sii", "Titular");
    titular.setValue("sii", "NombreRazon", razon);
    titular.setValue("sii", "NIF", nif);
    // The check runs only with assertions enabled; without them, any value is written as
    // TipoComunicacion.
    assert "A0".equals(tipComunicacion) || "A1".equals(tipComunicacion);
    cabecera.setValue("sii", "TipoComunicacion", tipComunicacion);
  }

  public XmlNode createRecord() throws SOAPException {
    return raiz.createChild("siiLR", "RegistroLR" + tipo);
  }

}
