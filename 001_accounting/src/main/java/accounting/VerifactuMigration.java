/*
 * Upgrades the database schema for VERI*FACTU submissions, replacing the separate SII and TBAI
 * flags with one pending-submission column and one tax configuration code. upgrade first reads the
 * old PARIVA and series flags and then marks the invoices that should not stay pending. Only after
 * that does it drop the columns it read, because each later step needs the earlier values. It then
 * adds the collections mailing tables and the VERI*FACTU submission chain tables. All steps share
 * one Statement, and PreparedStatements handle the per-row updates.
 */
package accounting;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class VerifactuMigration extends DbAccess {

	@Override
	public void upgrade() throws SQLException {
		try (Statement stmt = createStatement()) {
			// Both flags are read before alterParivaConfig drops SIIPROD and TBAI from PARIVA, and
			// they steer every later branch.
			final boolean pendingSii = hasPendingSii(stmt);
			final boolean tbaiEnabled = hasTbaiEnabled(stmt);

			if (pendingSii || tbaiEnabled) {
				markPendingInvoices(stmt, pendingSii, tbaiEnabled);
			}
			if (pendingSii) {
				markPendingSupplierInvoices(stmt);
			}

			alterParivaConfig(stmt, pendingSii, tbaiEnabled);
			// The series flags SIIOK and TBAI can only be dropped here, after markPendingInvoices
			// and markPendingSupplierInvoices have read them.
			stmt.executeUpdate("ALTER TABLE IVASREP (DROP SIIOK,DROP TBAI)");
			stmt.executeUpdate("ALTER TABLE IVASSOP (DROP SIIOK)");
			// IVAREP keeps pending values if either system was active, but IVASOP only for SII,
			// since supplier invoices are marked only when SII is pending.
			alterIvarepTribPdt(stmt, pendingSii || tbaiEnabled);
			alterIvasopTribPdt(stmt, pendingSii);

			alterForCobrosCarta(stmt);
			alterClientesForCobros(stmt);
			createCobrosMail(stmt);

			dropSiiEnvios(stmt);
			createVrftTables(stmt);
		}
	}

	/**
	 * Returns false at once when SIIPROD in PARIVA row 1 is false. Otherwise it returns true when
	 * at least one issued or supplier series has SIIOK set. Reading only the first row of each
	 * query is enough to show that such a series exists.
	 */
	private boolean hasPendingSii(Statement stmt) throws SQLException {
		// SII en producción y activo en alguna serie de emitidas o soportadas
		try (ResultSet rs = stmt.executeQuery("SELECT SIIPROD FROM PARIVA WHERE CODIGO=1")) {
			rs.next();
			if (!rs.getBoolean(1))
				return false;
		}
		boolean repPending;
		try (ResultSet rs = stmt.executeQuery("SELECT SIIOK FROM IVASREP WHERE SIIOK ORDER BY CODIGO")) {
			repPending = rs.next();
		}
		boolean sopPending;
		try (ResultSet rs = stmt.executeQuery("SELECT SIIOK FROM IVASSOP WHERE SIIOK ORDER BY CODIGO")) {
			sopPending = rs.next();
		}
		return repPending || sopPending;
	}

	private boolean hasTbaiEnabled(Statement stmt) throws SQLException {
		try (ResultSet rs = stmt.executeQuery("SELECT TBAI FROM PARIVA WHERE CODIGO=1")) {
			rs.next();
			return rs.getBoolean("TBAI");
		}
	}

	// Marca con SIIENVIO las facturas emitidas que no quedan pendientes de envío
	private void markPendingInvoices(Statement stmt, boolean pendingSii, boolean tbaiEnabled) throws SQLException {
		// Series excluidas del SII o de TBAI
		try (PreparedStatement pstmt = prepareStatement("UPDATE IVAREP SET SIIENVIO=TRUE WHERE SERIE=?");
				ResultSet rs = stmt.executeQuery("SELECT CODIGO,SIIOK,TBAI FROM IVASREP ORDER BY CODIGO")) {
			while (rs.next()) {
				// A series is excluded when its system is active but the series is not enabled for
				// it. Example: with SII pending and TBAI off, every invoice in a series with SIIOK
				// false is marked, while a series with SIIOK true leaves its invoices pending.
				if ((pendingSii && !rs.getBoolean("SIIOK")) || (tbaiEnabled && !rs.getBoolean("TBAI"))) {
					pstmt.setObject(1, rs.getString("CODIGO"));
					pstmt.executeUpdate();
				}
			}
		}

		if (tbaiEnabled) {
			// Facturas con TBAIENV a falso
			try (PreparedStatement pstmt = prepareStatement("UPDATE IVAREP SET SIIENVIO=TRUE WHERE ANYO=? AND SERIE=? AND NUMERO=?");
					ResultSet rs = stmt.executeQuery("SELECT ANYO,SERIE,NUMERO FROM IVAREP ORDER BY TBAIENV,ANYO,SERIE,NUMERO INDEX TBAIENV=FALSE")) {
				while (rs.next()) {
					// Copies ANYO, SERIE and NUMERO from result columns 1 to 3 into parameters 1
					// to 3 in the same order, so the update targets exactly that invoice.
					for (int i = 1, j = 1; i <= 3; i++)
						pstmt.setObject(j++, rs.getString(i));
					pstmt.executeUpdate();
				}
			}
		}
	}

	// Marca con SIIENVIO las facturas soportadas de las series excluidas del SII
	private void markPendingSupplierInvoices(Statement stmt) throws SQLException {
		try (PreparedStatement pstmt = prepareStatement("UPDATE IVASOP SET SIIENVIO=TRUE WHERE SERIE=?");
				ResultSet rs = stmt.executeQuery("SELECT CODIGO FROM IVASSOP WHERE NOT SIIOK ORDER BY CODIGO")) {
			while (rs.next()) {
				pstmt.setObject(1, rs.getObject("CODIGO"));
				pstmt.executeUpdate();
			}
		}
	}

	private void alterParivaConfig(Statement stmt, boolean pendingSii, boolean tbaiEnabled) throws SQLException {
		stmt.executeUpdate("ALTER TABLE PARIVA (ALTER MAIL347SUBJ   CHAR(80),ADD 44 TRIBCONFIG   INTEGER,ADD 45 VRFTNUMINS   CHAR(100) NOT NULL,ADD 46 VRFTFECHAFIN DATE,DROP SIIPROD,DROP TBAI)");
		stmt.executeUpdate("COMMENT ON PARIVA.TRIBCONFIG IS 'Config. tributaria: 1:VRFT,2:TBAI,3:SII,4:SII&TBAI'");
		stmt.executeUpdate("COMMENT ON PARIVA.VRFTNUMINS IS 'Nº de instalación para VERI*FACTU'");
		// VRFTNUMINS is NOT NULL, so row 1 gets the installation number '1'.
		stmt.executeUpdate("UPDATE PARIVA SET VRFTNUMINS='1' WHERE CODIGO=1");

		// Actualización de la configuración tributaria
		if (pendingSii || tbaiEnabled) {
			// Example: SII pending with TBAI enabled gives 4, SII alone gives 3 and TBAI alone
			// gives 2. The outer check makes the final branch unreachable, and with neither flag
			// TRIBCONFIG gets no update.
			int tribConfig;
			if (pendingSii && tbaiEnabled)
				tribConfig = 4;
			else if (pendingSii)
				tribConfig = 3;
			else if (tbaiEnabled)
				tribConfig = 2;
			else
				throw new AssertionError();
			stmt.executeUpdate("UPDATE PARIVA SET TRIBCONFIG=" + tribConfig + " WHERE CODIGO=1");
		}
	}

	private void alterIvarepTribPdt(Statement stmt, boolean executeUpdate) throws SQLException {
		stmt.executeUpdate("ALTER TABLE IVAREP (ADD 59 TRIBPDTENV BIT NOT NULL,ADD UNIQUE (TRIBPDTENV,SERIE,FECHAREG,ANYO,NUMERO),ADD UNIQUE (TRIBPDTENV,ANYO,SERIE,NUMERO))");
		// SIIENVIO TRUE marks an invoice as already sent or excluded, so pending is its negation.
		// This must run before SIIENVIO is dropped two steps later. When neither system was
		// active, every invoice starts as not pending.
		if (executeUpdate)
			stmt.executeUpdate("UPDATE IVAREP SET TRIBPDTENV=NOT SIIENVIO");
		else
			stmt.executeUpdate("UPDATE IVAREP SET TRIBPDTENV=FALSE");
		// The unique keys that use SIIENVIO and TBAIENV are dropped before the columns themselves.
		stmt.executeUpdate("ALTER TABLE IVAREP (DROP UNIQUE (SIIENVIO,SERIE,FECHAREG,ANYO,NUMERO),DROP UNIQUE (TBAIENV,ANYO,SERIE,NUMERO),DROP SIIENVIO,DROP TBAIENV)");
		stmt.executeUpdate("COMMENT ON IVAREP.TRIBPDTENV IS 'Factura pendiente de enviar a la Agencia Tributaria'");
	}

	private void alterIvasopTribPdt(Statement stmt, boolean executeUpdate) throws SQLException {
		stmt.executeUpdate("ALTER TABLE IVASOP (ADD 82 TRIBPDTENV BIT NOT NULL,ADD UNIQUE (TRIBPDTENV,SERIE,FECHAREG,ANYO,NUMERO))");
		if (executeUpdate)
			stmt.executeUpdate("UPDATE IVASOP SET TRIBPDTENV=NOT SIIENVIO");
		else
			stmt.executeUpdate("UPDATE IVASOP SET TRIBPDTENV=FALSE");
		stmt.executeUpdate("ALTER TABLE IVASOP (DROP UNIQUE (SIIENVIO,SERIE,FECHAREG,ANYO,NUMERO),DROP SIIENVIO)");
		stmt.executeUpdate("COMMENT ON IVASOP.TRIBPDTENV IS 'Factura pendiente de enviar a la Agencia Tributaria'");
	}

	private void alterForCobrosCarta(Statement stmt) throws SQLException {
		stmt.executeUpdate("ALTER TABLE FORCOBROSCARTA (ADD 6 ASUNTO CHAR(80) NOT NULL)");
		// The new NOT NULL column gets a default subject for every existing letter format.
		stmt.executeUpdate("UPDATE FORCOBROSCARTA SET ASUNTO='Información sobre cobros pendientes'");
	}

	private void alterClientesForCobros(Statement stmt) throws SQLException {
		stmt.executeUpdate("ALTER TABLE CLIENTES (ADD 21 FORCOBROSCARTA INTEGER,ADD FOREIGN KEY (FORCOBROSCARTA) REFERENCES FORCOBROSCARTA)");
	}

	private void createCobrosMail(Statement stmt) throws SQLException {
		// The three tables form a cascade: deleting a mailing removes its recipients, and deleting
		// a recipient removes its listed collections. Deleting a client or a collection also
		// removes its rows.
		stmt.executeUpdate("CREATE TABLE COBROSMAIL (CODIGO  INTEGER NOT NULL,FECHA   DATE NOT NULL,FORMATO INTEGER NOT NULL,PRIMARY KEY (CODIGO),FOREIGN KEY (FORMATO) REFERENCES FORCOBROSCARTA)");
		stmt.executeUpdate("CREATE TABLE COBROSMAILSUJ (CODIGO  INTEGER NOT NULL,CLIENTE INTEGER NOT NULL,EMAIL   CHAR(120),ENVIADO BIT NOT NULL,ERROR   LONG CHAR,PRIMARY KEY (CODIGO,CLIENTE),FOREIGN KEY (CODIGO) REFERENCES COBROSMAIL ON DELETE CASCADE,FOREIGN KEY (CLIENTE) REFERENCES CLIENTES ON DELETE CASCADE,UNIQUE (CODIGO,ENVIADO,CLIENTE))");
		stmt.executeUpdate("CREATE TABLE COBROSMAILVTO (CODIGO  INTEGER NOT NULL,CLIENTE INTEGER NOT NULL,COBRO   INTEGER NOT NULL,PRIMARY KEY (CODIGO,CLIENTE,COBRO),FOREIGN KEY (CODIGO,CLIENTE) REFERENCES COBROSMAILSUJ ON DELETE CASCADE,FOREIGN KEY (COBRO) REFERENCES COBROS ON DELETE CASCADE)");
	}

	private void dropSiiEnvios(Statement stmt) throws SQLException {
		stmt.executeUpdate("ALTER TABLE SIIENVIOS (DROP DNICIF)");
	}

	private void createVrftTables(Statement stmt) throws SQLException {
		// Envíos a VERI*FACTU
		stmt.executeUpdate("CREATE TABLE VRFTENV (CODIGO INTEGER NOT NULL,FECHA  DATE NOT NULL,HORA   TIME NOT NULL,CSV    CHAR(40),ESTADO CHAR(30),XMLENV LONG CHAR,XMLRES LONG CHAR,PRIMARY KEY (CODIGO),UNIQUE (FECHA,CODIGO))");
		stmt.executeUpdate("COMMENT ON VRFTENV IS 'VERI*FACTU: envíos'");

		// Cadena de registro de los envíos a VERI*FACTU
		stmt.executeUpdate("CREATE TABLE VRFTCAD (CADENA  INTEGER NOT NULL,ENVIO   INTEGER NOT NULL,HUELLA  LONG BINARY NOT NULL,DESCRIP LONG CHAR,ESTADO  BIT,PRIMARY KEY (CADENA),FOREIGN KEY (ENVIO) REFERENCES VRFTENV ON DELETE CASCADE,UNIQUE (ENVIO,CADENA))");
		stmt.executeUpdate("COMMENT ON VRFTCAD IS 'VERI*FACTU: cadena de registros enviados'");
		stmt.executeUpdate("COMMENT ON VRFTCAD.DESCRIP IS 'Pendiente: json datos. Enviado: descrip. estado'");
		stmt.executeUpdate("COMMENT ON VRFTCAD.ESTADO IS 'TRUE:correcto, FALSE:incorrecto, NULL:pendiente'");

		// Facturas enviadas
		stmt.executeUpdate("CREATE TABLE VRFTFAC (CADENA INTEGER NOT NULL,ANYO   INTEGER NOT NULL,SERIE  CHAR(2) NOT NULL,NUMERO INTEGER NOT NULL,PRIMARY KEY (CADENA),FOREIGN KEY (CADENA) REFERENCES VRFTCAD ON DELETE CASCADE,FOREIGN KEY (ANYO,SERIE,NUMERO) REFERENCES IVAREP ON DELETE CASCADE,UNIQUE (ANYO,SERIE,NUMERO,CADENA))");
		stmt.executeUpdate("COMMENT ON VRFTFAC IS 'VERI*FACTU: facturas enviadas'");
		// Facturas anuladas enviadas
		stmt.executeUpdate("CREATE TABLE VRFTNUL (CADENA INTEGER NOT NULL,ANYO   INTEGER NOT NULL,SERIE  CHAR(2) NOT NULL,NUMERO INTEGER NOT NULL,PRIMARY KEY (CADENA),FOREIGN KEY (CADENA) REFERENCES VRFTCAD ON DELETE CASCADE,FOREIGN KEY (ANYO,SERIE,NUMERO) REFERENCES IVANUL,FOREIGN KEY (ANYO,SERIE,NUMERO) REFERENCES IVAREP ON DELETE CASCADE,UNIQUE (ANYO,SERIE,NUMERO,CADENA))");
		stmt.executeUpdate("COMMENT ON VRFTNUL IS 'VERI*FACTU: facturas anuladas enviadas'");
	}

}
