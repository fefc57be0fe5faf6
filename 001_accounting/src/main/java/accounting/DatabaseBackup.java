package accounting;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Copia de seguridad de la base de datos de una conexión: un .zip con los archivos de su carpeta, sin el
 * registro wal/ ni los marcadores BD4.ok y bd4.lock. Con las tablas bloqueadas la copia se hace en un punto
 * de control (CHECKPOINT) y los archivos de wal/ anteriores ya están en ella: se pueden depurar.
 */
public class DatabaseBackup {

	private final Connection connection;
	private final File target;
	private final File walDir;
	private boolean verbose;
	private boolean lockTables;
	private boolean checkPointMode;

	public DatabaseBackup(Connection connection, File target) {
		this(connection, target, null);
	}

	public DatabaseBackup(Connection connection, File target, File walDir) {
		this.connection = connection;
		this.target = target;
		this.walDir = walDir;
	}

	/** Muestra en la salida estándar el progreso de la copia. */
	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	/** Bloquea todas las tablas durante la copia (la base de datos no está en uso). */
	public void setLockTables(boolean lockTables) {
		this.lockTables = lockTables;
	}

	/** Indica si la última copia se hizo en un punto de control. */
	public boolean isCheckPointMode() {
		return checkPointMode;
	}

	public void backup() throws SQLException, IOException {
		String url = connection.getMetaData().getURL();
		File dir = new File(DbPaths.resolveDbDir(DbPaths.parseDbUrl(url)));
		checkPointMode = false;
		try (Statement st = connection.createStatement()) {
			if (lockTables)
				st.executeUpdate("LOCK TABLE * IN EXCLUSIVE MODE");
			st.executeUpdate("CHECKPOINT");
			try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(target)))) {
				for (File f : dir.listFiles()) {
					String name = f.getName().toLowerCase();
					if (f.isDirectory() || name.equals("bd4.ok") || name.equals("bd4.lock"))
						continue;
					ZipEntry entry = new ZipEntry(f.getName());
					entry.setTime(f.lastModified());
					zip.putNextEntry(entry);
					Files.copy(f.toPath(), zip);
					zip.closeEntry();
					if (verbose)
						System.out.println("Copia de " + url + ": " + f.getName() + " " + f.length() / 0x400 + " K");
				}
			}
			checkPointMode = lockTables;
		} finally {
			if (lockTables)
				connection.commit();
		}
	}

	/** Borra los archivos de wal/ con más de walDays días, o todos si no se indican los días. */
	public void purgeWalFiles(Integer walDays) {
		File[] files = walDir == null ? null : walDir.listFiles();
		if (files == null)
			return;
		long limit = walDays == null ? Long.MAX_VALUE : System.currentTimeMillis() - walDays * 86_400_000L;
		for (File f : files)
			if (f.lastModified() < limit)
				FileUtils.deleteRecursively(f);
	}
}
