/*
 * Imitates the tax agencies' invoice services behind one loopback HTTPS server. handle inflates a
 * gzip body, parses the XML and unwraps a SOAP Body. It then picks the answer builder by the
 * payload's local name (SuministroLR*, RegFactuSistemaFacturacion, LROE*, otherwise TicketBAI) and
 * serialises the DOM that builder fills. For every service, acceptance or rejection comes from
 * nifError alone. The constructor loads server.p12 and client.p12 from the keys folder, so they
 * must already exist, as createKeys writes them.
 */
package tax;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.function.Function;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the tax agencies' web services: one HTTPS server on 127.0.0.1
 * that requires a client certificate and answers the AEAT SII service (SuministroLRFacturasEmitidas/Recibidas),
 * the AEAT VERI*FACTU service (RegFactuSistemaFacturacion), TicketBAI of Gipuzkoa and Araba (TicketBai,
 * AnulaTicketBai) and of Bizkaia (LROE 240/140, gzip). It reads each request and answers one status per record in
 * the shape the program reads: a record with a missing NIF, or one whose check character is wrong, is rejected
 * with its error; the others are accepted, with a CSV made from the request (and, in TicketBAI, the TBAI code).
 * The fixed host names reach it through -Djdk.net.hosts.file=KEYS/hosts and the trust store KEYS/trust.p12, both
 * written by createKeys with the JDK's keytool together with server.p12 and the company's client.p12.
 * By hand: java tax.TaxServices KEYS [port] (port 443 by default).
 */
public final class TaxServices implements Closeable
{
    public static final String PASSWORD = "stand-in";
    public static final String[] HOSTS = {"www1.agenciatributaria.gob.es", "tbai-z.prep.gipuzkoa.eus", "pruebas-ticketbai.araba.eus",
        "pruesarrerak.bizkaia.eus"};
    private static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String AEAT = "https://www2.agenciatributaria.gob.es/static_files/common/internet/dep/aplicaciones/es/aeat/";
    private static final String SII = AEAT + "ssii/fact/ws/", VF = AEAT + "tike/cont/ws/";

    private final HttpsServer server;
    private final DocumentBuilder xml;

    public TaxServices (File keys, int port) throws Exception
    {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance (KeyManagerFactory.getDefaultAlgorithm());
        kmf.init (load (new File (keys, "server.p12")), PASSWORD.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance (TrustManagerFactory.getDefaultAlgorithm());
        // Only the certificate in client.p12 is trusted, so a client certificate other than the
        // one createKeys generated fails the handshake; the real services accept certificates from
        // the recognised issuers.
        tmf.init (load (new File (keys, "client.p12")));
        SSLContext ssl = SSLContext.getInstance ("TLS");
        ssl.init (kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware (true);
        xml = f.newDocumentBuilder();
        server = HttpsServer.create (new InetSocketAddress (InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator (new HttpsConfigurator (ssl)
        {
            @Override
            public void configure (HttpsParameters params)
            {
                SSLParameters p = ssl.getDefaultSSLParameters();
                p.setNeedClientAuth (true);
                params.setSSLParameters (p);
            }
        });
        server.createContext ("/", this::handle);
        server.start();
    }

    public static void main (String[] args) throws Exception
    {
        createKeys (new File (args[0]));
        new TaxServices (new File (args[0]), args.length > 1 ? Integer.parseInt (args[1]) : 443);
    }

    @Override
    public void close()
    {
        server.stop (0);
    }

    /** Writes server.p12 (for the HOSTS and 127.0.0.1), trust.p12 (its certificate), client.p12 and hosts, if missing. */
    public static void createKeys (File dir) throws Exception
    {
        if (new File (dir, "hosts").isFile()) return;
        dir.mkdirs();
        StringBuilder san = new StringBuilder ("SAN=ip:127.0.0.1,dns:localhost");
        for (String h : HOSTS) san.append (",dns:").append (h);
        keytool (dir, "-genkeypair", "-keystore", "server.p12", "-alias", "server", "-dname", "CN=Stand-in de servicios tributarios", "-ext", san.toString());
        keytool (dir, "-exportcert", "-keystore", "server.p12", "-alias", "server", "-file", "server.cer");
        keytool (dir, "-importcert", "-keystore", "trust.p12", "-alias", "server", "-file", "server.cer", "-noprompt");
        keytool (dir, "-genkeypair", "-keystore", "client.p12", "-alias", "empresa", "-dname",
            "CN=EMPRESA DE PRUEBAS SL, SERIALNUMBER=IDCES-B12345674, O=EMPRESA DE PRUEBAS SL, C=ES");
        Files.writeString (new File (dir, "hosts").toPath(), "127.0.0.1 localhost " + String.join (" ", HOSTS) + "\n");
    }

    private static void keytool (File dir, String... args) throws Exception
    {
        List<String> cmd = new ArrayList<> (List.of (System.getProperty ("java.home") + "/bin/keytool", "-storetype", "PKCS12", "-storepass", PASSWORD,
            "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650"));
        if (args[0].equals ("-exportcert") || args[0].equals ("-importcert")) cmd.subList (5, 11).clear();
        cmd.addAll (1, List.of (args));
        Process p = new ProcessBuilder (cmd).directory (dir).redirectErrorStream (true).start();
        String out = new String (p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IOException ("keytool: " + out);
    }

    private static KeyStore load (File file) throws Exception
    {
        KeyStore ks = KeyStore.getInstance ("PKCS12");
        try (InputStream in = new FileInputStream (file))
        {
            ks.load (in, PASSWORD.toCharArray());
        }
        return ks;
    }

    private void handle (HttpExchange ex) throws IOException
    {
        byte[] body = ex.getRequestBody().readAllBytes();
        try
        {
            if ("gzip".equals (ex.getRequestHeaders().getFirst ("Content-Encoding"))) body = new GZIPInputStream (new ByteArrayInputStream (body)).readAllBytes();
            Document request = xml.parse (new ByteArrayInputStream (body));
            Element root = request.getDocumentElement();
            Element payload = SOAP.equals (root.getNamespaceURI()) ? first (first (root, "Body"), null) : root;
            String name = payload.getLocalName();
            Document answer = xml.newDocument();
            String csv = HexFormat.of().withUpperCase().formatHex (MessageDigest.getInstance ("SHA-256").digest (body)).substring (0, 16);
            if (name.startsWith ("SuministroLR")) sii (payload, answer, csv);
            else if (name.equals ("RegFactuSistemaFacturacion")) verifactu (payload, answer, csv);
            else if (name.startsWith ("LROE")) lroe (payload, answer, ex);
            else ticketBai (payload, answer, csv);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            TransformerFactory.newInstance().newTransformer().transform (new DOMSource (answer), new StreamResult (out));
            reply (ex, 200, answer.getDocumentElement().getNamespaceURI() == null ? "application/xml" : "text/xml; charset=utf-8", out.toByteArray());
        } catch (Exception e)
        {
            // Any failure, from a gzip, XML or missing-element error, gives HTTP 400 with plain
            // text here; a SOAP 1.1 service reports a fault as a SOAP Fault with HTTP 500.
            reply (ex, 400, "text/plain", ("Petición no reconocida: " + e).getBytes (StandardCharsets.UTF_8));
        }
    }

    private static void reply (HttpExchange ex, int status, String type, byte[] data) throws IOException
    {
        ex.getResponseHeaders().set ("Content-Type", type);
        ex.sendResponseHeaders (status, data.length);
        try (OutputStream out = ex.getResponseBody())
        {
            out.write (data);
        }
    }

    /** SII: RespuestaLinea per RegistroLR with the IDFactura as sent. */
    private void sii (Element request, Document answer, String csv)
    {
        Element body = envelope (answer);
        Element resp = add (body, SII + "RespuestaSuministro.xsd", "siiR:Respuesta" + request.getLocalName().substring (10), null);
        Element header = add (resp, SII + "RespuestaSuministro.xsd", "siiR:Cabecera", null);
        for (Node n = first (request, "Cabecera").getFirstChild(); n != null; n = n.getNextSibling()) header.appendChild (answer.importNode (n, true));
        records (request, "RegistroLR", resp, csv, "siiR", SII + "RespuestaSuministro.xsd", record ->
        {
            Element line = answer.createElementNS (SII + "RespuestaSuministro.xsd", "siiR:IDFactura");
            for (Node n = first (record, "IDFactura").getFirstChild(); n != null; n = n.getNextSibling()) line.appendChild (answer.importNode (n, true));
            return List.of (line);
        });
    }

    /** VERI*FACTU: RespuestaLinea per RegistroFactura, in the order sent, with its operation type. */
    private void verifactu (Element request, Document answer, String csv)
    {
        String r = VF + "RespuestaSuministro.xsd";
        Element resp = add (envelope (answer), r, "tikR:RespuestaRegFactuSistemaFacturacion", null);
        add (resp, r, "tikR:Cabecera", null).appendChild (answer.importNode (first (first (request, "Cabecera"), "ObligadoEmision"), true));
        // The wait time is fixed at 60 here, while the real VERI*FACTU service sets this value
        // itself in each answer.
        add (resp, r, "tikR:TiempoEsperaEnvio", "60");
        records (request, "RegistroFactura", resp, csv, "tikR", r, record ->
        {
            Element alta = first (record, null);
            Element id = answer.createElementNS (r, "tikR:IDFactura");
            for (Node n = first (alta, "IDFactura").getFirstChild(); n != null; n = n.getNextSibling()) id.appendChild (answer.importNode (n, true));
            Element op = answer.createElementNS (r, "tikR:Operacion");
            add (op, VF + "SuministroInformacion.xsd", "tik:TipoOperacion", alta.getLocalName().equals ("RegistroAlta") ? "Alta" : "Anulacion");
            return List.of (id, op);
        });
    }

    /** The records of a SII or VERI*FACTU request: CSV (if any was accepted), EstadoEnvio and one RespuestaLinea each. */
    private void records (Element request, String tag, Element resp, String csv, String p, String ns,
        Function<Element, List<Element>> id)
    {
        List<Element> lines = new ArrayList<>();
        int accepted = 0;
        for (Node n = request.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && ((Element)n).getLocalName().startsWith (tag))
            {
                Element line = resp.getOwnerDocument().createElementNS (ns, p + ":RespuestaLinea");
                id.apply ((Element)n).forEach (line::appendChild);
                String error = nifError ((Element)n);
                add (line, ns, p + ":EstadoRegistro", error == null ? "Correcto" : "Incorrecto");
                if (error == null) accepted++;
                else
                {
                    // Every rejected record gets this same code here, whatever the cause, whereas
                    // the real services give a code for each kind of error.
                    add (line, ns, p + ":CodigoErrorRegistro", "1104");
                    add (line, ns, p + ":DescripcionErrorRegistro", error);
                }
                lines.add (line);
            }
        if (accepted > 0) resp.insertBefore (resp.getOwnerDocument().createElementNS (ns, p + ":CSV"), resp.getFirstChild()).setTextContent (csv);
        add (resp, ns, p + ":EstadoEnvio", accepted == lines.size() ? "Correcto" : accepted > 0 ? "ParcialmenteCorrecto" : "Incorrecto");
        lines.forEach (resp::appendChild);
    }

    /** TicketBAI of Gipuzkoa and Araba: TicketBaiResponse/Salida with the state and, for an invoice, its TBAI code. */
    private void ticketBai (Element request, Document answer, String csv)
    {
        String error = nifError (request);
        Element out = add (add (answer, null, "TicketBaiResponse", null), null, "Salida", null);
        if (error == null && request.getLocalName().equals ("TicketBai"))
        {
            String date = first (first (first (request, "Factura"), "CabeceraFactura"), "FechaExpedicionFactura").getTextContent();
            String code = "TBAI-" + first (first (first (request, "Sujetos"), "Emisor"), "NIF").getTextContent() + "-" + date.substring (0, 2)
                + date.substring (3, 5) + date.substring (8) + "-"
                + first (first (request, "Signature"), "SignatureValue").getTextContent().replaceAll ("\\s", "").substring (0, 13) + "-";
            add (out, null, "IdentificadorTBAI", code + crc8 (code));
        }
        add (out, null, "FechaRecepcion", new SimpleDateFormat ("dd-MM-yyyy HH:mm:ss").format (new Date()));
        add (out, null, "Estado", error == null ? "00" : "01");
        add (out, null, "Descripcion", error == null ? "Recibido" : "Rechazado");
        if (error != null)
        {
            Element result = add (out, null, "ResultadosValidacion", null);
            add (result, null, "Codigo", "002");
            add (result, null, "Descripcion", error);
        } else add (out, null, "CSV", csv);
    }

    /** TicketBAI of Bizkaia: the LROE request carries the TicketBai in base64; the answer has one Registro. */
    private void lroe (Element request, Document answer, HttpExchange ex) throws Exception
    {
        // Only the first record of the LROE request is decoded and checked, and one Registro is
        // answered whatever the number of records; the real service answers each record it
        // receives.
        Element doc = first (first (first (request, request.getLocalName().contains ("PF140") ? "Ingresos" : "FacturasEmitidas"), null), null);
        String error = nifError (xml.parse (new ByteArrayInputStream (Base64.getDecoder().decode (doc.getTextContent().trim()))).getDocumentElement());
        Element state = add (add (add (add (answer, null, request.getLocalName().replace ("Peticion", "Respuesta"), null), null, "Registros", null),
            null, "Registro", null), null, "SituacionRegistro", null);
        add (state, null, "EstadoRegistro", error == null ? "Correcto" : "Incorrecto");
        if (error != null)
        {
            add (state, null, "CodigoErrorRegistro", "B4_1000002");
            add (state, null, "DescripcionErrorRegistroES", error);
        }
        ex.getResponseHeaders().set ("eus-bizkaia-n3-tipo-respuesta", error == null ? "Correcto" : "Incorrecto");
    }

    /** Why the record must be rejected: a party without NIF or IDOtro, or a NIF whose check character is wrong; null if none. */
    static String nifError (Element record)
    {
        for (Node n = record.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (!(n instanceof Element)) continue;
            Element e = (Element)n;
            String name = e.getLocalName();
            boolean leaf = first (e, null) == null;
            if (!leaf && List.of ("Contraparte", "IDDestinatario", "IDEmisorFactura", "Emisor").contains (name) && first (e, "NIF") == null
                && first (e, "IDOtro") == null) return "Falta el NIF en " + name + ".";
            // Only the format and check character are tested here, so a well-formed NIF that
            // belongs to no one is accepted, while the real services also check the NIF against
            // the tax agency's census.
            if (leaf && List.of ("NIF", "IDEmisorFactura", "IDEmisorFacturaAnulada").contains (name) && !validNif (e.getTextContent().trim()))
                return e.getTextContent().isBlank() ? "Falta el NIF en " + name + "." : "El NIF " + e.getTextContent().trim() + " no es válido.";
            String inner = leaf ? null : nifError (e);
            if (inner != null) return inner;
        }
        return null;
    }

    /** Spanish NIF: DNI and NIE (and K, L, M) with their check letter, or a legal entity's NIF with its check digit or letter. */
    static boolean validNif (String nif)
    {
        if (nif.matches ("[0-9XYZKLM][0-9]{7}[A-Z]"))
        {
            String n = nif.substring (0, 8).replace ('X', '0').replace ('Y', '1').replace ('Z', '2');
            if ("KLM".indexOf (nif.charAt (0)) >= 0) n = n.substring (1);
            return "TRWAGMYFPDXBNJZSQVHLCKE".charAt (Integer.parseInt (n) % 23) == nif.charAt (8);
        }
        if (!nif.matches ("[ABCDEFGHJNPQRSUVW][0-9]{7}[0-9A-J]")) return false;
        int sum = 0;
        for (int i = 1; i < 8; i++)
        {
            int v = (nif.charAt (i) - '0') * (i % 2 == 1 ? 2 : 1);
            sum += v / 10 + v % 10;
        }
        int control = (10 - sum % 10) % 10;
        return nif.charAt (8) == '0' + control || nif.charAt (8) == "JABCDEFGHI".charAt (control);
    }

    /** TicketBAI's CRC-8 (polynomial 0x07), three decimal digits. */
    private static String crc8 (String text)
    {
        int crc = 0;
        for (byte b : text.getBytes (StandardCharsets.UTF_8))
        {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) crc = ((crc & 0x80) != 0 ? crc << 1 ^ 0x07 : crc << 1) & 0xFF;
        }
        return String.format ("%03d", crc);
    }

    private static Element envelope (Document answer)
    {
        return add (add (answer, SOAP, "env:Envelope", null), SOAP, "env:Body", null);
    }

    /** The first child element with that local name (any, if null), or null. */
    private static Element first (Element parent, String name)
    {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && (name == null || name.equals (n.getLocalName()))) return (Element)n;
        return null;
    }

    private static Element add (Node parent, String ns, String name, String text)
    {
        Document doc = parent instanceof Document ? (Document)parent : parent.getOwnerDocument();
        Element e = doc.createElementNS (ns, name);
        if (text != null) e.setTextContent (text);
        parent.appendChild (e);
        return e;
    }
}
