/*
 * Builds an enveloped XAdES-EPES signature over a document written with XmlBuilder. The
 * constructor fixes the digest and RSA algorithms once. signDocument parses the text and builds
 * the QualifyingProperties tree: signing time, certificate digest and issuer serial, and policy
 * identifier and hash. It then signs two references, the whole document without the signature and
 * the SignedProperties element, and serializes the result. sign only turns a date and an optional
 * time into the signing instant.
 */
package accounting;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import lib.util.XDate;
import lib.util.XTime;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Firma XAdES-EPES de Facturae y TicketBAI: firma XML envuelta en el elemento raíz con el certificado de
 * la empresa, la hora de firma, el certificado firmante y la política de firma (identificador y huella).
 * El algoritmo de huella ("SHA1" o "SHA256") es también el de la firma RSA.
 */
public class XmlSigner {

	/**
	 * Namespace of every xades: element built below.
	 */
	private static final String XADES = "http://uri.etsi.org/01903/v1.3.2#";

	private final ClientIdentity identity;
	private final String policyUrl, policyDigest, digestMethod, signatureMethod, javaDigest;
	private final DocumentBuilder builder;

	public XmlSigner(ClientIdentity identity, String policyUrl, String policyDigest, String digest) {
		this(identity, policyUrl, policyDigest, digest, XmlResponse.newDocumentBuilder());
	}

	public XmlSigner(ClientIdentity identity, String policyUrl, String policyDigest, String digest, DocumentBuilder builder) {
		this.identity = identity;
		this.policyUrl = policyUrl;
		this.policyDigest = policyDigest;
		this.builder = builder;
		// Any value other than exactly "SHA1", null included, selects the SHA-256 family for all
		// three algorithm fields.
		boolean sha1 = "SHA1".equals(digest);
		digestMethod = sha1 ? DigestMethod.SHA1 : DigestMethod.SHA256;
		signatureMethod = sha1 ? SignatureMethod.RSA_SHA1 : SignatureMethod.RSA_SHA256;
		javaDigest = sha1 ? "SHA-1" : "SHA-256";
	}

	/** Firma con la fecha y hora indicadas (la hora puede faltar). */
	public byte[] sign(XmlBuilder xml, XDate date, XTime time) throws Exception {
		// GregorianCalendar months start at 0, hence the -1. With no time, the instant is midnight
		// in the default time zone.
		GregorianCalendar when = time == null
			? new GregorianCalendar(date.getAnyo(), date.getMes() - 1, date.getDia())
			: new GregorianCalendar(date.getAnyo(), date.getMes() - 1, date.getDia(), time.getHora(), time.getMinuto(), time.getSegundo());
		return signDocument(xml, when.getTime());
	}

	/** Devuelve el documento firmado en UTF-8. */
	public byte[] signDocument(XmlBuilder xml, Date signingTime) throws Exception {
		Document doc = xml.toDocument(builder);
		X509Certificate cert = identity.getCertificate();
		// One id ties together the Target attribute, the SignedProperties Id
		// ("id-SignedProperties") and the Signature element's Id.
		String id = "Signature-" + Long.toHexString(System.nanoTime());

		Element qualifying = doc.createElementNS(XADES, "xades:QualifyingProperties");
		qualifying.setAttribute("Target", "#" + id);
		Element signed = add(qualifying, XADES, "xades:SignedProperties", null);
		signed.setAttribute("Id", id + "-SignedProperties");
		signed.setIdAttribute("Id", true);
		Element props = add(signed, XADES, "xades:SignedSignatureProperties", null);
		// XXX writes the default zone offset, for example 2024-01-31T10:00:00+01:00.
		add(props, XADES, "xades:SigningTime", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(signingTime));
		Element certRef = add(add(props, XADES, "xades:SigningCertificate", null), XADES, "xades:Cert", null);
		// The certificate hash uses javaDigest, which matches the Algorithm that addDigest
		// declares.
		addDigest(add(certRef, XADES, "xades:CertDigest", null),
			Base64.getEncoder().encodeToString(MessageDigest.getInstance(javaDigest).digest(cert.getEncoded())));
		Element serial = add(certRef, XADES, "xades:IssuerSerial", null);
		add(serial, XMLSignature.XMLNS, "ds:X509IssuerName", cert.getIssuerX500Principal().getName());
		add(serial, XMLSignature.XMLNS, "ds:X509SerialNumber", cert.getSerialNumber().toString());
		Element policy = add(add(props, XADES, "xades:SignaturePolicyIdentifier", null), XADES, "xades:SignaturePolicyId", null);
		add(add(policy, XADES, "xades:SigPolicyId", null), XADES, "xades:Identifier", policyUrl);
		// policyDigest is inserted as given, labelled with this signer's digest algorithm, so it
		// must already be Base64 of a hash made with that algorithm.
		addDigest(add(policy, XADES, "xades:SigPolicyHash", null), policyDigest);

		XMLSignatureFactory f = XMLSignatureFactory.getInstance("DOM");
		DigestMethod dm = f.newDigestMethod(digestMethod, null);
		// URI "" covers the whole document, and the enveloped transform leaves the signature
		// element out of its own digest.
		Reference document = f.newReference("", dm,
			Collections.singletonList(f.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
		// This type URI marks the second reference as pointing at the XAdES SignedProperties.
		Reference properties = f.newReference("#" + id + "-SignedProperties", dm, null, "http://uri.etsi.org/01903#SignedProperties", null);
		KeyInfoFactory kif = f.getKeyInfoFactory();
		List<Object> chain = Arrays.asList((Object[]) identity.getCertificateChain());
		XMLSignature signature = f.newXMLSignature(
			f.newSignedInfo(f.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
				f.newSignatureMethod(signatureMethod, null), Arrays.asList(document, properties)),
			kif.newKeyInfo(Collections.singletonList(kif.newX509Data(chain))),
			Collections.singletonList(f.newXMLObject(Collections.singletonList(new DOMStructure(qualifying)), null, null, null)),
			id, null);
		// The signature is appended under the document's root element.
		DOMSignContext context = new DOMSignContext(identity.getPrivateKey(), doc.getDocumentElement());
		// The "ds" prefix matches the ds: elements built by hand above.
		context.setDefaultNamespacePrefix("ds");
		context.setIdAttributeNS(signed, null, "Id");
		signature.sign(context);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		return out.toByteArray();
	}

	private void addDigest(Element parent, String value) {
		add(parent, XMLSignature.XMLNS, "ds:DigestMethod", null).setAttribute("Algorithm", digestMethod);
		add(parent, XMLSignature.XMLNS, "ds:DigestValue", value);
	}

	/**
	 * The element is created by the parent's own document, so it can be appended without importing
	 * it.
	 */
	private static Element add(Element parent, String ns, String name, String text) {
		Element e = parent.getOwnerDocument().createElementNS(ns, name);
		if (text != null)
			e.setTextContent(text);
		parent.appendChild(e);
		return e;
	}
}
