package accounting;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import bd4.jdbc.LDriver;
import lib.util.SystemInfo;

/**
 * Restaura la base de datos en uso desde una copia de seguridad (BackupAction, BackupTask): la copia se extrae en
 * la subcarpeta restaurar/ de la base de datos; si es una copia de base de datos y el usuario lo confirma, se
 * cierra la conexión, se toma el acceso exclusivo a la base de datos (LDriver), que nadie más debe estar usando,
 * se cambian sus archivos por los de la copia y se vuelve a conectar.
 */
public class RestoreBackupAction extends BaseAction {

	public RestoreBackupAction(AppContext app) {
		super(app, "Restaurar copia de seguridad");
	}

	@Override
	public void confirm() {
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle(getTitle());
		chooser.setFileFilter(new FileNameExtensionFilter("BD4", "bd4"));
		if (chooser.showOpenDialog(getApp()) != JFileChooser.APPROVE_OPTION)
			return;
		try {
			restore(chooser.getSelectedFile());
		} catch (Exception e) {
			throw SystemInfo.propagate(e);
		}
	}

	private void restore(File file) throws IOException, SQLException {
		String database = DbPaths.parseDbUrl(getConnection().getMetaData().getURL());
		File dir = new File(DbPaths.resolveDbDir(database));
		File copy = new File(dir, "restaurar");
		try {
			extract(file, copy);
			if (!Dialogs.confirm(getApp(), getTitle(), "Los datos de la base de datos " + database + " se sustituirán por los de la copia '"
					+ file.getName() + "'.\n\n¿Desea continuar?", "Sí", "No", Dialogs.QUESTION))
				return;
			getApp().closeConnection();
			SyncAccess sync = LDriver.crearAccesoSync(database);
			try {
				if (sync.isLocked())
					throw new SQLException("La base de datos " + database + " está en uso: no se puede restaurar.");
				for (File f : dir.listFiles())
					if (f.isFile() && !f.getName().equalsIgnoreCase("bd4.ok") && !f.getName().equalsIgnoreCase("bd4.lock")
							&& !FileUtils.deleteRecursively(f))
						throw new IOException("No se ha podido borrar " + f);
				for (File f : copy.listFiles())
					if (!FileUtils.move(f, new File(dir, f.getName())))
						throw new IOException("No se ha podido mover " + f);
			} finally {
				LDriver.closeAccesoSync(sync);
				getApp().reload();
			}
		} finally {
			clear(copy);
		}
	}

	/** Extrae la copia en la carpeta; debe tener sólo los archivos de una base de datos. */
	private static void extract(File file, File dir) throws IOException, SQLException {
		clear(dir);
		dir.mkdirs();
		String error = "'" + file.getName() + "' no es una copia de seguridad de una base de datos.";
		try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(new FileInputStream(file)))) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				String name = entry.getName();
				if (entry.isDirectory() || name.contains("/") || name.contains("\\") || name.startsWith(".."))
					throw new SQLException(error);
				Files.copy(zip, new File(dir, name).toPath());
			}
		}
		if (!new File(dir, "BD4.version").exists() || !DbPaths.hasDbFiles(dir.getPath()))
			throw new SQLException(error);
	}

	private static void clear(File dir) {
		File[] files = dir.listFiles();
		if (files != null)
			for (File f : files)
				FileUtils.deleteRecursively(f);
		FileUtils.deleteRecursively(dir);
	}
}
