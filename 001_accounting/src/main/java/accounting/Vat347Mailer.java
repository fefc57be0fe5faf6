package accounting;

import bd4.jdbc.SQLRow;
import bd4.jdbc.TypedDbSession;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.SmtpMailer;
import lib.util.SmtpSession;
import lib.util.SystemInfo;
import lib.util.XArray;
import lib.util.XDate;

/**
 * Procedimiento IVA_347_MAIL: cartas del modelo 347 por correo electrónico. Con (año, R o S, efectivo S o N, por
 * fecha de documento) crea un envío (IVA347MAIL) con un sujeto (IVA347MAILSUJ) por cada declarado del 347 de ese
 * registro (INF_IVA_347, Vat347Report), con sus importes y su correo; con (código) manda a los sujetos pendientes de
 * ese envío el asunto y el texto de PARIVA (MAIL347SUBJ, MAIL347TEXT; "%s" en el texto es el sitio de los importes)
 * con el importe anual, el de cada trimestre y, con efectivo S, el cobrado o pagado en metálico, por el servidor de
 * correo de PARIVA, y anota en cada uno si se ha enviado o el error. Devuelve el código del envío.
 */
public class Vat347Mailer extends TypedDbSession {

	private SQLRow result;

	public Vat347Mailer() {
		defineRowType("CODIGO INTEGER");
	}

	@Override
	public void executeBatch(XArray args) throws SQLException {
		XArray a = (XArray) args.get(0);
		// With a single argument it is the code of an existing batch, whose pending subjects are
		// sent. Any other argument list creates a new batch and sends nothing. The batch code is
		// returned either way.
		Integer code = a.size() == 1 ? a.getInteger(0) : create(a);
		if (a.size() == 1)
			send(code);
		result = newRow();
		result.set("CODIGO", code);
	}

	private Integer create(XArray a) throws SQLException {
		int code;
		try (PreparedStatement st = prepareStatement("SELECT MAX(CODIGO) FROM IVA347MAIL")) {
			ResultSet rs = st.executeQuery();
			// On an empty table MAX returns one row holding NULL, and getInt reads that as 0, so
			// the first batch gets code 1.
			code = rs.next() ? rs.getInt(1) + 1 : 1;
		}
		try (PreparedStatement st = prepareInsert("IVA347MAIL", "CODIGO", "FECHA", "ANYO", "TIPOIVA", "EFECTIVO", "FECHADOC")) {
			// The document-date flag is stored as true only for Boolean.TRUE; null or any other
			// value is stored as false.
			Object[] values = { code, new XDate(), a.get(0), a.get(1), a.get(2), Boolean.TRUE.equals(a.get(3)) };
			for (int i = 0; i < values.length; i++)
				st.setObject(i + 1, values[i]);
			st.executeUpdate();
		}
		String[] columns = { "NOMBREF", "DNICIF", "EMAIL", "CONSUMO", "CONSUMO1", "CONSUMO2", "CONSUMO3", "CONSUMO4", "ALQUILER", "TRANSMISION",
			"EFECTIVO", "TOTALRECC" };
		try (Vat347Report report = new Vat347Report();
				PreparedStatement st = prepareInsert("IVA347MAILSUJ", "CODIGO", "NUMERO", "ENVIADO", "NOMBREF", "DNICIF", "EMAIL", "CONSUMO",
					"CONSUMO1", "CONSUMO2", "CONSUMO3", "CONSUMO4", "ALQUILER", "TRANSMISION", "EFECTIVO", "TOTALRECC")) {
			report.shareConnection(this);
			// The report receives the year, the type and the document-date flag. The cash flag in
			// a.get(2) is only stored on the batch and read when sending.
			report.executeBatch(XArray.valueOf(a.get(0), a.get(1), a.get(3)));
			int n = 0;
			for (SQLRow r; (r = report.nextRow()) != null;) {
				st.setObject(1, code);
				// Subjects are numbered 1, 2, 3… in report order within the batch. They start
				// unsent so that send picks them up.
				st.setObject(2, ++n);
				st.setObject(3, false);
				for (int i = 0; i < columns.length; i++)
					st.setObject(i + 4, r.get(columns[i]));
				st.executeUpdate();
			}
		}
		return code;
	}

	private void send(Integer code) throws SQLException {
		String subject, text, cash;
		SmtpMailer mailer;
		try (PreparedStatement st = prepareStatement("SELECT MAILFROM,MAILSMTP,MAILPORT,MAILSECUR,MAILTRUST,MAILUSER,MAILPASS,MAIL347SUBJ,"
				+ "MAIL347TEXT FROM PARIVA WHERE CODIGO=1"); PreparedStatement batch = prepareStatement("SELECT EFECTIVO FROM IVA347MAIL WHERE CODIGO=?")) {
			ResultSet rs = st.executeQuery();
			if (!rs.next())
				throw new SQLException("No se ha definido la configuración de IVA.");
			mailer = new SmtpMailer(rs.getString("MAILSMTP"), (Integer) rs.getObject("MAILPORT"), rs.getString("MAILUSER"), rs.getBytes("MAILPASS"),
				rs.getString("MAILSECUR"), rs.getBoolean("MAILTRUST"), rs.getString("MAILFROM"));
			subject = rs.getString("MAIL347SUBJ");
			text = rs.getString("MAIL347TEXT");
			batch.setObject(1, code);
			rs = batch.executeQuery();
			if (!rs.next())
				throw new SQLException("No existe el envío " + code + ".");
			cash = rs.getString(1);
		}
		// Subject and text are checked only after the configuration and the batch are known to
		// exist.
		if (subject == null || text == null)
			throw new SQLException("No se ha definido el asunto o el texto del e-mail del modelo 347.");
		MoneyFormat money = new MoneyFormat(13, 2);
		try (PreparedStatement st = prepareStatement("SELECT NUMERO,EMAIL,CONSUMO,CONSUMO1,CONSUMO2,CONSUMO3,CONSUMO4,EFECTIVO FROM IVA347MAILSUJ"
				+ " WHERE CODIGO=? AND ENVIADO=FALSE ORDER BY NUMERO");
				PreparedStatement mark = prepareStatement("UPDATE IVA347MAILSUJ SET ENVIADO=?,ERROR=? WHERE CODIGO=? AND NUMERO=?")) {
			// The server settings are validated before any subject is read or marked, so a bad
			// configuration leaves every subject pending.
			mailer.validate();
			st.setObject(1, code);
			ResultSet rs = st.executeQuery();
			// One SMTP session serves every pending subject.
			try (SmtpSession session = mailer.connect()) {
				while (rs.next()) {
					// The formatted amounts are trimmed to drop the padding from the fixed-width
					// format.
					StringBuilder amounts = new StringBuilder("Importe anual: " + money.format(rs.getBigDecimal("CONSUMO")).trim() + "\n");
					for (int q = 1; q <= 4; q++)
						amounts.append("Trimestre " + q + ": " + money.format(rs.getBigDecimal("CONSUMO" + q)).trim() + "\n");
					BigDecimal metal = rs.getBigDecimal("EFECTIVO");
					if ("S".equals(cash) && metal.signum() != 0)
						amounts.append("Importe en metálico: " + money.format(metal).trim() + "\n");
					String error = null;
					// Any failure for one subject is recorded as its error and the loop goes on.
					// That subject stays unsent and is retried on the next send of the batch.
					try {
						if (rs.getString("EMAIL") == null)
							throw new SQLException("No se ha definido el e-mail.");
						// Every "%s" in the text is replaced by the amounts. Without a "%s", the
						// amounts follow the text after a blank line.
						session.send(rs.getString("EMAIL"), subject, text.contains("%s") ? text.replace("%s", amounts) : text + "\n\n" + amounts);
					} catch (Exception e) {
						error = SystemInfo.errorMessage(e);
					}
					mark.setObject(1, error == null);
					mark.setObject(2, error);
					mark.setObject(3, code);
					mark.setObject(4, rs.getObject("NUMERO"));
					mark.executeUpdate();
				}
			}
		} catch (IOException e) {
			throw SystemInfo.toSQLException(e);
		}
	}

	@Override
	public SQLRow nextRow() {
		// The result row is returned once; later calls return null.
		SQLRow row = result;
		result = null;
		return row;
	}
}
