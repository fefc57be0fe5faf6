/*
 * Prepares e-mailing of the 347. upgrade runs two steps over one statement that try-with-resources
 * closes. The first adds subject and body columns to PARIVA with default texts. The second creates
 * the header table IVA347MAIL and its per-subject line table IVA347MAILSUJ.
 */
package accounting;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Campos y tablas para enviar el 347 por e-mail
 */
public class Mail347Migration extends DbAccess {

	@Override
	public void upgrade() throws SQLException {
		try (Statement st=createStatement()) {
			addMail347SubjectColumns(st);
			createMail347Tables(st);
		}
	}
	
	private void addMail347SubjectColumns(Statement st) throws SQLException {
		st.executeUpdate("ALTER TABLE PARIVA (ADD "
			+"48 MAIL347SUBJ CHAR(40),"
			+"ADD 49 MAIL347TEXT LONG CHAR)");
		st.executeUpdate("COMMENT ON PARIVA.MAIL347SUBJ IS 'Asunto del e-mail para el 347'");
		// Only the PARIVA row with CODIGO=1 gets the default texts; any other row keeps both new
		// columns null. The texts are bound as parameters, so their accents and newlines never
		// enter the SQL text.
		try (PreparedStatement ps=prepareStatement("UPDATE PARIVA SET MAIL347SUBJ=?,MAIL347TEXT=? WHERE CODIGO=1")) {
			ps.setObject(1,"Información sobre la liquidación 347");
			// The body holds a single %s placeholder between blank lines.
			ps.setObject(2,"Esta es la información sobre la liquidación 347 de su entidad:\n\n%s\n\nSaludos");
			ps.executeUpdate();
		}
	}
	
	private void createMail347Tables(Statement st) throws SQLException {
		StringBuilder sql=new StringBuilder("CREATE TABLE IVA347MAIL (");
		sql.append("CODIGO   INTEGER NOT NULL,");
		sql.append("FECHA    DATE NOT NULL,");
		sql.append("ANYO     INTEGER NOT NULL,");
		sql.append("TIPOIVA  CHAR NOT NULL,");
		sql.append("EFECTIVO CHAR,");
		sql.append("FECHADOC BIT NOT NULL,");
		sql.append("PRIMARY KEY (CODIGO))");
		// IVA347MAIL has to exist before IVA347MAILSUJ, whose foreign key references it.
		st.executeUpdate(sql.toString());
		st.executeUpdate("COMMENT ON IVA347MAIL.TIPOIVA IS 'R:repercutido, S:soportado'");
		st.executeUpdate("COMMENT ON IVA347MAIL.FECHA IS 'Fecha de envío'");	
		// Clears the builder; otherwise the second CREATE would be appended after the first.
		sql.setLength(0);
		// Incluir DNI/CIF del cliente en IVA347MAILSUJ. Al no tener restricciones
		// puede haber varios sujetos con el mismo DNI/CIF
		sql.append("CREATE TABLE IVA347MAILSUJ (");
		sql.append("CODIGO      INTEGER NOT NULL,");
		sql.append("NUMERO      INTEGER NOT NULL,");
		sql.append("NOMBREF     CHAR(40) NOT NULL,");
		sql.append("DNICIF      CHAR(15),");
		sql.append("EMAIL       CHAR(120),");
		sql.append("CONSUMO     DECIMAL(2) NOT NULL,");
		sql.append("CONSUMO1    DECIMAL(2) NOT NULL,");
		sql.append("CONSUMO2    DECIMAL(2) NOT NULL,");
		sql.append("CONSUMO3    DECIMAL(2) NOT NULL,");
		sql.append("CONSUMO4    DECIMAL(2) NOT NULL,");
		sql.append("ALQUILER    DECIMAL(2) NOT NULL,");
		sql.append("TRANSMISION DECIMAL(2) NOT NULL,");
		sql.append("EFECTIVO    DECIMAL(2) NOT NULL,");
		sql.append("TOTALRECC   DECIMAL(2) NOT NULL,");
		sql.append("ENVIADO     BIT NOT NULL,");
		sql.append("ERROR       LONG CHAR,");
		sql.append("PRIMARY KEY (CODIGO,NUMERO),");
		// Deleting a header row also deletes all of its subject lines.
		sql.append("FOREIGN KEY (CODIGO) REFERENCES IVA347MAIL ON DELETE CASCADE,");
		// Each UNIQUE ends with CODIGO and NUMERO, which the primary key already makes unique.
		// These constraints can never reject a row the key accepts and only add keys on DNICIF,
		// ENVIADO or NOMBREF within one CODIGO.
		sql.append("UNIQUE (CODIGO,DNICIF,NUMERO),");
		sql.append("UNIQUE (CODIGO,ENVIADO,NUMERO),");
		sql.append("UNIQUE (CODIGO,NOMBREF,NUMERO))");
		st.executeUpdate(sql.toString());
	}    
}
