package accounting;

import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;

import lib.util.SystemInfo;

/**
 * Registro de transacción de la base de datos en uso: los archivos de su registro de escritura, WAL.dat (el que
 * está en curso) y los guardados en la carpeta wal/, que la copia de seguridad depura pasados los días WALDAYS de
 * backup.txt (BackupTask), con su fecha y su tamaño.
 */
public class WalQueryReport extends ReportJob {

	public WalQueryReport(AppContext app) {
		super(app, "Registro de transacción");
	}

	@Override
	public PageSource createPage(Rectangle bounds, Connection conn, Record request) throws SQLException {
		TablePage page = new TablePage(bounds);
		page.addColumn("ARCHIVO", "Archivo", new AccountFormat("wal/WAL_0000000000.dat"));
		page.addColumn("FECHA", "Fecha", new DateFormat("dd-MM-yyyy HH:mm:ss", null));
		page.addColumn("TAMANYO", "Tamaño (K)", new TextFormat(9));
		try {
			File dir = new File(DbPaths.resolveDbDir(DbPaths.parseDbUrl(conn.getMetaData().getURL())));
			addFile(page, "", new File(dir, "WAL.dat"));
			File[] saved = new File(dir, "wal").listFiles();
			if (saved != null) {
				Arrays.sort(saved);
				for (File f : saved)
					addFile(page, "wal/", f);
			}
		} catch (IOException e) {
			throw SystemInfo.toSQLException(e);
		}
		return page;
	}

	private static void addFile(TablePage page, String folder, File f) {
		if (f.isFile())
			page.addRow(folder + f.getName(), new Date(f.lastModified()), (f.length() + 0x3ff) / 0x400);
	}
}
