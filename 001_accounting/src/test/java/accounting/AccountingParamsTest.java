/*
 * Builds the company database UIPARAMS from scratch and reads an AccountingParams from it and from
 * an in-memory company Record. It then checks what the params and their TaxParams derive. The
 * database has a few parameter tables: some get one row, others stay empty, so both filled values
 * and the defaults for missing rows are covered. The database is dropped and recreated on each
 * run.
 */
package accounting;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import bd4.jdbc.ConnectionFactory;
import lib.util.XDate;
import org.junit.jupiter.api.Test;

/** The session parameters (AccountingParams, TaxParams, TaxRate) read from a company database on the bd4 stand-in. */
class AccountingParamsTest {

	/**
	 * Each entry is a CREATE TABLE body still open after its last column. companyDatabase appends
	 * the primary key and both closing parentheses, for example "MONEDAS (CODIGO INTEGER NOT
	 * NULL,SIMBOLO CHAR(3)" becomes "... SIMBOLO CHAR(3),PRIMARY KEY (CODIGO))".
	 */
	private static final String[] TABLES = {
		"PARCONT (CODIGO INTEGER NOT NULL,NIVMOV INTEGER,GCLIENTES CHAR(10),GPROVEEDORES CHAR(10),GACREEDORES CHAR(10),"
			+ "GBANCOS CHAR(10),DOCASIENTOS BIT,FECHABLOQ DATE,FECHA0 DATE,FECHA1 DATE,FECHA2 DATE,FECHA3 DATE,FECHA4 DATE,"
			+ "FECHA5 DATE,FECHA6 DATE,FECHA7 DATE,FECHA8 DATE,FECHA9 DATE,FECHA10 DATE,FECHA11 DATE,FECHA12 DATE,FECHA13 DATE",
		"MONEDAS (CODIGO INTEGER NOT NULL,SIMBOLO CHAR(3)",
		"PARIVA (CODIGO INTEGER NOT NULL,DPPAGOR CHAR(40),DPPAGOS CHAR(40),GASFINR CHAR(10),GASFINS CHAR(10),RETFISR CHAR(10),"
			+ "RETFISS CHAR(10),DIARIOR INTEGER,DIARIOS INTEGER,CONPOSR INTEGER,CONNEGR INTEGER,CONPOSS INTEGER,CONNEGS INTEGER,"
			+ "PORRET DECIMAL(2),DEDUCIBLE DECIMAL(2),REGASIR BIT,REGASIS BIT,REGCOB BIT,REGPAG BIT,REQUIV BIT,FECHABLOQ DATE,"
			+ "RECTIFMR CHAR(2),ERRNUMR BIT,REPRESENTANTE CHAR(40),REPTELEFONO INTEGER,REPNIF CHAR(9),REPFECHAPODER DATE,"
			+ "REPNOTARIA CHAR(40),L390ACTIVIDAD CHAR(40),L390CODIGO CHAR(4),L390EPIGRAFE CHAR(4),BANCO INTEGER",
		"PARCYP (CODIGO INTEGER NOT NULL,CUENTACAJA CHAR(10),CDIARIO INTEGER,CCONCAJ INTEGER,CCONBAN INTEGER,PDIARIO INTEGER,"
			+ "PCONCAJ INTEGER,PCONBAN INTEGER,PCONCHE INTEGER,PCONPAG INTEGER,RCUEFIMP CHAR(10),RCUEFDES CHAR(10),"
			+ "RCUDEFDES CHAR(10),RCONEFE INTEGER,RCONTOT INTEGER,RCONEFPAG INTEGER,RCONEFIMP INTEGER",
		"IVATIPOS (CODIGO INTEGER NOT NULL,PORCENT DECIMAL(2),REQUIV DECIMAL(2),CIVAR CHAR(10),CIVAS CHAR(10),CRECR CHAR(10),"
			+ "CRECS CHAR(10)",
		"PARKEYSTORE (CODIGO INTEGER NOT NULL,KEYSTORE LONG BINARY,PASSWD LONG BINARY,PASSWSIG BIT",
		"PARPERSONAL (CODIGO INTEGER NOT NULL,MAILFROM CHAR(80),MAILBCC CHAR(80),MAILSMTP CHAR(80),MAILPORT INTEGER,"
			+ "MAILSECUR CHAR(10),MAILTRUST BIT,MAILUSER CHAR(80),MAILPASS LONG BINARY",
		"BANCOS (CODIGO INTEGER NOT NULL,IBAN CHAR(4),ENTIDAD CHAR(4),SUCURSAL CHAR(4),DCONTROL CHAR(2),NCUENTA CHAR(10),BIC CHAR(11)",
		"CONTACTOS (TIPO CHAR(1) NOT NULL,CODIGO INTEGER NOT NULL,NOMBREF CHAR(40),DOMICILIO CHAR(40),POBLACION CHAR(40),CODPAIS CHAR(2)"};

	private static Connection companyDatabase() throws SQLException {
		new File("home").mkdirs();
		// The SQLException is ignored so the first run, with no UIPARAMS to drop, still goes on to
		// create it.
		try (Connection server = ConnectionFactory.connect("jdbc:bd4://", "DBA", "SQL")) {
			server.createStatement().executeUpdate("DROP DATABASE UIPARAMS");
		} catch (SQLException e) {
			// no existía
		}
		try (Connection server = ConnectionFactory.connect("jdbc:bd4://", "DBA", "SQL")) {
			server.createStatement().executeUpdate("CREATE DATABASE UIPARAMS");
		}
		Connection conn = ConnectionFactory.connect("jdbc:bd4://UIPARAMS", "DBA", "SQL");
		Statement st = conn.createStatement();
		for (String table : TABLES)
			st.executeUpdate("CREATE TABLE " + table + ",PRIMARY KEY (" + (table.startsWith("CONTACTOS") ? "TIPO," : "") + "CODIGO))");
		// Gives FECHA0 '01-01-2025', FECHA1 to FECHA12 the first of each month with a zero-padded
		// month ('01-03-2025' for 3), and FECHA13 '31-12-2025'. Each value starts with a comma so
		// the list follows the FECHABLOQ value.
		StringBuilder dates = new StringBuilder();
		for (int i = 0; i <= 13; i++)
			dates.append(",'").append(i == 0 ? "01-01-2025" : i == 13 ? "31-12-2025" : "01-" + (i < 10 ? "0" : "") + i + "-2025").append("'");
		st.executeUpdate("INSERT INTO PARCONT (CODIGO,NIVMOV,GCLIENTES,DOCASIENTOS,FECHABLOQ,FECHA0,FECHA1,FECHA2,FECHA3,FECHA4,"
			+ "FECHA5,FECHA6,FECHA7,FECHA8,FECHA9,FECHA10,FECHA11,FECHA12,FECHA13) VALUES (1,8,'430',TRUE,'31-03-2025'" + dates + ")");
		st.executeUpdate("INSERT INTO MONEDAS (CODIGO,SIMBOLO) VALUES (1,'€')");
		// REGCOB true is what isCollectionRegime reports. BANCO 1 links to the BANCOS row and to
		// the CONTACTOS row of type 'B' code 1 that supply the IBAN and bank name.
		st.executeUpdate("INSERT INTO PARIVA (CODIGO,PORRET,DEDUCIBLE,REGCOB,BANCO) VALUES (1,19,100,TRUE,1)");
		st.executeUpdate("INSERT INTO IVATIPOS (CODIGO,PORCENT,REQUIV) VALUES (1,21,5.2)");
		st.executeUpdate("INSERT INTO BANCOS (CODIGO,IBAN,ENTIDAD,SUCURSAL,DCONTROL,NCUENTA) VALUES (1,'ES91','2100','0418','45','0200051332')");
		st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('B',1,'Banco de Prueba')");
		return conn;
	}

	@Test
	void sessionIsReadFromTheCompanyDatabase() throws Exception {
		Record company = new Record("CODIGO", "NOMBRE", "DNICIF", "CODPAIS", "DOMICILIO", "DOMICILIO2", "CPOSTAL", "POBLACION",
			"PROVINCIA", "TELEFONOS", "FACETIPO", "TRIBCONFIG", "TRIBFECHA", "TBAIQR");
		company.set("CODIGO", 7);
		company.set("NOMBRE", "Empresa de prueba");
		company.set("DNICIF", "B12345678");
		company.set("TRIBCONFIG", 1);
		AccountingParams params;
		// The connection closes before any assertion, so every value checked below must be
		// available without it.
		try (Connection conn = companyDatabase()) {
			params = new AccountingParams(conn, company);
		}
		assertEquals(8, params.getAccountLength());
		assertEquals(4, params.getAdjustedLevel());
		assertEquals("Empresa de prueba", params.getCompanyName());
		assertEquals("B12345678", params.getTaxId());
		assertEquals("€", params.getCurrencySymbol());
		assertEquals(new XDate(20250331), params.getLockDate());
		assertEquals(new XDate(20251231), params.periodDate(13));
		assertEquals("Apertura", params.getMonthName(0));
		assertEquals(XDate.getMes(2), params.getMonthName(3), "nombre del mes de FECHA3");
		// PARCYP has no row at all, so there is no cash account.
		assertNull(params.getCashParams(), "sin cuenta de caja no hay parámetros de caja");
		TaxParams tax = params.getTaxParams();
		assertTrue(tax.isVeriFactuMode() && !tax.isSiiEnabled() && tax.isCollectionRegime());
		assertEquals(0, new BigDecimal("21").compareTo(tax.getVatType(1).getPercent()));
		// IVATIPOS has only code 1. Code 2 still gives a VatType, with a null percent.
		assertNull(tax.getVatType(2).getPercent(), "tipo de IVA sin fila: unión externa");
		// Joins IBAN, ENTIDAD, SUCURSAL, DCONTROL and NCUENTA of BANCOS row 1:
		// "ES91"+"2100"+"0418"+"45"+"0200051332".
		assertEquals("ES9121000418450200051332", tax.getIban(), "IBAN compuesto con la cuenta del banco");
		assertEquals("Banco de Prueba", tax.getBankName());
	}
}
