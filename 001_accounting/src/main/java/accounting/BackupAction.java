package accounting;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

import lib.util.SystemInfo;

/**
 * Copia de seguridad de la base de datos en uso en el archivo que elija el usuario (NOMBRE.bd4, el .zip de su
 * carpeta de DatabaseBackup, como las copias de BackupTask), en segundo plano. Con lockTables la copia bloquea
 * todas las tablas y se hace en un punto de control, como BackupTask con las bases de datos que no están en uso;
 * desde el menú no se bloquean, porque otros usuarios pueden estar trabajando en ella.
 */
public class BackupAction extends BaseAction {

	private final boolean lockTables;

	public BackupAction(AppContext app, boolean lockTables) {
		super(app, "Copia de seguridad");
		this.lockTables = lockTables;
	}

	@Override
	public void confirm() {
		FileSaveDialog chooser = new FileSaveDialog();
		chooser.setTitle(getTitle());
		chooser.setFileName(getApp().getDatabase() + ".bd4");
		chooser.setExtension("bd4");
		if (!chooser.showSaveDialog(getApp()))
			return;
		File file = chooser.getFile();
		new DatabaseTask(this) {
			@Override
			public void execute() throws SQLException {
				publish("Copiando la base de datos " + getApp().getDatabase() + "...");
				DatabaseBackup backup = new DatabaseBackup(getConnection(), file);
				backup.setLockTables(lockTables);
				try {
					backup.backup();
				} catch (IOException e) {
					throw SystemInfo.toSQLException(e);
				}
				publish("Copia guardada en " + file.getPath() + " (" + file.length() / 0x400 + " K)");
			}
		};
	}
}
