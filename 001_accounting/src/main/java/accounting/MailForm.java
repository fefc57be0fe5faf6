package accounting;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import lib.util.SmtpMailer;
import lib.util.SmtpSession;
import lib.util.SystemInfo;
import lib.util.XArray;
import lib.util.XDate;

/**
 * CALL FRM_ENVIOMAIL: los envíos de e-mail a contactos (ENVIOMAIL) de MailSendAction y de su registro (MailSendingsForm).
 * Al dar de alta un envío (datos extra: ASUNTO, TEXTO y DESTINOS, una lista de [tipo, código] de contactos) se guarda el
 * mensaje como fichero .eml del almacén de documentos (FILES, ver PathUtils), los destinatarios con su e-mail en
 * ENVIOMAILDIR, y se manda a cada uno con la configuración de correo de la empresa (PARIVA, MailConfigForm); el remitente
 * (EMAIL) es el de esa configuración. Al modificarlo se manda de nuevo a los que falten. Los enviados quedan marcados y
 * los errores, en ERRORES. Al borrarlo se borran sus destinatarios; el fichero lo quita la depuración de documentos.
 */
public class MailForm extends BaseRegister {

	/** El servidor de correo de la configuración de la empresa. */
	static SmtpMailer mailer(Connection con) throws SQLException {
		try (PreparedStatement st = con.prepareStatement(
				"SELECT MAILFROM,MAILSMTP,MAILPORT,MAILSECUR,MAILTRUST,MAILUSER,MAILPASS FROM PARIVA WHERE CODIGO=1")) {
			ResultSet rs = st.executeQuery();
			if (!rs.next())
				throw new SQLException("No se ha configurado el envío de e-mail.");
			return new SmtpMailer(rs.getString("MAILSMTP"), (Integer)rs.getObject("MAILPORT"), rs.getString("MAILUSER"),
				rs.getBytes("MAILPASS"), rs.getString("MAILSECUR"), rs.getBoolean("MAILTRUST"), rs.getString("MAILFROM"));
		}
	}

	@Override
	public void loadTable() throws SQLException {
		openTable("ENVIOMAIL", "CODIGO", true);
	}

	@Override
	public void save() throws SQLException {
		Map<?, ?> data = (Map<?, ?>)getParameters();
		XArray recipients = (XArray)data.get("DESTINOS");
		if (recipients == null || recipients.isEmpty())
			throw new SQLException("Elija los contactos a los que se envía el e-mail.");
		String subject = (String)data.get("ASUNTO"), text = (String)data.get("TEXTO");
		if (getRow().get("FECHA") == null)
			setField("FECHA", new XDate());
		try (PreparedStatement st = prepareStatement("SELECT MAILFROM FROM PARIVA WHERE CODIGO=1")) {
			ResultSet rs = st.executeQuery();
			setField("EMAIL", rs.next() ? rs.getString(1) : null);
		}
		if (getRow().get("EMAIL") == null)
			throw new SQLException("No se ha indicado el remitente del e-mail.");
		try (DocNumberSource numbers = new DocNumberSource()) {
			numbers.shareConnection(this);
			setField("CODIGO", numbers.nextNumber(true, "ENVIOMAIL", "CODIGO"));
			setField("EMLFILE", numbers.nextNumber(true, "FILES", "CODE"));
		}
		String name = getUrl().replace('/', '_') + "_envio_" + getRow().get("CODIGO") + ".eml";
		try (PreparedStatement st = prepareInsert("FILES", "CODE", "NAME")) {
			st.setObject(1, getRow().get("EMLFILE"));
			st.setObject(2, name);
			st.executeUpdate();
		}
		String eml = "From: " + getRow().get("EMAIL") + "\r\nSubject: " + subject + "\r\nContent-Type: text/"
			+ (text.regionMatches(true, 0, "<html", 0, 5) ? "html" : "plain") + "; charset=UTF-8\r\n\r\n" + text;
		try {
			File file = emlFile();
			file.getParentFile().mkdirs();
			Files.writeString(file.toPath(), eml, StandardCharsets.UTF_8);
		}
		catch (IOException ex) {
			throw SystemInfo.toSQLException(ex);
		}
		super.save();
		try (PreparedStatement email = prepareStatement("SELECT EMAIL FROM CONTACTOS WHERE TIPO=? AND CODIGO=?");
				PreparedStatement insert = prepareInsert("ENVIOMAILDIR", "CODIGO", "CONTIP", "CONCOD", "EMAIL", "ENVIADO")) {
			for (Object item : recipients) {
				XArray contact = (XArray)item;
				email.setObject(1, contact.get(0));
				email.setObject(2, contact.get(1));
				ResultSet rs = email.executeQuery();
				String address = rs.next() ? rs.getString(1) : null;
				if (address == null)
					throw new SQLException("El contacto " + contact.get(0) + contact.get(1) + " no tiene e-mail.");
				insert.setObject(1, getRow().get("CODIGO"));
				insert.setObject(2, contact.get(0));
				insert.setObject(3, contact.get(1));
				insert.setObject(4, address);
				insert.setObject(5, false);
				insert.executeUpdate();
			}
		}
		send(subject, text);
	}

	/** Manda de nuevo el mensaje guardado a los destinatarios a los que no se envió. */
	@Override
	public void update() throws SQLException {
		super.update();
		String eml;
		try {
			eml = Files.readString(emlFile().toPath(), StandardCharsets.UTF_8);
		}
		catch (IOException ex) {
			throw SystemInfo.toSQLException(ex);
		}
		int body = eml.indexOf("\r\n\r\n"), subject = eml.indexOf("\r\nSubject: ") + 11;
		send(eml.substring(subject, eml.indexOf("\r\n", subject)), eml.substring(body + 4));
	}

	/** El fichero del mensaje en el almacén de documentos. */
	private File emlFile() throws SQLException {
		try (PreparedStatement st = prepareStatement("SELECT NAME FROM FILES WHERE CODE=?")) {
			st.setObject(1, getRow().get("EMLFILE"));
			ResultSet rs = st.executeQuery();
			if (!rs.next())
				throw new SQLException("No existe el mensaje del envío " + getRow().get("CODIGO") + ".");
			String prefix = PathUtils.toPrefix(getUrl());
			return new File(PathUtils.buildPath(FileDebugger.filesDir + File.separator + prefix, (Integer)getRow().get("EMLFILE"),
				rs.getString(1)));
		}
	}

	/** Manda el mensaje a los destinatarios pendientes; los errores de la conexión o de cada uno van a ERRORES. */
	private void send(String subject, String text) throws SQLException {
		StringBuilder errors = new StringBuilder();
		try (PreparedStatement pending = prepareStatement("SELECT CONTIP,CONCOD,EMAIL FROM ENVIOMAILDIR WHERE CODIGO=? AND ENVIADO=FALSE"
					+ " ORDER BY CODIGO,CONTIP,CONCOD");
				PreparedStatement sent = prepareStatement("UPDATE ENVIOMAILDIR SET ENVIADO=TRUE WHERE CODIGO=? AND CONTIP=? AND CONCOD=?");
				SmtpSession session = mailer(getConnection()).connect()) {
			pending.setObject(1, getRow().get("CODIGO"));
			ResultSet rs = pending.executeQuery();
			while (rs.next()) {
				try {
					session.send(rs.getString("EMAIL"), subject, text);
				}
				catch (IOException ex) {
					errors.append(rs.getString("EMAIL")).append(": ").append(SystemInfo.messageOf(ex)).append('\n');
					continue;
				}
				sent.setObject(1, getRow().get("CODIGO"));
				sent.setObject(2, rs.getObject("CONTIP"));
				sent.setObject(3, rs.getObject("CONCOD"));
				sent.executeUpdate();
			}
		}
		catch (IOException | IllegalArgumentException ex) {
			errors.append(SystemInfo.messageOf(ex));
		}
		setField("ERRORES", errors.length() == 0 ? null : errors.toString().trim());
		try (PreparedStatement st = prepareStatement("UPDATE ENVIOMAIL SET ERRORES=? WHERE CODIGO=?")) {
			st.setObject(1, getRow().get("ERRORES"));
			st.setObject(2, getRow().get("CODIGO"));
			st.executeUpdate();
		}
	}
}
