/*
 * Prepares one main database and four year databases on server 9, then checks tax submissions by
 * what they leave in those databases and print. Each year database holds the same invoices, and
 * each test uses the one whose suffix matches the company number of its submission type in MAIN.
 * The networked tests call run, which starts main in a child JVM with the hosts file and trust
 * store from KEYS and working directory HOME. That child starts the tax services and the SMTP
 * server and drives the send window or SQL calls. createDatabases must finish first, because the
 * tests only read the databases and the files it prepares.
 */
package accounting;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.swing.JButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import bd4.jdbc.ConnectionFactory;
import lib.util.TextUtil;
import lib.util.XDate;
import lib.util.XTime;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import smtp.SmtpServer;
import tax.TaxServices;

/**
 * Envíos tributarios de una empresa de prueba (bases 9/TRIB y 9/TRIB_2025_n, con facturas emitidas y recibidas)
 * contra los stand-ins de stubs/tax. Los servicios tienen nombres de host fijos, así que cada envío corre en una JVM
 * hija (main) con -Djdk.net.hosts.file y el almacén de confianza de TaxServices.createKeys, con la carpeta home/9 como
 * directorio de bases; la prueba prepara las bases y comprueba lo que queda en ellas.
 */
class TaxSubmissionTest {

	/**
	 * KEYS receives the generated keystores, the trust store and the hosts file. HOME is the child
	 * JVM's working directory. MAIL is where the child's SMTP server writes the messages it
	 * receives.
	 */
	private static final File KEYS = new File("tax-keys").getAbsoluteFile(), HOME = new File("home/9").getAbsoluteFile(),
			MAIL = new File("tax-mail").getAbsoluteFile();

	/** Una empresa por envío: 1 SII, 2 VERI*FACTU, 3 TicketBAI (Gipuzkoa, entorno de pruebas), 4 Facturae. */
	private static final String MAIN = """
			INSERT INTO EMPRESAS (CODIGO,NOMBRE,DNICIF,CODPAIS,DOMICILIO,CPOSTAL,POBLACION,PROVINCIA,FACETIPO,TRIBCONFIG,VRFTNUMINS,TBAIALTA,TBAIBAJA,TBAIQR) VALUES (1,'EMPRESA DE PRUEBAS SL','B12345674','ES','CALLE MAYOR 1','20001','DONOSTIA','GIPUZKOA','J',3,'1',NULL,NULL,NULL)
			INSERT INTO EMPRESAS (CODIGO,NOMBRE,DNICIF,CODPAIS,DOMICILIO,CPOSTAL,POBLACION,PROVINCIA,FACETIPO,TRIBCONFIG,VRFTNUMINS,TBAIALTA,TBAIBAJA,TBAIQR) VALUES (2,'EMPRESA VERIFACTU SL','B12345674','ES','CALLE MAYOR 1','20001','DONOSTIA','GIPUZKOA','J',1,'20250101120000',NULL,NULL,NULL)
			INSERT INTO EMPRESAS (CODIGO,NOMBRE,DNICIF,CODPAIS,DOMICILIO,CPOSTAL,POBLACION,PROVINCIA,FACETIPO,TRIBCONFIG,VRFTNUMINS,TBAIALTA,TBAIBAJA,TBAIQR) VALUES (3,'EMPRESA TICKETBAI SL','B12345674','ES','CALLE MAYOR 1','20001','DONOSTIA','GIPUZKOA','J',2,'1','https://tbai-z.prep.gipuzkoa.eus/sarrerak/alta','https://tbai-z.prep.gipuzkoa.eus/sarrerak/baja','https://tbai.prep.gipuzkoa.eus/qr/')
			INSERT INTO EMPRESAS (CODIGO,NOMBRE,DNICIF,CODPAIS,DOMICILIO,CPOSTAL,POBLACION,PROVINCIA,FACETIPO,TRIBCONFIG,VRFTNUMINS,TBAIALTA,TBAIBAJA,TBAIQR) VALUES (4,'EMPRESA FACTURAE SL','B12345674','ES','CALLE MAYOR 1','20001','DONOSTIA','GIPUZKOA','J',NULL,'1',NULL,NULL,NULL)
			""";

	/**
	 * Clientes 1 (NIF válido, banco de Facturae) y 2 (letra de control errónea), proveedor 1; facturas emitidas A/1 (con
	 * su línea) y A/2 del cliente 1, B/1 (serie REBU, abril) del cliente 2 y recibida C/1, todas pendientes de envío.
	 */
	private static final String YEAR = """
			INSERT INTO PAISES (CODIGO,NOMBRE,ALFA3) VALUES ('ES','España','ESP')
			INSERT INTO CUENTAS (CODIGO,NOMBRE,NIVEL) VALUES ('4770000000','IVA repercutido',10)
			INSERT INTO CUENTAS (CODIGO,NOMBRE,NIVEL) VALUES ('4720000000','IVA soportado',10)
			INSERT INTO PARCONT (CODIGO,NIVMOV,FECHA0,FECHA1,FECHA2,FECHA3,FECHA4,FECHA5,FECHA6,FECHA7,FECHA8,FECHA9,FECHA10,FECHA11,FECHA12,FECHA13) VALUES (1,10,'01-01-2025','01-02-2025','01-03-2025','01-04-2025','01-05-2025','01-06-2025','01-07-2025','01-08-2025','01-09-2025','01-10-2025','01-11-2025','01-12-2025','31-12-2025','31-12-2025')
			UPDATE PARIVA SET IVAREPSPL='4770000000',IVASOPSPL='4720000000',TAXTYPE='01',MAILFROM='cont4@empresa.test',MAILTO='fiscal@empresa.test',MAILSMTP='127.0.0.1',MAILPORT=2525,MAILUSER='cont4'
			INSERT INTO FORMASPAGO (CODIGO,NOMBRE,TIPO) VALUES (1,'Transferencia',1)
			INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,DOMICILIO,CPOSTAL,POBLACION,PROVINCIA,CODPAIS,TIPONIF,DNICIF) VALUES ('C',1,'CLIENTE UNO SL','PLAZA NUEVA 2','48001','BILBAO','BIZKAIA','ES',1,'12345678Z')
			INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,DOMICILIO,CPOSTAL,POBLACION,PROVINCIA,CODPAIS,TIPONIF,DNICIF) VALUES ('C',2,'CLIENTE DOS','PLAZA VIEJA 3','01001','GASTEIZ','ARABA','ES',1,'12345678A')
			INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,DOMICILIO,CPOSTAL,POBLACION,PROVINCIA,CODPAIS,TIPONIF,DNICIF) VALUES ('P',1,'PROVEEDOR SA','CALLE LARGA 4','28001','MADRID','MADRID','ES',1,'A58818501')
			INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,CODPAIS,TIPONIF) VALUES ('B',1,'BANCO DE PRUEBAS','ES',1)
			INSERT INTO BANCOS (CODIGO,IBAN,BIC) VALUES (1,'ES9121000418450200051332','CAIXESBB')
			INSERT INTO CLIENTES (CODIGO,FACETIPO,FACEBANCO) VALUES (1,'J',1)
			INSERT INTO CLIENTES (CODIGO,FACETIPO) VALUES (2,'F')
			INSERT INTO PROVEEDORES (CODIGO) VALUES (1)
			INSERT INTO IVASREP (CODIGO,NOMBRE,TIPOFAC,TIPOREG) VALUES ('A','Ventas','N','V')
			INSERT INTO IVASREP (CODIGO,NOMBRE,TIPOFAC,TIPOREG,REBU) VALUES ('B','Ventas REBU','N','V',TRUE)
			INSERT INTO IVASSOP (CODIGO,NOMBRE,TIPOFAC,TIPOREG) VALUES ('C','Compras','N','C')
			INSERT INTO IVAREP (ANYO,SERIE,NUMERO,CONCOD,FECHAREG,HORAREG,FECHADOC,FORMAPAGO,IVABIM1,IVAPOR1,IVAIMP1,TRIBPDTENV) VALUES (2025,'A',1,1,'10-03-2025','10:00:00','10-03-2025',1,100,21,21,TRUE)
			INSERT INTO IVAREP (ANYO,SERIE,NUMERO,CONCOD,FECHAREG,HORAREG,FECHADOC,FORMAPAGO,IVABIM1,IVAPOR1,IVAIMP1,TRIBPDTENV) VALUES (2025,'A',2,1,'11-03-2025','11:00:00','11-03-2025',1,200,21,42,TRUE)
			INSERT INTO IVAREP (ANYO,SERIE,NUMERO,CONCOD,FECHAREG,HORAREG,FECHADOC,FORMAPAGO,IVABIM1,IVAPOR1,IVAIMP1,TRIBPDTENV) VALUES (2025,'B',1,2,'05-04-2025','12:00:00','05-04-2025',1,50,21,10.50,TRUE)
			INSERT INTO IVAREPLIN (ANYO,SERIE,NUMERO,LINEA,REFERENCIA,DESCRIP,UNIDADES,PRECIO,IVAPOR) VALUES (2025,'A',1,1,'REF1','Servicio de prueba',2,50,21)
			INSERT INTO IVASOP (ANYO,SERIE,NUMERO,CONTIP,CONCOD,FECHAREG,FECHADOC,DOCUMENTO,IVABIM1,IVAPOR1,IVAIMP1,TRIBPDTENV) VALUES (2025,'C',1,'P',1,'12-03-2025','08-03-2025','F-77',50,21,10.50,TRUE)
			""";

	/**
	 * Runs once before any test. Every database is dropped and recreated, so each run starts from
	 * the same rows whatever earlier runs left.
	 */
	@BeforeAll
	static void createDatabases() throws Exception {
		// The keys must exist before the loop, because each year database stores client.p12 read
		// from KEYS.
		TaxServices.createKeys(KEYS);
		HOME.mkdirs();
		MAIL.mkdirs();
		// Emptying the mail folder means siiRunRecordsEachReply reads a message from this run, not
		// one left from an earlier run.
		for (File f : MAIL.listFiles())
			f.delete();
		// This connection is to the server root "9/", where DROP and CREATE DATABASE run; open
		// then reaches each database as 9/<name>.
		try (Connection server = ConnectionFactory.connect("jdbc:bd4://9/", "DBA", "SQL"); Statement st = server.createStatement()) {
			for (String db : new String[] {"TRIB", "TRIB_2025_1", "TRIB_2025_2", "TRIB_2025_3", "TRIB_2025_4"}) {
				try {
					// The first run has nothing to drop, so this failure is ignored.
					st.executeUpdate("DROP DATABASE " + db);
				} catch (SQLException e) {
					// no existía
				}
				st.executeUpdate("CREATE DATABASE " + db);
				try (Connection con = open(db); Statement s = con.createStatement()) {
					// The schema has to be loaded before the literal rows, which insert into its
					// tables. Each line of MAIN or YEAR runs as one statement, and split drops the
					// empty string after the final newline.
					TestDb.run(con, db.equals("TRIB") ? "main" : "year");
					for (String line : (db.equals("TRIB") ? MAIN : YEAR).split("\n"))
						s.executeUpdate(line);
					// El certificado de la empresa y las claves como las guarda el programa (ByteDecoder: Latin-1).
					if (!db.equals("TRIB"))
						try (PreparedStatement ps = con.prepareStatement("INSERT INTO PARKEYSTORE (CODIGO,KEYSTORE,PASSWD) VALUES (1,?,?)");
								PreparedStatement mail = con.prepareStatement("UPDATE PARIVA SET MAILPASS=? WHERE CODIGO=1")) {
							ps.setBytes(1, Files.readAllBytes(new File(KEYS, "client.p12").toPath()));
							ps.setBytes(2, TaxServices.PASSWORD.getBytes(StandardCharsets.ISO_8859_1));
							ps.executeUpdate();
							mail.setBytes(1, "clave".getBytes(StandardCharsets.ISO_8859_1));
							mail.executeUpdate();
						}
				}
			}
		}
	}

	@Test
	void siiRunRecordsEachReply() throws Exception {
		// SII_RUN is called with the company name and NIF of company 1. Any "ERROR" in the output
		// comes from main's catch of a failed statement.
		String out = run("TRIB_2025_1", "CALL SII_RUN ('EMPRESA DE PRUEBAS SL','B12345674')");
		assertFalse(out.contains("ERROR"), out);
		try (Connection con = open("TRIB_2025_1"); Statement st = con.createStatement()) {
			ResultSet rs = st.executeQuery("SELECT CODIGO,NOMBRE,CSV,ESTADO,XMLENV FROM SIIENVIOS ORDER BY CODIGO");
			assertTrue(rs.next());
			// Rows come in CODIGO order: the issued batch and then the received one. The issued
			// batch is only partly correct because B/1's customer has a NIF with the wrong check
			// letter, while A/1 and A/2 are accepted.
			assertEquals("Facturas emitidas", rs.getString("NOMBRE"));
			assertEquals("Parcialmente correcto", rs.getString("ESTADO"));
			assertEquals(16, rs.getString("CSV").length());
			String issued = rs.getString("XMLENV");
			// Periodo de liquidación: año y mes de la fecha de registro; clave 01 (general) y 03 (REBU).
			assertTrue(issued.contains("<sii:Ejercicio>2025</sii:Ejercicio><sii:Periodo>03</sii:Periodo>"), issued);
			assertTrue(issued.contains("<sii:Ejercicio>2025</sii:Ejercicio><sii:Periodo>04</sii:Periodo>"), issued);
			assertTrue(issued.contains("<sii:NumSerieFacturaEmisor>2025-A.1</sii:NumSerieFacturaEmisor>"), issued);
			assertTrue(issued.contains("<sii:ClaveRegimenEspecialOTrascendencia>01<"), issued);
			assertTrue(issued.contains("<sii:ClaveRegimenEspecialOTrascendencia>03<"), issued);
			assertTrue(rs.next());
			assertEquals("Facturas recibidas", rs.getString("NOMBRE"));
			assertEquals("Correcto", rs.getString("ESTADO"));
			assertTrue(rs.getString("XMLENV").contains("<sii:NumSerieFacturaEmisor>F-77</sii:NumSerieFacturaEmisor>"));
			assertFalse(rs.next());
			// Sorted by SERIE and NUMERO, the rows are A/1, A/2, B/1, so only the third holds the
			// rejection.
			rs = st.executeQuery("SELECT SERIE,NUMERO,ESTADO,OBSERV FROM SIIIVAREP ORDER BY SERIE,NUMERO");
			assertTrue(rs.next());
			assertEquals("Correcto", rs.getString("ESTADO"));
			assertTrue(rs.next());
			assertEquals("Correcto", rs.getString("ESTADO"));
			assertTrue(rs.next());
			assertEquals("Incorrecto", rs.getString("ESTADO"));
			assertEquals("El NIF 12345678A no es válido.", rs.getString("OBSERV"));
			// After the SII run, no issued invoice is still marked pending, including the rejected
			// B/1; the VERI*FACTU test below expects the opposite for B/1.
			assertFalse(st.executeQuery("SELECT NUMERO FROM IVAREP WHERE TRIBPDTENV=TRUE").next());
		}
		// The message file is split at the first blank CRLF line into headers and body. The body
		// is MIME base64 and is decoded as UTF-8 before searching for the rejected invoice and its
		// error.
		String mail = Files.readString(MAIL.listFiles()[0].toPath());
		mail = new String(Base64.getMimeDecoder().decode(mail.split("\r\n\r\n", 2)[1]), StandardCharsets.UTF_8);
		assertTrue(mail.contains("Factura:  2025-B.1\nEl NIF 12345678A no es válido."), mail);
	}

	@Test
	void verifactuChainsSendsAndRecords() throws Exception {
		// "ventana" makes the child list and send the invoices from InvoiceSendWindow first. CALL
		// VRFT_RUN is then polled until nothing is pending. "PENDIENTES=3 10-03-2025" is what
		// sendFromWindow prints: three pending invoices and the date in the first row.
		String out = run("TRIB_2025_2", "ventana", "CALL VRFT_RUN");
		assertTrue(out.contains("PENDIENTES=3 10-03-2025") && out.contains("PENDIENTE=0 ERROR=null"), out);
		try (Connection con = open("TRIB_2025_2"); Statement st = con.createStatement()) {
			ResultSet rs = st.executeQuery("SELECT CSV,ESTADO,XMLENV FROM VRFTENV");
			assertTrue(rs.next());
			assertEquals("Parcialmente correcto", rs.getString("ESTADO"));
			assertEquals(16, rs.getString("CSV").length());
			String sent = rs.getString("XMLENV");
			rs = st.executeQuery("SELECT CADENA,ENVIO,ESTADO,HUELLA,DESCRIP FROM VRFTCAD ORDER BY CADENA");
			byte[] previous = null;
			// Each row holds the number, date, time, total and tax of one invoice. The total is
			// base plus tax, for example A/1 is 100 + 21 = 121.00 and B/1 is 50 + 10.50 = 60.50.
			String[][] invoices = {{"2025-A.1", "10-03-2025", "10:00:00", "121.00", "21.00"}, {"2025-A.2", "11-03-2025", "11:00:00", "242.00", "42.00"},
					{"2025-B.1", "05-04-2025", "12:00:00", "60.50", "10.50"}};
			for (String[] inv : invoices) {
				assertTrue(rs.next());
				assertEquals(1, rs.getInt("ENVIO"));
				// Cada huella se calcula sobre los datos del registro y la huella del anterior, que también se envía.
				byte[] hash = VerifactuContext.hashRegistration("B12345674", inv[0], "F1", new XDate(inv[1]), new XTime(inv[2]),
						TimeZone.getTimeZone("GMT+01:00"), new BigDecimal(inv[3]), new BigDecimal(inv[4]), previous);
				assertArrayEquals(hash, rs.getBytes("HUELLA"));
				// The first record of the chain is marked as the first one. Every later record
				// carries the previous hash as hex text, so the expected hashes have to match in
				// order.
				assertTrue(sent.contains(previous == null ? "<sum1:PrimerRegistro>S</sum1:PrimerRegistro>"
						: "<sum1:Huella>" + TextUtil.toHex(previous) + "</sum1:Huella>"), sent);
				previous = hash;
			}
			// After the loop the result set is on B/1, the only record the service rejected, with
			// code 1104.
			assertEquals("Incorrecto", rs.getString("ESTADO"));
			assertTrue(rs.getString("DESCRIP").startsWith("El NIF 12345678A no es válido.\n  Código de error: 1104"), rs.getString("DESCRIP"));
			// Unlike the SII run, the rejected B/1 stays pending, so exactly one IVAREP row is
			// left.
			rs = st.executeQuery("SELECT SERIE,NUMERO FROM IVAREP WHERE TRIBPDTENV=TRUE");
			assertTrue(rs.next());
			assertEquals("B", rs.getString("SERIE"));
			assertFalse(rs.next());
		}
		// La ventana de envíos muestra el envío y los registros que contiene.
		ReportLayoutTest.App app = new ReportLayoutTest.App();
		try {
			app.connect(open("TRIB_2025_2"));
			VerifactuSubmissionWindow window = new VerifactuSubmissionWindow(app);
			window.sendPanel.first();
			assertEquals("Parcialmente correcto", window.sendPanel.getRecord().get("ESTADO"));
			// The window lists all three records of the submission. Column 1 shows "Factura "
			// followed by the invoice number.
			assertEquals(3, window.invoicesPanel.getTable().table.getRowCount());
			assertEquals("Factura 2025-A.1", window.invoicesPanel.getTable().table.getValueAt(0, 1), "the Documento column");
		} finally {
			app.dispose();
		}
	}

	/** Los ejemplos de huella de la AEAT: el primer registro de la cadena y el siguiente, encadenado. */
	@Test
	void verifactuHashFields() {
		TimeZone zone = TimeZone.getTimeZone("GMT+01:00");
		// The first record passes null as the previous hash. The second passes the first's bytes,
		// so only the second expected value depends on the chaining.
		byte[] first = VerifactuContext.hashRegistration("89890001K", "12345678/G33", "F1", new XDate("01-01-2024"), new XTime("19:20:30"), zone,
				new BigDecimal("123.45"), new BigDecimal("12.35"), null);
		assertEquals("3C464DAF61ACB827C65FDA19F352A4E3BDC2C640E9E9FC4CC058073F38F12F60", TextUtil.toHex(first));
		assertEquals("F7B94CFD8924EDFF273501B01EE5153E4CE8F259766F88CF6ACB8935802A2B97",
				TextUtil.toHex(VerifactuContext.hashRegistration("89890001K", "12345679/G34", "F1", new XDate("01-01-2024"), new XTime("19:20:35"),
						zone, new BigDecimal("123.45"), new BigDecimal("12.35"), first)));
	}

	@Test
	void ticketBaiSignsSendsAndChains() throws Exception {
		// Only "ventana" is passed and no SQL follows, so the whole TicketBAI submission goes
		// through the window. The output also carries the service's error for B/1.
		String out = run("TRIB_2025_3", "ventana");
		assertTrue(out.contains("PENDIENTES=3 10-03-2025") && out.contains("Error: El NIF 12345678A no es válido."), out);
		try (Connection con = open("TRIB_2025_3"); Statement st = con.createStatement()) {
			ResultSet rs = st.executeQuery("SELECT NUMERO,TBAI,XMLENV,XMLRES FROM TBAIFAC ORDER BY ANYO,SERIE,NUMERO");
			assertTrue(rs.next());
			String tbai = rs.getString("TBAI");
			// The code is TBAI, the company NIF, the invoice date as ddMMyy (10-03-2025 gives
			// 100325), 13 characters and a three-digit CRC.
			assertTrue(tbai.matches("TBAI-B12345674-100325-.{13}-\\d{3}"), tbai);
			XmlResponse first = new XmlResponse(XmlResponse.newDocumentBuilder(), rs.getBytes("XMLENV"));
			assertTrue(validSignature(rs.getBytes("XMLENV")));
			// Whitespace is removed from the base64 signature value before the next invoice's
			// chaining element is compared with it.
			String signature = first.getText(new String[] {"TicketBai", "Signature", "SignatureValue"}).replaceAll("\\s", "");
			assertTrue(rs.next());
			XmlResponse second = new XmlResponse(XmlResponse.newDocumentBuilder(), rs.getBytes("XMLENV"));
			// The second invoice carries the first 100 characters of the first invoice's signature
			// value.
			assertEquals(signature.substring(0, 100), second.getText(new String[] {"TicketBai", "HuellaTBAI", "EncadenamientoFacturaAnterior",
					"SignatureValueFirmaFacturaAnterior"}));
			// Only A/1 and A/2 are stored; B/1 is not among the stored invoices.
			assertFalse(rs.next());
			// El texto del QR lleva el código TBAI y su CRC, y la etiqueta lo dibuja.
			String qr = TicketBaiConfig.buildQrUrl("https://tbai.prep.gipuzkoa.eus/qr/", tbai, "2025-A.", 1, new BigDecimal("121.00"));
			// Everything before "&cr=" is the input of the CRC, which is appended as the last
			// parameter.
			String withoutCrc = qr.substring(0, qr.indexOf("&cr="));
			assertEquals(withoutCrc + "&cr=" + CrcCalculator.calculate(withoutCrc), qr);
			// The label is painted on a white 120 x 140 image of 16 800 pixels. More than 2000
			// pure black pixels show that a code was drawn, not just the text.
			BufferedImage image = new BufferedImage(120, 140, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setColor(Color.white);
			g.fillRect(0, 0, 120, 140);
			new QrCodeLabel(0, 0, 120, 140, tbai, qr).paint(Priority.high(), g);
			int dark = 0;
			for (int y = 0; y < 140; y++)
				for (int x = 0; x < 120; x++)
					dark += image.getRGB(x, y) == Color.black.getRGB() ? 1 : 0;
			assertTrue(dark > 2000, "puntos negros: " + dark);
		}
		// La ventana de envíos muestra las facturas enviadas y, de la elegida, la respuesta del servicio.
		ReportLayoutTest.App app = new ReportLayoutTest.App();
		try {
			app.connect(open("TRIB_2025_3"));
			TicketBaiSubmissionWindow window = new TicketBaiSubmissionWindow(app);
			window.sendPanel.first();
			assertEquals(2, window.sentPanel.getTable().table.getRowCount());
			// The reply view sits in the send panel's component 1, which is a tab pane. Its first
			// tab is a split pane with the XML view on the right.
			XmlViewPanel view = (XmlViewPanel) ((SplitPane) ((JTabbedPane) window.sendPanel.getPanel().getComponent(1)).getComponentAt(0)).getRightComponent();
			assertTrue(((String) view.display.getObject()).contains("<Estado>00</Estado>"), (String) view.display.getObject());
		} finally {
			app.dispose();
		}
	}

	/** El CRC-8 del código TBAI del ejemplo de las especificaciones de TicketBAI. */
	@Test
	void ticketBaiCrc() {
		// The CRC covers the code up to and including its last dash and is returned as a
		// three-digit decimal string.
		assertEquals("237", CrcCalculator.calculate("TBAI-00000006Y-251019-btFpwP8dcLGAF-"));
	}

	@Test
	void facturaeWritesSignedInvoiceXml() throws Exception {
		// The Facturae XML is built by calling IVAREP_XML directly on company 4's database, with
		// no child JVM. ERRORES is null when the invoice could be built.
		try (Connection con = open("TRIB_2025_4"); PreparedStatement ps = con.prepareStatement("CALL IVAREP_XML (2025,'A',1)")) {
			ResultSet rs = ps.executeQuery();
			assertTrue(rs.next());
			assertNull(rs.getString("ERRORES"));
			byte[] xml = rs.getBytes("FACTURA");
			String text = new String(xml, StandardCharsets.UTF_8);
			// InvoiceTotal is base 100 plus tax 21, and the item description comes from the
			// invoice's IVAREPLIN line.
			assertTrue(text.contains("<InvoiceSeriesCode>2025-A.</InvoiceSeriesCode>") && text.contains("<InvoiceTotal>121.00</InvoiceTotal>")
					&& text.contains("<ItemDescription>Servicio de prueba</ItemDescription>"), text);
			assertTrue(validSignature(xml));

			// Once the customer's Facturae bank is removed, the same call still returns an
			// invoice, with the same total and no transfer payment means.
			con.createStatement().executeUpdate("UPDATE CLIENTES SET FACEBANCO=NULL WHERE CODIGO=1");
			rs = ps.executeQuery();
			assertTrue(rs.next(), "un cliente sin banco de Facturae también tiene su factura");
			text = new String(rs.getBytes("FACTURA"), StandardCharsets.UTF_8);
			assertTrue(text.contains("<InvoiceTotal>121.00</InvoiceTotal>") && !text.contains("<PaymentMeans>04</PaymentMeans>"), text);
		}
	}

	/** Comprueba la firma XML (el documento puede ir comprimido con gzip) con el certificado de la empresa. */
	private static boolean validSignature(byte[] xml) throws Exception {
		InputStream in = new ByteArrayInputStream(xml);
		// Only the first byte of the gzip magic number (0x1f) decides whether the bytes are
		// decompressed before parsing.
		Document doc = XmlResponse.newDocumentBuilder().parse(xml[0] == 0x1f ? new GZIPInputStream(in) : in);
		// The public key comes from the same client.p12 that createDatabases stored in
		// PARKEYSTORE, which is the key the program signs with.
		ClientIdentity company = new ClientIdentity(Files.readAllBytes(new File(KEYS, "client.p12").toPath()), TaxServices.PASSWORD);
		DOMValidateContext ctx = new DOMValidateContext(company.getCertificate().getPublicKey(),
				doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
		// The SignedProperties element is registered with an Id attribute so that a signature
		// reference to it by Id can be resolved in the parsed DOM.
		ctx.setIdAttributeNS((Element) doc.getElementsByTagNameNS("http://uri.etsi.org/01903/v1.3.2#", "SignedProperties").item(0), null, "Id");
		ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
		return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx).validate(ctx);
	}

	/** JVM hija: los servicios tributarios y el correo en 127.0.0.1 y las sentencias dadas sobre la base de datos. */
	public static void main(String[] args) throws Exception {
		// The arguments are the key folder, the mail folder, the database name, and then either
		// "ventana" followed by statements, or the statements alone.
		new TaxServices(new File(args[0]), 443);
		new SmtpServer(2525, new File(args[1]));
		// The child runs in HOME (home/9), so the bare database name reaches the same databases
		// that open reaches as 9/<name>.
		try (Connection con = ConnectionFactory.connect("jdbc:bd4://" + args[2], "DBA", "SQL")) {
			if (args[3].equals("ventana"))
				sendFromWindow(con);
			// Statements start at index 4 when "ventana" takes index 3.
			for (int i = args[3].equals("ventana") ? 4 : 3; i < args.length; i++)
				try (PreparedStatement ps = con.prepareStatement(args[i])) {
					// A 30-second deadline limits how long VRFT_RUN is polled.
					long end = System.currentTimeMillis() + 30000;
					boolean again;
					do {
						ResultSet rs = ps.executeQuery();
						ResultSetMetaData md = rs.getMetaData();
						again = false;
						while (rs.next()) {
							StringBuilder row = new StringBuilder();
							for (int c = 1; c <= md.getColumnCount(); c++)
								row.append(md.getColumnLabel(c)).append('=').append(rs.getObject(c)).append(' ');
							System.out.println(row);
							// VRFT_RUN: hasta que el hilo de envío no deja registros pendientes.
							again = args[i].contains("VRFT_RUN") && rs.getInt("PENDIENTE") > 0 && rs.getString("ERROR") == null;
						}
						if (again)
							Thread.sleep(200);
					} while (again && System.currentTimeMillis() < end);
				} catch (SQLException e) {
					// A failing statement is printed rather than thrown, so the child still
					// reaches exit 0 and the parent sees "ERROR" in the output.
					System.out.println("ERROR " + e.getMessage());
				}
		}
		System.exit(0);
	}

	/**
	 * IVA / Repercutido / Envío a VERI*FACTU o a TicketBAI (InvoiceSendWindow): Aceptar en la serie (vacía) lista las
	 * facturas pendientes, y Aceptar con todas elegidas las envía, contestando "Sí"; escribe las pendientes y lo que muestra el envío.
	 */
	private static void sendFromWindow(Connection con) throws Exception {
		// The steps must keep this order: open and confirm the window, wait for the field to take
		// focus, list the pending invoices, queue the answer, and then select all and send.
		ReportLayoutTest.App app = new ReportLayoutTest.App();
		app.connect(con);
		InvoiceSendWindow window = new InvoiceSendWindow(app, new AccountingParams(con));
		EventQueue.invokeAndWait(() -> {
			app.setSize(900, 600);
			app.setVisible(true);
			window.confirm();
		});
		AppContextTest.waitFor(() -> window.panel.getFocusOwner() instanceof TextField ? window : null);
		EventQueue.invokeAndWait(() -> assertDoesNotThrow(window.panel::accept));
		System.out.println("PENDIENTES=" + window.panel.table.rows.size() + " " + window.panel.table.table.getValueAt(0, 3)); // y su fecha
		// The "Sí" answer is queued before the accept that asks for confirmation.
		RecordEditorsTest.answer("Sí");
		EventQueue.invokeAndWait(() -> {
			window.panel.table.table.selectAll(); // todas las de la lista
			assertDoesNotThrow(window.panel::accept);
		});
		// This waits up to 600 × 100 ms = 60 s for a "Cerrar" button. That is the same time run
		// gives the whole child, so a stalled send ends as the parent's timeout.
		for (int i = 0; i < 600 && VatMenuTest.find(app, JButton.class).stream().noneMatch(b -> b.getText().equals("Cerrar")); i++)
			Thread.sleep(100);
		EventQueue.invokeAndWait(() -> System.out.println(VatMenuTest.find(app, JTextArea.class).get(0).getText()
			+ VatMenuTest.find(app, StatusLabel2.class).get(0).getText()));
	}

	/**
	 * The child's classpath is this JVM's class path plus the URLs of a URLClassLoader, when that
	 * is the loader in use. The child's time zone is fixed at GMT+01:00, the zone the hash test
	 * uses.
	 */
	private static String run(String db, String... sql) throws Exception {
		StringBuilder cp = new StringBuilder(System.getProperty("java.class.path"));
		if (TaxSubmissionTest.class.getClassLoader() instanceof URLClassLoader)
			for (URL u : ((URLClassLoader) TaxSubmissionTest.class.getClassLoader()).getURLs())
				cp.append(File.pathSeparator).append(new File(u.toURI()));
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-ea",
				"-Djdk.net.hosts.file=" + new File(KEYS, "hosts"), "-Djavax.net.ssl.trustStore=" + new File(KEYS, "trust.p12"),
				"-Djavax.net.ssl.trustStorePassword=" + TaxServices.PASSWORD, "-Djavax.net.ssl.trustStoreType=PKCS12", "-Duser.timezone=GMT+01:00",
				"-cp", cp.toString(), TaxSubmissionTest.class.getName(), KEYS.getPath(), MAIL.getPath(), db));
		cmd.addAll(List.of(sql));
		File log = new File(MAIL.getParentFile(), "tax-child.txt"); // la salida, también si la JVM hija se queda esperando
		// Errors and output go to one log file, which is read after the child ends or is killed.
		Process p = new ProcessBuilder(cmd).directory(HOME).redirectErrorStream(true).redirectOutput(log).start();
		boolean ended = p.waitFor(60, TimeUnit.SECONDS);
		// A child that is still running after 60 s is killed. assertTrue(ended) is checked before
		// exitValue so that a timeout fails with the log instead of an exception.
		p.destroyForcibly();
		String out = Files.readString(log.toPath(), StandardCharsets.UTF_8);
		assertTrue(ended, out);
		assertEquals(0, p.exitValue(), out);
		return out;
	}

	private static Connection open(String db) throws SQLException {
		return ConnectionFactory.connect("jdbc:bd4://9/" + db, "DBA", "SQL");
	}
}
