/*
 * Replays the upgrade path of a company year database and of the main database, then compares both
 * with freshly created databases. BEFORE_752 rolls the year database back. The main database loses
 * its EMPRESAS tax columns and its version is set to 8.4.5. The steps that SchemaUpgrades
 * registers are captured by overriding addUpgrade, then run one at a time up to 8.4.2, with data
 * seeded around chosen versions. TaxConfigMigration then runs on the main database, and
 * SchemaUpgrades finishes the year database. Column sets and sample values are checked at the end.
 */
package accounting;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import bd4.jdbc.ConnectionFactory;
import org.junit.jupiter.api.Test;

/**
 * Las actualizaciones de SchemaUpgrades, en el orden de DbUpgrader, sobre una base de datos en la versión anterior a cada una:
 * la base de empresa se lleva del esquema 8.4.8 al estado anterior a la 7.5.2 que implican las actualizaciones, y tras
 * aplicarlas todas (con TaxConfigMigration sobre la principal entre la 8.4.2 y la 8.4.5) debe tener las columnas del esquema.
 */
class MigrationsTest {

	/** Deshace lo que hacen las actualizaciones y añade lo que estas esperan de la base anterior a la 7.5.2. */
	private static final String[] BEFORE_752 = {
		"ALTER TABLE IVASOP (DROP FOREIGN KEY (CODPAIS) REFERENCES PAISES,DROP NOMBREF,DROP CODPAIS,DROP TIPONIF,DROP DNICIF,"
			+ "DROP RECTIFM,DROP RECTIFD,DROP UNIQUE (TRIBPDTENV,SERIE,FECHAREG,ANYO,NUMERO),DROP TRIBPDTENV,DROP SUPLIDOS,DROP IVABIM5,DROP IVAPOR5,DROP IVAIMP5,"
			+ "DROP RECBIM5,DROP RECPOR5,DROP RECIMP5,DROP DUABIM5,DROP DUAPOR5,DROP DUAIMP5,ALTER DOCUMENTO CHAR(15),"
			+ "ADD SIIENVIO BIT NOT NULL,ADD UNIQUE (SIIENVIO,SERIE,FECHAREG,ANYO,NUMERO))",
		"ALTER TABLE IVAREP (DROP UNIQUE (TRIBPDTENV,SERIE,FECHAREG,ANYO,NUMERO),DROP UNIQUE (TRIBPDTENV,ANYO,SERIE,NUMERO),DROP RECTIFM,"
			+ "DROP TRIBPDTENV,DROP SUPLIDOS,DROP IVABIM5,DROP IVAPOR5,DROP IVAIMP5,DROP RECBIM5,DROP RECPOR5,DROP RECIMP5,"
			+ "ADD SIIENVIO BIT NOT NULL,ADD UNIQUE (SIIENVIO,SERIE,FECHAREG,ANYO,NUMERO))",
		"ALTER TABLE PARIVA (DROP FOREIGN KEY (IVAREPSPL) REFERENCES CUENTAS,DROP FOREIGN KEY (IVASOPSPL) REFERENCES CUENTAS,"
			+ "DROP FOREIGN KEY (BANCO) REFERENCES BANCOS,DROP BANCO,DROP RECTIFMR,DROP IVAREPSPL,DROP IVASOPSPL,DROP DEDUCIBLE,"
			+ "DROP AVIDUPS,DROP REPRESENTANTE,DROP REPTELEFONO,DROP REPNIF,"
			+ "DROP REPFECHAPODER,DROP REPNOTARIA,DROP L390ACTIVIDAD,DROP L390CODIGO,DROP L390EPIGRAFE,DROP MAIL347SUBJ,"
			+ "DROP MAIL347TEXT,ALTER MAILSMTP CHAR(40),ALTER MAILUSER CHAR(40),ADD PRORRATA DECIMAL(2) NOT NULL,"
			+ "ADD CONTACTO CHAR(40),ADD TELEFONO INTEGER,ADD SIIAUTO BIT NOT NULL,ADD SIIDIAS INTEGER NOT NULL)",
		"ALTER TABLE IVASREP (DROP SIIDESCRIP,DROP SIITERCEROS,DROP IVAPOR5,ADD SIIOK BIT NOT NULL)",
		"ALTER TABLE IVASSOP (DROP AGYP,DROP DEDUCIBLE,DROP IVAPOR5,ADD SIIOK BIT NOT NULL)",
		"ALTER TABLE PROVEEDORES (DROP SIIDESCRIP,DROP CTAIBAN,DROP CTABIC)",
		"ALTER TABLE ACREEDORES (DROP SIIDESCRIP,DROP CTAIBAN,DROP CTABIC)",
		"ALTER TABLE ASIENTOS (DROP INDEX (DOCANYO,DOCNUMERO),DROP DOCANYO,DROP DOCNUMERO)",
		"ALTER TABLE PARCONT (DROP DOCASIENTOS)",
		"ALTER TABLE CONTACTOS (DROP UNIQUE (TIPO,EMAIL,CODIGO))",
		"ALTER TABLE SIIENVIOS (DROP XMLENV,DROP XMLRES,ADD DNICIF CHAR(15))",
		"ALTER TABLE INVENLIN (ALTER PRECIO DECIMAL(2) NOT NULL)",
		"ALTER TABLE FORIVAREP (DROP VRFTQR,DROP SUPLIDOS,DROP RECTIFD,DROP RECTIFM)", "DROP TABLE IVAREPR",
		"ALTER TABLE FORCOBROSCARTA (DROP ASUNTO)",
		"ALTER TABLE CLIENTES (DROP FOREIGN KEY (FORCOBROSCARTA) REFERENCES FORCOBROSCARTA,DROP FORCOBROSCARTA)",
		"DROP TABLE COBROSMAILVTO", "DROP TABLE COBROSMAILSUJ", "DROP TABLE COBROSMAIL", "DROP TABLE VRFTFAC", "DROP TABLE VRFTNUL",
		"DROP TABLE VRFTCAD", "DROP TABLE VRFTENV", "DROP TABLE TBAIFAC", "DROP TABLE TBAINUL", "DROP TABLE TBAIENV",
		"DROP TABLE PAGOSORDEN", "DROP TABLE ORDENESPAGO", "DROP TABLE ENVIOMAILDIR", "DROP TABLE ENVIOMAIL", "DROP TABLE SAVEDATA",
		"DROP TABLE PARPERSONAL", "DROP TABLE IVA347MAILSUJ", "DROP TABLE IVA347MAIL",
		"UPDATE VERSION SET NOMBRE='7.5' WHERE CODIGO=1",
		"INSERT INTO PARCONT (CODIGO,NIVMOV,FECHA0,FECHA1,FECHA2,FECHA3,FECHA4,FECHA5,FECHA6,FECHA7,FECHA8,FECHA9,FECHA10,FECHA11,"
			+ "FECHA12,FECHA13) VALUES (1,8,'01-01-2025','01-01-2025','01-02-2025','01-03-2025','01-04-2025','01-05-2025','01-06-2025',"
			+ "'01-07-2025','01-08-2025','01-09-2025','01-10-2025','01-11-2025','01-12-2025','31-12-2025')",
		"DELETE FROM CUENTAS", "DELETE FROM IVATIPOS", "UPDATE PARIVA SET PRORRATA=0,CONTACTO='Ana Gil',TELEFONO=600111222",
		"INSERT INTO IVATIPOS (CODIGO,PORCENT,CIVAR) VALUES (1,21,'47700021')", "INSERT INTO IVATIPOS (CODIGO,PORCENT,CIVAR) VALUES (2,10,'47700010')",
		"INSERT INTO IVATIPOS (CODIGO,PORCENT,CIVAR) VALUES (3,4,'47700004')", "INSERT INTO IVATIPOS (CODIGO,PORCENT,CIVAR) VALUES (4,5,'47700005')",
		"INSERT INTO FORCOBROSCARTA (CODIGO,NOMBRE,TEXTO) VALUES (1,'Carta','Pendiente')",
		"INSERT INTO FORIVAREP (CODIGO) VALUES (1)"};

	@Test
	void existingMigrationsRunInOrder() throws Exception {
		try (Connection year = TestDb.create("UPG_2025_1", "year"); Connection main = TestDb.create("UPG", "main");
				Statement sy = year.createStatement(); Statement sm = main.createStatement()) {
			// Brings the year database to the state the upgrades expect before 7.5.2. This
			// includes reference rows in IVATIPOS, PARCONT, PARIVA, FORCOBROSCARTA and FORIVAREP,
			// whose upgraded values are asserted at the end.
			for (String sql : BEFORE_752)
				sy.executeUpdate(sql);
			// Drops the EMPRESAS columns so the main-database step has to create them again; the
			// final column comparison with a fresh main database shows whether it did.
			sm.executeUpdate("ALTER TABLE EMPRESAS (DROP TRIBCONFIG,DROP TRIBFECHA,DROP VRFTNUMINS,DROP VRFTFECHAFIN,DROP SIIAUTO,"
				+ "DROP SIIDIAS,DROP TBAIALTA,DROP TBAIBAJA,DROP TBAIQR,DROP TBAIEPILROE)");
			sm.executeUpdate("UPDATE VERSION SET NOMBRE='8.4.5' WHERE CODIGO=1");
			sm.executeUpdate("INSERT INTO EMPRESAS (CODIGO,NOMBRE) VALUES (1,'Uno')");
			// Company 2 gets a BDDATOS row for 2023 and no database here, and its TRIBCONFIG is
			// expected to stay null.
			sm.executeUpdate("INSERT INTO EMPRESAS (CODIGO,NOMBRE) VALUES (2,'Sin base de datos')");
			sm.executeUpdate("INSERT INTO BDDATOS (EMPRESA,ANYO) VALUES (1,2025)");
			sm.executeUpdate("INSERT INTO BDDATOS (EMPRESA,ANYO) VALUES (2,2023)");
			// los pasos de SchemaUpgrades uno a uno hasta la 8.4.2; TaxConfigMigration sobre la principal; el resto, SchemaUpgrades
			List<Object[]> steps = new ArrayList<>();
			// The anonymous SchemaUpgrades overrides addUpgrade to only record each version and
			// step in order, so migrate() lists the upgrades without running any.
			new SchemaUpgrades(null) {
				@Override
				public void addUpgrade(String version, DbAccess upgrade) {
					steps.add(new Object[] {version, upgrade});
				}
			}.migrate();
			for (Object[] step : steps.subList(1, steps.size())) { // el primero es la versión bloqueada 7.5
				String version = (String) step[0];
				if (version.equals("8.4.2")) {
					// These rows go into VRFTENV and VRFTCAD, tables that earlier steps created.
					// The PARIVA values (3, TRUE, 4, 'EPI') are expected to end up in EMPRESAS of
					// company 1 after the main-database step.
					sy.executeUpdate("INSERT INTO VRFTENV (CODIGO,FECHA,HORA,ESTADO,XMLENV,XMLRES) VALUES (1,'02-01-2025','10:00:00','Correcto','<e/>','<r/>')");
					sy.executeUpdate("INSERT INTO VRFTCAD (CADENA,ENVIO,HUELLA,ESTADO) VALUES (1,1,'01',TRUE)");
					sy.executeUpdate("UPDATE PARIVA SET TRIBCONFIG=3,SIIAUTO=TRUE,SIIDIAS=4,TBAIEPILROE='EPI'");
				}
				if (version.equals("8.3.4")) // una base que también usa ventas: su serie con TicketBAI
					for (String sql : new String[] {"CREATE TABLE PARVENTAS (CODIGO INTEGER NOT NULL,TBAI BIT NOT NULL,TBAIALTA LONG CHAR,"
						+ "TBAIBAJA LONG CHAR,TBAIQR LONG CHAR,PRIMARY KEY (CODIGO))", "INSERT INTO PARVENTAS (CODIGO,TBAI) VALUES (1,FALSE)",
						"CREATE TABLE VENFACTURAS (ANYO INTEGER NOT NULL,SERIE CHAR(2) NOT NULL,NUMERO INTEGER NOT NULL,ENVIAR BIT NOT NULL,"
						+ "PRIMARY KEY (ANYO,SERIE,NUMERO))", "ALTER TABLE IVASREP (ADD TBAI BIT NOT NULL)",
						"INSERT INTO IVASREP (CODIGO,NOMBRE,TBAI) VALUES ('T','Tickets',TRUE)"})
						sy.executeUpdate(sql);
				// single wraps the recorded step in a one-version upgrader. upgrade runs it over a
				// new DBA connection and then checks the VERSION row.
				upgrade(year, version, single(version, (DbAccess) step[1]));
				// The series keeps TBAI after 8.3.4. The sales tables are then dropped, so they do
				// not show up in the column comparison with the reference database.
				if (version.equals("8.3.4")) {
					assertEquals(Boolean.TRUE, value(year, "SELECT TBAI FROM IVASREP WHERE CODIGO='T'"), "la serie sigue con TicketBAI");
					sy.executeUpdate("DROP TABLE VENFACTURAS");
					sy.executeUpdate("DROP TABLE PARVENTAS");
				}
				// Versions after 8.4.2 are not run here. They are applied together by the full
				// SchemaUpgrades run, after the main database has been migrated.
				if (version.equals("8.4.2"))
					break;
			}
			// The main database goes from 8.4.5 to 8.4.6 in a single step.
			upgrade(main, "8.4.6", single("8.4.6", new TaxConfigMigration()));
			// A full SchemaUpgrades run applies the versions left after 8.4.2 and must leave the
			// year database at 8.4.8.
			upgrade(year, "8.4.8", new SchemaUpgrades(null));
			try (Connection ref = TestDb.create("UPGREF", "year")) {
				// A fresh year database goes straight to runUpgrade. Unlike the upgraded
				// connections, which upgrade expects to be closed, this one stays open.
				new SchemaUpgrades(null).runUpgrade(ref, "SQL");
				assertFalse(ref.isClosed(), "una base nueva ya está en la 8.4.8");
				// The two columns sets are sorted, so the year database must end with exactly the
				// same tables, columns, types, sizes and nullability as a new one.
				assertEquals(columns(ref), columns(year));
			}
			// The old contact and phone now sit in REPRESENTANTE and REPTELEFONO, and DEDUCIBLE is
			// 100.00. IVAREPSPL points at account 55500000, whose CACUM is checked next.
			assertEquals("Ana Gil 600111222 100.00 55500000", value(year,
				"SELECT REPRESENTANTE||' '||REPTELEFONO||' '||DEDUCIBLE||' '||IVAREPSPL FROM PARIVA WHERE CODIGO=1"));
			assertEquals("5550", value(year, "SELECT CACUM FROM CUENTAS WHERE CODIGO='55500000'"));
			// After the upgrades, code 3 is 5% and code 4 is 4%. A new code 5 has 2%, a 0.26
			// surcharge and the CIVAR code 3 had before.
			assertEquals("5 4 2 0.26 47700004", value(year, "SELECT A.PORCENT||' '||B.PORCENT||' '||C.PORCENT||' '||C.REQUIV||' '||C.CIVAR"
				+ " FROM IVATIPOS A,IVATIPOS B,IVATIPOS C WHERE A.CODIGO=3 AND B.CODIGO=4 AND C.CODIGO=5"));
			assertEquals("Correcto", value(year, "SELECT ESTADO FROM VRFTCAD WHERE CADENA=1"));
			// Default texts fill the columns added to the existing FORCOBROSCARTA and FORIVAREP
			// rows.
			assertEquals("Información sobre cobros pendientes QR tributario Suplidos Facturas rectificadas", value(year,
				"SELECT C.ASUNTO||' '||F.VRFTQR||' '||F.SUPLIDOS||' '||F.RECTIFD FROM FORCOBROSCARTA C,FORIVAREP F WHERE C.CODIGO=1 AND F.CODIGO=1"));
			try (Connection ref = TestDb.create("UPGREF", "main")) {
				assertEquals(columns(ref), columns(main));
			}
			assertEquals("3 TRUE 4 EPI", value(main, "SELECT TRIBCONFIG||' '||SIIAUTO||' '||SIIDIAS||' '||TBAIEPILROE FROM EMPRESAS WHERE CODIGO=1"));
			assertNull(value(main, "SELECT TRIBCONFIG FROM EMPRESAS WHERE CODIGO=2"));
		}
	}

	/** Aplica el upgrader como AccountingFrame, en una conexión propia como DBA, y comprueba la versión que deja. */
	private static void upgrade(Connection db, String version, DbUpgrader upgrader) throws Exception {
		// The upgrade opens a separate DBA connection from the database URL, with autocommit off.
		// runUpgrade must close it, and VERSION is then read through the original connection.
		Connection con = ConnectionFactory.connect(db.getMetaData().getURL(), "DBA", "SQL");
		con.setAutoCommit(false);
		upgrader.runUpgrade(con, "SQL");
		assertTrue(con.isClosed());
		assertEquals(version, value(db, "SELECT NOMBRE FROM VERSION WHERE CODIGO=1"));
	}

	/**
	 * Builds a DbUpgrader for one version that declares 7.5 blocked first, like the first entry
	 * SchemaUpgrades records, and then adds the given step.
	 */
	private static DbUpgrader single(String version, DbAccess step) {
		return new DbUpgrader(null, version) {
			@Override
			public void migrate() {
				addBlockedVersion("7.5");
				addUpgrade(version, step);
			}
		};
	}

	/**
	 * Fails with the SQL as message when there is no row. Otherwise returns the first column of
	 * the first row.
	 */
	private static Object value(Connection con, String sql) throws Exception {
		try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			assertTrue(rs.next(), sql);
			return rs.getObject(1);
		}
	}

	/** Tabla, columna, tipo y si admite nulos de cada columna de la base de datos. */
	private static TreeSet<String> columns(Connection con) throws Exception {
		// Each entry has the form TABLE.COLUMN TYPE(size,digits) nullability, limited to schema
		// PUBLIC. The sorted set makes the comparison independent of metadata order.
		TreeSet<String> set = new TreeSet<>();
		DatabaseMetaData md = con.getMetaData();
		try (ResultSet rs = md.getColumns(null, "PUBLIC", "%", "%")) {
			while (rs.next())
				set.add(rs.getString("TABLE_NAME") + "." + rs.getString("COLUMN_NAME") + " " + rs.getString("TYPE_NAME") + "("
					+ rs.getInt("COLUMN_SIZE") + "," + rs.getInt("DECIMAL_DIGITS") + ") " + rs.getString("IS_NULLABLE"));
		}
		return set;
	}
}
