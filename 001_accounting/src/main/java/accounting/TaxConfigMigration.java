/*
 * Moves tax-reporting settings into EMPRESAS. upgrade first adds the columns and fills the NOT
 * NULL ones. Then, for each company, it opens the database for that company's latest year and
 * copies its PARIVA settings into the company's EMPRESAS row. The column step must come first
 * because the copy writes the new columns.
 */
package accounting;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import lib.util.SystemInfo;

/**
 * Cambios en EMPRESAS
 */
public class TaxConfigMigration extends DbAccess {

	@Override
	public void upgrade() throws SQLException {
		try (Statement st = createStatement()) {
			addTaxColumns(st);
			migrateCompanyTaxData(st);
		}
	}

	private void addTaxColumns(Statement st) throws SQLException {
		StringBuilder sql=new StringBuilder("ALTER TABLE EMPRESAS (ADD ");
		sql.append("TRIBCONFIG   INTEGER,");
		sql.append("ADD TRIBFECHA    DATE,");
		sql.append("ADD VRFTNUMINS   CHAR(100) NOT NULL,");
		sql.append("ADD VRFTFECHAFIN DATE,");
		sql.append("ADD SIIAUTO      BIT NOT NULL,");
		sql.append("ADD SIIDIAS      INTEGER NOT NULL,");
		sql.append("ADD TBAIALTA     LONG CHAR,");
		sql.append("ADD TBAIBAJA     LONG CHAR,");
		sql.append("ADD TBAIQR       LONG CHAR,");
		sql.append("ADD TBAIEPILROE  CHAR(10))");
		st.executeUpdate(sql.toString());
		st.executeUpdate("COMMENT ON EMPRESAS.TRIBCONFIG IS 'Config. tributaria: 1:VRFT,2:TBAI,3:SII,4:SII&TBAI'");
		st.executeUpdate("COMMENT ON EMPRESAS.TRIBFECHA IS 'Fecha de comienzo del envío tributario'");
		st.executeUpdate("COMMENT ON EMPRESAS.VRFTNUMINS IS 'Nº de instalación para VERI*FACTU'");
		st.executeUpdate("COMMENT ON EMPRESAS.SIIAUTO IS 'SII automático'");
		st.executeUpdate("COMMENT ON EMPRESAS.SIIDIAS IS 'Días de espera para SII'");
		st.executeUpdate("COMMENT ON EMPRESAS.TBAIALTA IS 'TicketBAI: URL alta'");
		st.executeUpdate("COMMENT ON EMPRESAS.TBAIBAJA IS 'TicketBAI: URL anulación'");
		st.executeUpdate("COMMENT ON EMPRESAS.TBAIQR IS 'TicketBAI: URL lectura QR'");
		st.executeUpdate("COMMENT ON EMPRESAS.TBAIEPILROE IS 'Epígrafe LROE para TicketBAI en Bizkaia'");
		sql.setLength(0);
		sql.append("UPDATE EMPRESAS SET ");
		// VRFTNUMINS is NOT NULL, so every existing row gets the current timestamp from
		// SystemInfo. SIIAUTO and SIIDIAS get FALSE and 0.
		sql.append("VRFTNUMINS='").append(SystemInfo.getCurrentTimestamp()).append("',");
		sql.append("SIIAUTO=FALSE,SIIDIAS=0");
		st.executeUpdate(sql.toString());
	}

	// Copy the global tax settings to the tax configuration of each company
	private void migrateCompanyTaxData(Statement st) throws SQLException {
		String dbUrl=getConnection().getMetaData().getURL();
		// The database name is the URL text after its last slash; a URL ending in "/conta" gives
		// "conta".
		String empresa=dbUrl.substring(dbUrl.lastIndexOf('/')+1);
		try (PreparedStatement ps=prepareStatement("SELECT ANYO FROM BDDATOS ORDER BY EMPRESA,ANYO DESC INDEX EMPRESA=?")) {
			// Only the first row is read, which is the highest ANYO for the company.
			ps.setFetchSize(1);
			ResultSet rs1=st.executeQuery("SELECT CODIGO FROM EMPRESAS ORDER BY CODIGO");
			while (rs1.next()) {
				Integer codemp=(Integer)rs1.getObject("CODIGO");
				ps.setObject(1,codemp);
				// the latest year containing company data
				ResultSet rs2=ps.executeQuery();
				if (rs2.next()) {
					Integer anyo=(Integer)rs2.getObject("ANYO");
					// With company 3 and latest ANYO N this opens "conta_N_3". A company with no
					// BDDATOS row is skipped.
					copyTaxConfig(codemp,empresa+"_"+anyo+"_"+codemp);
				}
			}
		}
	}

	private void copyTaxConfig(Integer codemp, String url) throws SQLException {
		Connection con=null;
		try {
			con=connectDatabase(url);
			// dbcon takes over con so that the resource block closes it. The prepared statement
			// comes from this object's own connection, so the UPDATE writes to the main EMPRESAS
			// table and not to the opened database.
			try (Connection dbcon=con;
					Statement st=dbcon.createStatement();
					PreparedStatement ps=prepareStatement("UPDATE EMPRESAS SET TRIBCONFIG=?,VRFTFECHAFIN=?,SIIAUTO=?,SIIDIAS=?,TBAIALTA=?,TBAIBAJA=?,TBAIQR=?,TBAIEPILROE=? WHERE CODIGO=?")) {
				// If the opened database's PARIVA lacks TRIBCONFIG, nothing is copied and the
				// company keeps the defaults set earlier.
				if (hasColumn(dbcon,"PARIVA","TRIBCONFIG")) {
					ResultSet rs1=st.executeQuery("SELECT TRIBCONFIG,VRFTFECHAFIN,SIIAUTO,SIIDIAS,TBAIALTA,TBAIBAJA,TBAIQR,TBAIEPILROE FROM PARIVA WHERE CODIGO=1");
					if (rs1.next()) {
						int col=1,count=rs1.getMetaData().getColumnCount();
						while (col<=count) {
							// The SELECT lists eight columns in the same order as the first eight
							// UPDATE parameters, so column 1 binds parameter 1 and so on. After
							// the loop col is 9, the WHERE parameter.
							ps.setObject(col,rs1.getObject(col));
							col++;
						}
						ps.setObject(col,codemp);
						if (ps.executeUpdate()==0) {
							throw new AssertionError();
						}
					}
				}
			}
		} catch (SQLException ex) {
			// a database that cannot be opened is skipped
			if (con!=null) {
				// con is null only when connectDatabase itself failed; any failure after the
				// connection opened is rethrown.
				throw ex;
			}
		}
	}

}
