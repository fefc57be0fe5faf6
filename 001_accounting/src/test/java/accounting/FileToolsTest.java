/*
 * Runs the FileDebugger and BackupTask command-line programs in the same process, on databases and
 * folders made under the working directory. run swaps System.out for a buffer so the debugger's
 * report can be checked as text. FileDebugger first runs with FALSE, which only reports, and then
 * with TRUE, which deletes stray files and negates the codes of FILES rows that ENVIOMAIL does not
 * reference. The backup test writes backup.txt, checks the zip and the WAL purge, and restores the
 * zip into a new database to prove it opens.
 */
package accounting;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import bd4.jdbc.ConnectionFactory;
import org.junit.jupiter.api.Test;

/** Los programas FileDebugger (FILES_DEBUG) y BackupTask sobre bases de datos del stand-in en ./home. */
class FileToolsTest {

	@Test
	void fileDebuggerListsThenDeletesOrphans() throws Exception {
		// Codes 5 and 2049 are referenced by ENVIOMAIL, while 6 and 8 are not; 8 also gets a file
		// on disk.
		try (Connection main = TestDb.create("FDB", "main"); Connection year = TestDb.create("FDB_2025_1", "year");
				Statement st = year.createStatement()) {
			st.executeUpdate("INSERT INTO FILES (CODE,NAME) VALUES (5,'a.eml')");
			st.executeUpdate("INSERT INTO FILES (CODE,NAME) VALUES (6,'c.eml')");
			st.executeUpdate("INSERT INTO FILES (CODE,NAME) VALUES (8,'d.eml')");
			st.executeUpdate("INSERT INTO FILES (CODE,NAME) VALUES (2049,'e.eml')");
			st.executeUpdate("INSERT INTO ENVIOMAIL (CODIGO,FECHA,EMAIL,EMLFILE) VALUES (1,'01-02-2025','a@b.test',5)");
			st.executeUpdate("INSERT INTO ENVIOMAIL (CODIGO,FECHA,EMAIL,EMLFILE) VALUES (2,'01-02-2025','a@b.test',2049)");
		}
		// Cleared first, so only the files written below are found.
		File store = new File("files", "FDB");
		TestDb.delete(store);
		// The file 7_b.eml has no FILES row and basura.txt does not follow the code_name pattern;
		// the file expected for code 2049 is 0/1/1_e.eml, which the report does not flag.
		File[] files = {new File(store, "0/0/5_a.eml"), new File(store, "0/0/7_b.eml"), new File(store, "0/0/8_d.eml"),
			new File(store, "0/1/1_e.eml"), new File(store, "basura.txt")};
		for (File f : files) {
			f.getParentFile().mkdirs();
			Files.writeString(f.toPath(), "x");
		}

		// The first run gives host, port and database, the credentials and FALSE; it reports and
		// changes nothing, as the loop below checks.
		String report = run("127.0.0.1:5000/FDB_2025_1", "DBA", "SQL", "FALSE");
		assertTrue(report.contains("7 : FDB" + File.separator + "0" + File.separator + "0" + File.separator + "7_b.eml"), report);
		// The dry run already counts two FILES rows to remove, 6 and 8.
		assertTrue(report.contains("8 : FDB") && report.contains("basura.txt") && report.contains("Borrados de la tabla FILES: 2"), report);
		assertFalse(report.contains("5_a.eml") || report.contains("1_e.eml"), report);
		for (File f : files)
			assertTrue(f.exists());

		// The second run gives only the database name and TRUE.
		run("FDB_2025_1", "TRUE");
		assertTrue(files[0].exists() && files[3].exists());
		assertFalse(files[1].exists() || files[2].exists() || files[4].exists());
		try (Connection year = ConnectionFactory.connect("jdbc:bd4://FDB_2025_1", "DBA", "SQL"); Statement st = year.createStatement();
				ResultSet rs = st.executeQuery("SELECT CODE FROM FILES ORDER BY CODE")) {
			StringBuilder codes = new StringBuilder();
			while (rs.next())
				codes.append(rs.getInt(1)).append(' ');
			// The unreferenced rows 6 and 8 are kept with negated codes; 5 and 2049 are unchanged.
			assertEquals("-8 -6 5 2049 ", codes.toString());
		}
	}

	private static String run(String... args) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		// The report is read back as UTF-8, the same charset this stream writes.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			FileDebugger.main(args);
		} finally {
			// Restored in finally, so a failing run does not leave System.out redirected for other
			// tests.
			System.setOut(old);
		}
		return out.toString("UTF-8");
	}

	@Test
	void backupZipsDatabasesAndPurgesOldWal() throws Exception {
		try (Connection db = TestDb.create("BKP", "year"); Statement st = db.createStatement()) {
			st.executeUpdate("INSERT INTO TDIARIOS (CODIGO,NOMBRE) VALUES (2,'Ventas')");
		}
		File dest = new File("backups").getAbsoluteFile();
		TestDb.delete(dest);
		dest.mkdirs();
		// PATH is written with forward slashes; WALDAYS=5 means a WAL file older than five days is
		// purged.
		Files.writeString(new File(DbPaths.baseDir(), "backup.txt").toPath(), "PATH=" + dest.getPath().replace("\\", "/") + "\nWALDAYS=5\n");
		File wal = new File(DbPaths.baseDir(), "BKP/wal");
		wal.mkdirs();
		File oldWal = new File(wal, "1.wal"), newWal = new File(wal, "2.wal");
		Files.writeString(oldWal.toPath(), "x");
		Files.writeString(newWal.toPath(), "x");
		// 10 days × 86,400,000 ms puts 1.wal past the five-day limit, while 2.wal keeps its
		// current time.
		oldWal.setLastModified(System.currentTimeMillis() - 10 * 86_400_000L);

		BackupTask.main(new String[0]);
		File zip = new File(dest, "BKP.bd4");
		assertTrue(zip.exists() && new File(dest, "backup.log").exists());
		assertFalse(oldWal.exists());
		assertTrue(newWal.exists());
		long copied = zip.lastModified();
		// The pause means a rewritten zip would have a different modification time, so an equal
		// time shows the second run skipped the copy.
		Thread.sleep(20);
		BackupTask.main(new String[0]);
		assertEquals(copied, zip.lastModified(), "sin cambios desde la copia anterior no se copia otra vez");

		File restored = new File(DbPaths.baseDir(), "BKPRES");
		TestDb.delete(restored);
		restored.mkdirs();
		// Unpacks every entry into BKPRES; no wal folder comes back, and the restored database
		// still holds the inserted row.
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null; )
				Files.copy(in, new File(restored, e.getName()).toPath());
		}
		assertFalse(new File(restored, "wal").exists());
		try (Connection db = ConnectionFactory.connect("jdbc:bd4://BKPRES", "DBA", "SQL"); Statement st = db.createStatement();
				ResultSet rs = st.executeQuery("SELECT NOMBRE FROM TDIARIOS WHERE CODIGO=2")) {
			assertTrue(rs.next());
			assertEquals("Ventas", rs.getString(1));
		}
	}
}
