package accounting;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Facturas rectificativas: la tabla IVAREPR con las facturas emitidas que rectifica cada una, las rectificadas
 * de las recibidas (IVASOP.RECTIFD), el motivo de la rectificación (RECTIFM, por defecto PARIVA.RECTIFMR) y sus
 * rótulos en el formato de factura, con los textos por defecto de OutputVatDetailForm.
 */
public class RectifiedInvoicesMigration extends DbAccess {

	@Override
	public void upgrade() throws SQLException {
		try (Statement st=createStatement()) {
			createRectifiedTable(st);
			st.executeUpdate("ALTER TABLE IVAREP (ADD RECTIFM CHAR)");
			st.executeUpdate("ALTER TABLE IVASOP (ADD RECTIFM CHAR,ADD RECTIFD CHAR(20))");
			st.executeUpdate("ALTER TABLE PARIVA (ADD RECTIFMR CHAR)");
			st.executeUpdate("COMMENT ON PARIVA.RECTIFMR IS 'Motivo por defecto de las rectificativas'");
			st.executeUpdate("ALTER TABLE FORIVAREP (ADD RECTIFD CHAR(30),ADD RECTIFM CHAR(30))");
			st.executeUpdate("UPDATE FORIVAREP SET RECTIFD='Facturas rectificadas',RECTIFM='Motivo de la rectificación'");
		}
	}

	private void createRectifiedTable(Statement st) throws SQLException {
		StringBuilder sql=new StringBuilder("CREATE TABLE IVAREPR (");
		sql.append("ANYO    INTEGER NOT NULL,");
		sql.append("SERIE   CHAR(2) NOT NULL,");
		sql.append("NUMERO  INTEGER NOT NULL,");
		sql.append("RANYO   INTEGER NOT NULL,");
		sql.append("RSERIE  CHAR(2) NOT NULL,");
		sql.append("RNUMERO INTEGER NOT NULL,");
		sql.append("PRIMARY KEY (ANYO,SERIE,NUMERO,RANYO,RSERIE,RNUMERO),");
		sql.append("FOREIGN KEY (ANYO,SERIE,NUMERO) REFERENCES IVAREP ON DELETE CASCADE,");
		sql.append("UNIQUE (RANYO,RSERIE,RNUMERO,ANYO,SERIE,NUMERO))");
		st.executeUpdate(sql.toString());
		st.executeUpdate("COMMENT ON IVAREPR IS 'Facturas rectificadas por cada factura emitida'");
	}

}
