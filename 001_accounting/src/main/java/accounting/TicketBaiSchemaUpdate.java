/*
 * Adapts the database to TicketBAI by adding TicketBAI columns and flags to PARIVA, IVAREP and
 * IVASREP, creating the submission table TBAIENV, and creating or re-linking the invoice and
 * cancellation record tables TBAIFAC and TBAINUL. A single Statement is passed through six steps
 * run in a fixed order. Wherever the older tables PARVENTAS or VENFACTURAS exist, their data is
 * carried over into the new columns; otherwise defaults are written.
 */
package accounting;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * Actualización para adaptar el contenido de la BD a la activación de TicketBAI.
 */
public class TicketBaiSchemaUpdate extends DbAccess
{
	/**
	 * Realiza la actualización.
	 */
	@Override
	public void upgrade()
		throws SQLException
	{
		// TBAIENV is created before TBAIFAC and TBAINUL because their ENVIO foreign keys reference
		// it; the shared statement is closed once all steps finish.
		try (Statement stm = createStatement()) {
			addTbaiColumns(stm);
			createTbaiEnvTable(stm);
			ensureTbaiFacTable(stm);
			ensureTbaiNulTable(stm);
			markPendingTbaiSends(stm);
			addTbaiToIvasrep(stm);
		}
	}

	private void addTbaiColumns(Statement y)
		throws SQLException
	{
		y.executeUpdate(
			"ALTER TABLE PARIVA (" +
			"ADD 59 TBAI     BIT NOT NULL," +
			"ADD 60 TBAIALTA LONG CHAR," +
			"ADD 61 TBAIBAJA LONG CHAR," +
			"ADD 62 TBAIQR   LONG CHAR)");
		y.executeUpdate("COMMENT ON PARIVA.BANCO    IS 'Banco para el modelo 303'");
		y.executeUpdate("COMMENT ON PARIVA.TBAI     IS 'Activar TicketBAI'");
		y.executeUpdate("COMMENT ON PARIVA.TBAIALTA IS 'TicketBAI: URL alta'");
		y.executeUpdate("COMMENT ON PARIVA.TBAIBAJA IS 'TicketBAI: URL anulación'");
		y.executeUpdate("COMMENT ON PARIVA.TBAIQR   IS 'TicketBAI: URL lectura QR'");
		// With PARVENTAS present, its row CODIGO=1 is copied into PARIVA row CODIGO=1, and a
		// missing row in either table raises AssertionError; without it TicketBAI starts disabled.
		if (hasTable("PARVENTAS")) {
			try (PreparedStatement pstm = prepareStatement("UPDATE PARIVA SET TBAI=?,TBAIALTA=?,TBAIBAJA=?,TBAIQR=? WHERE CODIGO=1")) {
				ResultSet cursor = y.executeQuery("SELECT TBAI,TBAIALTA,TBAIBAJA,TBAIQR FROM PARVENTAS WHERE CODIGO=1");
				if (!cursor.next()) {
					throw new AssertionError();
				}
				// Parameters 1 to 4 of the UPDATE match the four selected columns in the same
				// order, so each value is copied straight across.
				for (int col=1; col<=4; ++col) {
					pstm.setObject(col, cursor.getObject(col));
				}
				if (pstm.executeUpdate() == 0) {
					throw new AssertionError();
				}
			}
		} else {
			y.executeUpdate("UPDATE PARIVA SET TBAI=FALSE");
		}
	}

	private void createTbaiEnvTable(Statement y)
		throws SQLException
	{
		// An existing TBAIENV is left untouched, which lets this step run again without failing.
		if (hasTable("TBAIENV")) {
			return;
		}
		y.executeUpdate(
			"CREATE TABLE TBAIENV (" +
			"CODIGO INTEGER NOT NULL," +
			"FECHA  DATE NOT NULL," +
			"HORA   TIME NOT NULL," +
			"PRIMARY KEY (CODIGO)," +
			"UNIQUE (FECHA,CODIGO))");
		y.executeUpdate("COMMENT ON TBAIENV IS 'Envíos a TicketBAI de facturas de venta'");
	}

	private void ensureTbaiFacTable(Statement y)
		throws SQLException
	{
		// An existing table has its key moved from VENFACTURAS to IVAREP with cascade delete, so
		// deleting an IVAREP invoice also removes its TicketBAI record.
		if (hasTable("TBAIFAC")) {
			y.executeUpdate(
				"ALTER TABLE TBAIFAC (" +
				"DROP FOREIGN KEY (ANYO,SERIE,NUMERO) REFERENCES VENFACTURAS," +
				"ADD FOREIGN KEY (ANYO,SERIE,NUMERO) REFERENCES IVAREP ON DELETE CASCADE)");
		} else {
			y.executeUpdate(
				"CREATE TABLE TBAIFAC (" +
				"ANYO   INTEGER NOT NULL," +
				"SERIE  CHAR(2) NOT NULL," +
				"NUMERO INTEGER NOT NULL," +
				"ENVIO  INTEGER NOT NULL," +
				"TBAI   CHAR(39)," +
				"XMLENV LONG BINARY NOT NULL," +
				"XMLRES LONG BINARY NOT NULL," +
				"PRIMARY KEY (ANYO,SERIE,NUMERO)," +
				"FOREIGN KEY (ANYO,SERIE,NUMERO) REFERENCES IVAREP ON DELETE CASCADE," +
				"FOREIGN KEY (ENVIO) REFERENCES TBAIENV," +
				"UNIQUE (ENVIO,ANYO,SERIE,NUMERO))");
			y.executeUpdate("COMMENT ON TBAIFAC IS 'Registro TicketBAI para facturas de venta'");
			y.executeUpdate("COMMENT ON TBAIFAC.TBAI IS 'NULL si la factura ha sido rechazada'");
		}
	}

	private void ensureTbaiNulTable(Statement y)
		throws SQLException
	{
		// Same re-linking as TBAIFAC, but only the VENFACTURAS key is replaced; a new table also
		// keeps a separate key to IVANUL.
		if (hasTable("TBAINUL")) {
			y.executeUpdate(
				"ALTER TABLE TBAINUL (" +
				"DROP FOREIGN KEY (ANYO,SERIE,NUMERO) REFERENCES VENFACTURAS," +
				"ADD FOREIGN KEY (ANYO,SERIE,NUMERO) REFERENCES IVAREP ON DELETE CASCADE)");
		} else {
			y.executeUpdate(
				"CREATE TABLE TBAINUL (" +
				"ANYO   INTEGER NOT NULL," +
				"SERIE  CHAR(2) NOT NULL," +
				"NUMERO INTEGER NOT NULL," +
				"ENVIO  INTEGER NOT NULL," +
				"XMLENV LONG BINARY NOT NULL," +
				"XMLRES LONG BINARY NOT NULL," +
				"PRIMARY KEY (ANYO,SERIE,NUMERO)," +
				"FOREIGN KEY (ANYO,SERIE,NUMERO) REFERENCES IVANUL," +
				"FOREIGN KEY (ANYO,SERIE,NUMERO) REFERENCES IVAREP ON DELETE CASCADE," +
				"FOREIGN KEY (ENVIO) REFERENCES TBAIENV," +
				"UNIQUE (ENVIO,ANYO,SERIE,NUMERO))");
			y.executeUpdate("COMMENT ON TBAINUL IS 'Registro TicketBAI de facturas anuladas'");
		}
	}

	private void markPendingTbaiSends(Statement y)
		throws SQLException
	{
		// The new flag is NOT NULL, so every row is first set to FALSE, and then only invoices
		// listed in VENFACTURAS are switched to TRUE.
		y.executeUpdate(
			"ALTER TABLE IVAREP (" +
			"ADD 54 TBAIENV BIT NOT NULL," +
			"ADD UNIQUE (TBAIENV,ANYO,SERIE,NUMERO))");
		y.executeUpdate("COMMENT ON IVAREP.SIIENVIO IS 'TRUE si se ha enviado al SII'");
		y.executeUpdate("COMMENT ON IVAREP.TBAIENV IS 'TRUE: pendiente de enviar a TicketBAI'");
		y.executeUpdate("UPDATE IVAREP SET TBAIENV=FALSE");
		if (hasTable("VENFACTURAS")) {
			try (PreparedStatement pstm = prepareStatement("UPDATE IVAREP SET TBAIENV=TRUE WHERE ANYO=? AND SERIE=? AND NUMERO=?")) {
				// Each ANYO, SERIE, NUMERO key read here fills the three UPDATE parameters. A key
				// with no matching IVAREP row updates nothing and raises AssertionError.
				ResultSet cursor = y.executeQuery("SELECT ANYO,SERIE,NUMERO FROM VENFACTURAS ORDER BY ENVIAR,ANYO,SERIE,NUMERO INDEX ENVIAR=TRUE");
				while (cursor.next()) {
					for (int col=1; col<=3; ++col) {
						pstm.setObject(col, cursor.getObject(col));
					}
					if (pstm.executeUpdate() == 0) {
						throw new AssertionError();
					}
				}
			}
		}
	}

	private void addTbaiToIvasrep(Statement y)
		throws SQLException
	{
		// With VENFACTURAS present, IVASREP already has a TBAI column. It is dropped and re-added
		// at position 22, so the codes of series flagged TRUE are saved first and restored
		// afterwards.
		if (hasTable("VENFACTURAS")) {
			ArrayList<Object> tbaiSeries = new ArrayList<>();
			ResultSet cursor = y.executeQuery("SELECT CODIGO FROM IVASREP WHERE TBAI ORDER BY CODIGO");
			while (cursor.next()) {
				tbaiSeries.add(cursor.getObject(1));
			}
			y.executeUpdate(
				"ALTER TABLE IVASREP (" +
				"DROP TBAI," +
				"ADD 22 TBAI BIT NOT NULL)");
			try (PreparedStatement pstm = prepareStatement("UPDATE IVASREP SET TBAI=TRUE WHERE CODIGO=?")) {
				for (Object series : tbaiSeries) {
					pstm.setObject(1, series);
					pstm.executeUpdate();
				}
			}
		} else {
			// Otherwise the column is new, and every series is marked for TicketBAI registration.
			y.executeUpdate(
				"ALTER TABLE IVASREP (" +
				"ADD 22 TBAI BIT NOT NULL)");
			y.executeUpdate("UPDATE IVASREP SET TBAI=TRUE");
		}
		y.executeUpdate("COMMENT ON IVASREP.TBAI IS 'Registrar en TicketBAI'");
		y.executeUpdate("COMMENT ON IVASREP.REQUIV IS 'Actividad sujeta a recargo de equivalencia (TicketBAI)'");
	}
}
