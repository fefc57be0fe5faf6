/*
 * Creates the tables for e-mail sending and per-user settings. upgrade calls three builders over
 * one statement, closed at the end. They make the SAVEDATA store, the PARPERSONAL mail settings
 * and the ENVIOMAIL queue with its ENVIOMAILDIR recipients. ENVIOMAIL is created before
 * ENVIOMAILDIR because ENVIOMAILDIR's foreign key references it.
 */
package accounting;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Soporte para enviar por e-mail y configuración específica por usuario
 */
public class MailSetupMigration extends DbAccess {

	@Override
	public void upgrade() throws SQLException {
		try (Statement st=createStatement()) {
			createSavedataTable(st);
			createMailSettingsTables(st);
			createMailQueueTables(st);
		}
	}
	
	private void createSavedataTable(Statement st) throws SQLException {
		StringBuilder sql=new StringBuilder("CREATE TABLE SAVEDATA (");
		sql.append("TYPE CHAR(15) NOT NULL,");
		sql.append("CODE INTEGER  NOT NULL,");
		sql.append("NAME CHAR(45) NOT NULL,");
		sql.append("DATA STRUCT   NOT NULL,");
		sql.append("PRIMARY KEY (TYPE,CODE),");
		// TYPE and CODE form the key, and this UNIQUE contains both of them. It never rejects a
		// row and only adds a key by NAME within a TYPE.
		sql.append("UNIQUE (TYPE,NAME,CODE))");
		st.executeUpdate(sql.toString());
	}
	
	private void createMailSettingsTables(Statement st) throws SQLException {
		StringBuilder sql=new StringBuilder("CREATE TABLE PARPERSONAL (");
		sql.append("CODIGO    INTEGER NOT NULL,");
		sql.append("MAILFROM  CHAR(120),");
		sql.append("MAILSMTP  CHAR(40),");
		sql.append("MAILPORT  INTEGER,");
		sql.append("MAILSECUR CHAR,");
		sql.append("MAILTRUST BIT NOT NULL,");
		sql.append("MAILUSER  CHAR(40),");
		sql.append("MAILPASS  LONG BINARY,");
		sql.append("PRIMARY KEY (CODIGO))");
		st.executeUpdate(sql.toString());
		st.executeUpdate("COMMENT ON PARPERSONAL.MAILSECUR IS 'T:TLS, S:SSL'");
		st.executeUpdate("COMMENT ON PARPERSONAL.MAILTRUST IS 'Comprobar certificado'");
	}
	
	private void createMailQueueTables(Statement st) throws SQLException {
		StringBuilder sql=new StringBuilder("CREATE TABLE ENVIOMAIL (");
		sql.append("CODIGO  INTEGER NOT NULL,");
		sql.append("FECHA   DATE NOT NULL,");
		sql.append("EMAIL   CHAR(120) NOT NULL,");
		sql.append("EMLFILE INTEGER NOT NULL,");
		sql.append("ERRORES LONG CHAR,");
		sql.append("PRIMARY KEY (CODIGO),");
		// FILES must already exist. Deleting the referenced file row deletes the queued mail, and
		// through ENVIOMAILDIR's cascade also its recipient rows.
		sql.append("FOREIGN KEY (EMLFILE) REFERENCES FILES ON DELETE CASCADE)");
		st.executeUpdate(sql.toString());
		sql.setLength(0);
		sql.append("CREATE TABLE ENVIOMAILDIR (");
		sql.append("CODIGO  INTEGER NOT NULL,");
		sql.append("CONTIP  CHAR NOT NULL,");
		sql.append("CONCOD  INTEGER NOT NULL,");
		sql.append("EMAIL   CHAR(120) NOT NULL,");
		sql.append("ENVIADO BIT NOT NULL,");
		sql.append("PRIMARY KEY (CODIGO,CONTIP,CONCOD),");
		sql.append("FOREIGN KEY (CODIGO) REFERENCES ENVIOMAIL ON DELETE CASCADE,");
		// A recipient row is also removed when its contact in CONTACTOS is deleted.
		sql.append("FOREIGN KEY (CONTIP,CONCOD) REFERENCES CONTACTOS ON DELETE CASCADE,");
		sql.append("UNIQUE (CODIGO,EMAIL,CONTIP,CONCOD),");
		// Both UNIQUE constraints contain the whole primary key, so they only add keys by EMAIL or
		// by ENVIADO within one CODIGO.
		sql.append("UNIQUE (CODIGO,ENVIADO,CONTIP,CONCOD))");
		st.executeUpdate(sql.toString());
	}

}
