/*
 * Drives the COBROS_MAIL procedure twice over JDBC, against a year database from TestDb and a
 * local SMTP server. The first call builds a batch from a filter array. The second call, given the
 * batch code, sends the mail. Between the two calls the test checks which collections joined the
 * batch and that no mail went out yet. The rows helper flattens a query result into one string, so
 * each table check is a single assertEquals.
 */
package accounting;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;
import java.util.List;

import lib.util.XArray;
import org.junit.jupiter.api.Test;
import smtp.SmtpServer;

/** COBROS_MAIL como lo llama MailSendTask: crea el envío con los cobros pendientes y después lo manda al servidor SMTP de PARIVA. */
class CollectionMailerTest {

	@Test
	void createsBatchAndMailsEachClient() throws Exception {
		// Port 0 lets SmtpServer take a free port. That port is then written into PARIVA, so the
		// procedure talks to this server.
		try (SmtpServer smtp = new SmtpServer(0, null); Connection con = TestDb.create("MAILCOB_2025_1", "year");
				Statement st = con.createStatement()) {
			// Client 1 has an e-mail and three collections, one of them settled (SITUACION '2'
			// with FECHAPAG). Client 2 has no e-mail. The template mixes a literal '%' with a '%s'
			// placeholder, and document 'F<2>' holds markup characters; the body check shows how
			// both are rendered.
			for (String sql : new String[] {
				"UPDATE PARIVA SET MAILFROM='cobros@empresa.test',MAILSMTP='127.0.0.1',MAILPORT=" + smtp.getPort() + ",MAILUSER='cobros'",
				"INSERT INTO FORMASPAGO (CODIGO,NOMBRE,TIPO) VALUES (1,'Giro',1)",
				"INSERT INTO FORCOBROSCARTA (CODIGO,NOMBRE,ASUNTO,TEXTO,TOTAL,DOCUMENTO,FECHAVEN,FECHADOC,IMPORTE,LENGUAJE,FFECHAEF)"
					+ " VALUES (1,'Recordatorio','Cobros pendientes','Tiene pendiente el 100%:\n%s','Total','Documento','Vencimiento','Fecha',"
					+ "'Importe','es','dd-MM-yyyy')",
				"INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,EMAIL) VALUES ('C',1,'Ana','ana@cliente.test')",
				"INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('C',2,'Luis')",
				"INSERT INTO CLIENTES (CODIGO) VALUES (1)", "INSERT INTO CLIENTES (CODIGO) VALUES (2)",
				"INSERT INTO COBROS (CODIGO,CLIENTE,FECHAVEN,FECHADOC,DOCUMENTO,IMPORTE,FORMAPAGO) VALUES (1,1,'31-03-2025','01-03-2025','F-1',100,1)",
				"INSERT INTO COBROS (CODIGO,CLIENTE,FECHAVEN,FECHADOC,DOCUMENTO,IMPORTE,FORMAPAGO) VALUES (2,1,'30-04-2025','01-03-2025','F<2>',50.5,1)",
				"INSERT INTO COBROS (CODIGO,CLIENTE,FECHAVEN,FECHADOC,DOCUMENTO,IMPORTE,FORMAPAGO,SITUACION,FECHAPAG)"
					+ " VALUES (3,1,'31-03-2025','01-03-2025','F-3',70,1,'2','31-03-2025')",
				"INSERT INTO COBROS (CODIGO,CLIENTE,FECHAVEN,FECHADOC,DOCUMENTO,IMPORTE,FORMAPAGO) VALUES (4,2,'31-03-2025','01-03-2025','F-4',20,1)"})
				st.executeUpdate(sql);
			// The password is bound as an ISO-8859-1 byte array through a parameter instead of
			// being written into the SQL text.
			try (PreparedStatement ps = con.prepareStatement("UPDATE PARIVA SET MAILPASS=? WHERE CODIGO=1")) {
				ps.setObject(1, "clave".getBytes(StandardCharsets.ISO_8859_1));
				ps.executeUpdate();
			}

			Integer batch;
			try (PreparedStatement call = con.prepareStatement("CALL COBROS_MAIL (?)")) {
				// Nineteen positional filter values: the first is 1 and every other one is null or
				// false.
				XArray filters = new XArray();
				for (Object v : new Object[] {1, null, null, null, null, null, false, false, false, null, false, false, false, false,
					false, null, null, false, null})
					filters.add(v);
				call.setObject(1, filters);
				// The result of the filter call is discarded. A second call with a null argument
				// returns a row whose CODIGO is the new batch.
				call.executeQuery().close();
				call.setObject(1, null);
				ResultSet rs = call.executeQuery();
				assertTrue(rs.next());
				batch = (Integer) rs.getObject("CODIGO");
			}
			// Collections 1 and 2 of client 1 and collection 4 of client 2 join the batch. Settled
			// collection 3 is left out, and creating the batch sends nothing.
			assertEquals("1,1 1,2 2,4", rows(st, "SELECT CLIENTE,COBRO FROM COBROSMAILVTO WHERE CODIGO=" + batch + " ORDER BY CLIENTE,COBRO"));
			assertTrue(smtp.getMessages().isEmpty());

			try (PreparedStatement call = con.prepareStatement("CALL COBROS_MAIL (?)")) {
				XArray args = new XArray();
				args.add(batch);
				// A one-element array holding the batch code is the call that sends the mail.
				call.setObject(1, args);
				call.executeQuery().close();
			}
			List<SmtpServer.Message> mails = smtp.getMessages();
			// Only one message, because client 2 has no EMAIL.
			assertEquals(1, mails.size());
			SmtpServer.Message mail = mails.get(0);
			assertEquals("cobros", mail.user());
			assertEquals(List.of("ana@cliente.test"), mail.to());
			assertTrue(mail.data().contains("Subject: Cobros pendientes"));
			// The body starts after the first blank line of the raw message and is MIME Base64,
			// decoded here as UTF-8.
			String body = new String(Base64.getMimeDecoder().decode(mail.data().substring(mail.data().indexOf("\r\n\r\n") + 4).trim()),
				StandardCharsets.UTF_8);
			assertTrue(body.startsWith("<html>Tiene pendiente el 100%:<br>"), body);
			// The newline became <br> and '<' '>' are escaped as entities. The total is 100 + 50.5
			// = 150,50, with a decimal comma and a non-breaking space before the euro sign.
			assertTrue(body.contains("31-03-2025") && body.contains("F&lt;2&gt;") && body.contains("150,50&nbsp;€"), body);
			assertFalse(body.contains("F-3"), body);
			// Outcome per client: client 1 sent with no error, client 2 not sent with the missing
			// e-mail message.
			assertEquals("1,true,null 2,false,No se ha definido el e-mail.",
				rows(st, "SELECT CLIENTE,ENVIADO,ERROR FROM COBROSMAILSUJ WHERE CODIGO=" + batch + " ORDER BY CLIENTE"));
		}
	}

	/**
	 * Joins columns with commas and rows with single spaces, so rows (1,1) and (1,2) give "1,1
	 * 1,2". A SQL NULL from getString is appended as the word "null".
	 */
	private static String rows(Statement st, String sql) throws Exception {
		StringBuilder b = new StringBuilder();
		try (ResultSet rs = st.executeQuery(sql)) {
			while (rs.next()) {
				b.append(b.length() > 0 ? " " : "");
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					b.append(i > 1 ? "," : "").append(rs.getString(i));
			}
		}
		return b.toString();
	}
}
