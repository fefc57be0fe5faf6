package accounting;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** UpdateFrame's main with the nine values of the update writes them to update.txt, leaving out those given as null. */
class UpdateFrameTest {

	@Test
	void nineArgumentsWriteUpdateTxt() throws Exception {
		File file = new File("update.txt");
		// Removed first so a file left by an earlier run cannot satisfy the assertion.
		file.delete();
		UpdateFrame.main(new String[] {"Contabilidad", "http://127.0.0.1:8080/descargas/", "8.4.8", "8.4.0", "17", "SI",
			"null", "ContC.jar", "null"});
		Properties written = new Properties();
		try (FileInputStream in = new FileInputStream(file)) {
			written.load(in);
		}
		// Deleted before asserting so the file is gone even when the check fails; arguments given
		// as "null" must produce no key at all.
		file.delete();
		assertEquals(Map.of("TITULO", "Contabilidad", "DIRECCION", "http://127.0.0.1:8080/descargas/", "VERSION", "8.4.8",
			"MINIMO", "8.4.0", "JAVA", "17", "BACKUP", "SI", "UPDATE", "ContC.jar"), written);
	}
}
