/*
 * Runs database backups. It reads PATH, TIME and WALDAYS from backup.txt in the base directory,
 * then either schedules a daily task or runs one at once. Each run does these steps in order: asks
 * driver sessions to prepare (scheduled runs only), purges orphaned entries under files/ and
 * backup/, records which databases are not locked, runs the caller's job, then copies every stale
 * database to a temporary *.bd4_ and renames it to *.bd4. The static destDir, walDays, scheduler
 * and running are shared by all instances, and the static lock guards scheduler and running.
 * backup.log is mailed whenever something is written after the start stamp, and onFinish runs only
 * if no error was logged.
 */
package accounting;

import bd4.jdbc.DbSession;
import bd4.jdbc.BaseConnection;
import bd4.jdbc.LDriver;
import bd4.jdbc.XDriver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import lib.util.BackgroundRunner;
import lib.util.LockFactory;
import lib.util.MailNotifier;
import lib.util.Scheduler;
import lib.util.SystemInfo;
import lib.util.XDate;
import lib.util.XTime;

public final class BackupTask implements Runnable {

	/**
	 * Names are appended directly to this prefix (baseDir + nombre, baseDir + "backup.txt"), and
	 * isValidDatabase and isStale require every listed path to start with it.
	 */
	private static final String baseDir = DbPaths.baseDir();
	/**
	 * Set by schedule, whether or not the backup ends up scheduled; run places backup.log here.
	 */
	private static String destDir;
	private static Scheduler scheduler;
	private static Integer walDays;
	/**
	 * Guarded by lock; it keeps a second run from overlapping one already in progress.
	 */
	private static boolean running;
	private static final LockFactory lock = new LockFactory();

	private final Runnable backupJob;
	private final Runnable onFinish;
	private boolean immediate;
	/**
	 * Cleared at the start of run and set only by logError; when true, onFinish is skipped.
	 */
	private boolean failed;

	// ---------- API ----------

	/**
	 * Programa: lee backup.txt de la carpeta base y copia ya las bases de datos que lo necesitan en su ruta PATH,
	 * con el registro backup.log, que se envía como aviso por e-mail.
	 */
	public static void main(String[] args) throws InterruptedException {
		// Scheduling first loads destDir and walDays, so the immediate run that follows in this
		// thread uses them.
		schedule(() -> {}, () -> {});
		new BackupTask(true, () -> {}, () -> System.out.println("Backup terminado.")).run();
		// Joining the current thread never returns, which keeps the JVM alive for the Scheduler.
		if (scheduler != null) // el programa sigue mientras esté programada la copia diaria
			Thread.currentThread().join();
	}

	/**
	 * Ejecuta el backup en modo inmediato en segundo plano
	 */
	public static void runNow(Runnable backupJob, Runnable onFinish) {
		BackgroundRunner.submit(new BackupTask(true, backupJob, onFinish));
	}

	/**
	 * Programa todos los backups
	 */
	public static void schedule(Runnable backupJob, Runnable onFinish) {
		// Holding the lock keeps rescheduling from interleaving with a run's check of running.
		try (var h = lock.acquire()) {
			// cancelar backups por si ya estuviera llamado
			if (scheduler != null) {
				scheduler.stop();
				scheduler = null;
			}
			// leer parámetros
			var props = loadConfig();
			destDir = props.getProperty("PATH");
			var time = props.getProperty("TIME");
			var walDaysStr = props.getProperty("WALDAYS");
			// A blank WALDAYS becomes null; a non-numeric one throws NumberFormatException out of
			// schedule, because it sits outside the inner try.
			walDays = walDaysStr == null || walDaysStr.length() == 0 ? null : Integer.valueOf(walDaysStr);
			// With PATH or TIME missing, scheduler stays null, so main ends after its immediate
			// run.
			if (destDir == null || destDir.trim().length() <= 0 || time == null || time.trim().length() <= 0) {
				System.out.println("Backup no programado.");
				return;
			}
			// programar backups
			try {
				// Scheduled tasks are not immediate: they prepare driver sessions and run the
				// backup non-verbosely.
				var tarea = new BackupTask(false, backupJob, onFinish);
				scheduler = new Scheduler();
				scheduler.start(new XTime(time), tarea);
				System.out.println("Backup a las " + time + " h");
				System.out.println("Destino: " + destDir);
				if (walDays != null) {
					System.out.println("Guardar WAL " + walDays + " días.");
				}
			}
			catch (Exception ex) {
				SystemInfo.reportError(ex);
			}
		}
	}

	/**
	 * Lee la configuración del backup
	 */
	public static Properties loadConfig() {
		var props = new Properties();
		// A missing backup.txt leaves props empty, which schedule reports as not scheduled.
		try (var is = new BufferedInputStream(new FileInputStream(baseDir + "backup.txt"))) {
			props.load(is);
		}
		catch (IOException ex) {
			// no hay backup.txt
		}
		return props;
	}

	// ---------- lógica del backup ----------

	private BackupTask(boolean immediate, Runnable backupJob, Runnable onFinish) {
		this.immediate = immediate;
		this.backupJob = backupJob;
		this.onFinish = onFinish;
	}

	@Override
	public void run() {
		// si ya está corriendo salir
		try (var h = lock.acquire()) {
			// A concurrent second run returns here without writing a log or calling onFinish.
			if (running) {
				return;
			}
			running = true;
		}
		failed = false;
		// en cualquier caso al final cerrar todo
		var logWritten = false;
		var logFile = new File(destDir, "backup.log");
		// Opening the stream truncates the previous backup.log.
		try (PrintStream log = new PrintStream(new BufferedOutputStream(new FileOutputStream(logFile)), false, "windows-1252")) {
			logStamp(log, "  Inicio:  ");
			log.flush();
			// The length is taken after the start stamp is flushed, so any later growth means the
			// steps wrote something.
			var len = logFile.length();
			// poner todas las tareas y driver en modo preparar cerrar
			try {
				stopDriverTasks(log);
				purgeOrphanedCopies(log);
				// obtener las bases de datos que admiten checkpoint
				var checkpoints = collectCheckpoints(log);
				// The caller's job runs after the lock states are collected and before any copy is
				// made.
				backupJob.run();
				// backups
				backupAll(log, immediate, checkpoints);
			}
			finally {
				log.flush();
				// Measured before the end stamp is written, so the end stamp alone never triggers
				// the mail.
				logWritten |= len != logFile.length();
				logStamp(log, "     Fin:  ");
			}
		}
		catch (AssertionError | Exception ex) {
			var msg = ex.toString();
			System.out.println(msg);
			MailNotifier.sendNotification("Backup", msg);
		}
		finally {
			if (logWritten) {
				MailNotifier.sendFileNotification("Backup", logFile);
			}
			if (!failed) {
				onFinish.run();
			}
			// running is cleared only after the mail and callback, so a new run cannot start
			// before this run has finished.
			try (var h = lock.acquire()) {
				running = false;
			}
		}
	}

	/**
	 * Indica que estas tareas del driver deben pasar a modo prepara cerrar
	 */
	private void stopDriverTasks(PrintStream log) {
		if (immediate) {
			return; // en modo inmediato salir
		}
		// A failing session is printed to the log but does not set failed.
		for (DbSession tarea : (Set<DbSession>) XDriver.getTasks()) {
			try {
				tarea.prepareExecution();
			}
			catch (AssertionError | Exception ex) {
				ex.printStackTrace(log);
			}
		}
	}

	/**
	 * Obtiene todos los archivos que admiten checkpoint
	 * @return bases de datos que no están en uso
	 */
	private Set collectCheckpoints(PrintStream log) {
		System.out.println("Inicio check point");
		// The filter accepts numeric-named folders, treated as group levels, and real database
		// directories.
		var filtro = (FileFilter) BackupTask::isDatabaseDir;
		var checkpoints = new HashSet();
		try {
			// Only two levels are scanned. A non-numeric top entry is a database; a numeric one,
			// for example "12", is a group whose non-numeric children become "12/shop".
			for (var dir : listBackupEntries(filtro)) {
				if (!isNumericName(dir)) {
					checkpointFile(log, checkpoints, null, dir);
					continue;
				}
				var sublevel = dir.getName();
				for (var sub : listSortedFiltered(dir, filtro)) {
					if (!isNumericName(sub)) {
						checkpointFile(log, checkpoints, sublevel, sub);
					}
				}
			}
		}
		catch (AssertionError | Exception ex) {
			logError(log, ex, "ERROR: " + ex);
		}
		finally {
			System.out.println("FIN check point");
		}
		return checkpoints;
	}

	/**
	 * Obtiene si necesita checkpoint
	 */
	private void checkpointFile(PrintStream log, Set checkpoints, String sublevel, File sub) throws IOException {
		// A .lnk entry is replaced by its target, so the database name comes from the target's
		// name.
		if (sub.getName().toLowerCase().endsWith(".lnk")) { // enlace simbólico
			sub = new File(ShortcutResolver.resolveLink(sub));
		}
		var database = sub.getName();
		if (sublevel != null) {
			database = sublevel + "/" + database;
		}
		// comprobar si está en uso
		SyncAccess sync = null;
		try {
			sync = LDriver.crearAccesoSync(database);
			// Only databases not locked by another user are recorded; backupFile later asks the
			// backup to lock tables for exactly these.
			if (!sync.isLocked()) {
				checkpoints.add(database);
			}
		}
		catch (AssertionError | Exception ex) {
			logError(log, ex, "ERROR: " + database);
		}
		finally {
			// The sync access is closed even when isLocked throws.
			if (sync != null) {
				LDriver.closeAccesoSync(sync);
			}
		}
	}

	/**
	 * Obtiene backups de todos los archivos que lo necesitan
	 */
	private void backupAll(PrintStream log, boolean verbose, Set checkpoints) {
		if (destDir == null || destDir.length() == 0) {
			System.out.println("No se ha definido el directorio de backup.");
			return;
		}
		System.out.println("Inicio backup");
		// needsBackup passes numeric group folders and databases whose copy is missing or
		// outdated.
		var filtro = (FileFilter) BackupTask::needsBackup;
		try {
			for (var dir : listBackupEntries(filtro)) {
				if (!isNumericName(dir)) {
					backupFile(log, verbose, checkpoints, null, dir);
					continue;
				}
				var sublevel = dir.getName();
				for (var sub : listSortedFiltered(dir, filtro)) {
					if (!isNumericName(sub)) {
						backupFile(log, verbose, checkpoints, sublevel, sub);
					}
				}
			}
		}
		catch (AssertionError | Exception ex) {
			logError(log, ex, "ERROR: " + ex);
		}
		finally {
			System.out.println("FIN backup");
		}
	}

	/**
	 * Realiza el backup de un archivo
	 */
	private void backupFile(PrintStream log, boolean verbose, Set checkpoints, String sublevel, File sub) throws IOException {
		// obtener la ruta del archivo
		if (sub.getName().toLowerCase().endsWith(".lnk")) { // enlace simbólico
			sub = new File(ShortcutResolver.resolveLink(sub));
		}
		// rutas
		var database = sub.getName();
		var rdatabase = database+".bd4";
		var ruta = "jdbc:bd4://";
		if (sublevel != null) {
			rdatabase = sublevel + File.separator + rdatabase;
			database = sublevel + "/" + database;
		}
		ruta += database;
		try (Connection c = new BaseConnection(ruta, "DBA", "SQL")) {
			c.setAutoCommit(false);
			// backup en backup/*.bd4_
			var backupDb = new File(destDir, rdatabase+"_");
			var wal = new File(sub, "wal");
			backupDb.getParentFile().mkdirs();
			var backup = new DatabaseBackup(c, backupDb, wal);
			backup.setVerbose(verbose);
			backup.setLockTables(checkpoints.contains(database));
			backup.backup();
			// renombrar *.bd4_ -> *.bd4
			var bdfinal = new File(destDir, rdatabase);
			// The old copy is removed just before the move; a failed move throws and is logged as
			// an error for this database.
			FileUtils.deleteRecursively(bdfinal);
			if (!FileUtils.move(backupDb, bdfinal)) {
				throw new IOException("No se ha podido renombrar la copia.");
			}
			// borrar wal
			if (backup.isCheckPointMode()) {
				backup.purgeWalFiles(walDays);
			}
			else {
				log.println("NO CHECKPOINT: " + sub.getPath());
			}
		}
		catch (AssertionError | Exception ex) {
			logError(log, ex, "ERROR: " + ruta);
		}
	}

	// ---------- helpers de la estructura del directorio ----------

	private static File[] listBackupEntries(FileFilter filtro) {
		// An empty baseDir means the current directory.
		var dir = baseDir.length() == 0 ? ("." + File.separator) : baseDir;
		return listSortedFiltered(new File(dir), filtro);
	}

	private static File[] listSortedFiltered(File dir, FileFilter filtro) {
		var files = dir.listFiles(filtro);
		// Sorting by name makes the processing and log order stable.
		Arrays.sort(files, (x, y) -> x.getName().compareTo(y.getName()));
		return files;
	}

	private static boolean isDatabaseDir(File f) {
		try {
			// An IOException while resolving a link excludes the entry instead of stopping the
			// listing.
			return isNumericName(f) || isValidDatabase(f);
		}
		catch (IOException ex) {
			return false;
		}
	}

	private static boolean needsBackup(File f) {
		try {
			return isNumericName(f) || isStale(f);
		}
		catch (IOException ex) {
			return false;
		}
	}

	private static boolean isNumericName(File f) {
		return isAllDigits(f.getName());
	}

	private static boolean isAllDigits(String s) {
		for (var i = 0; i < s.length(); i++) {
			if (!Character.isDigit(s.charAt(i))) {
				return false;
			}
		}
		// comprobar que no tiene ceros a la izquierda
		return s.equals(Integer.toString(Integer.parseInt(s)));
	}

	private static boolean isValidDatabase(File f) throws IOException {
		if (!f.getPath().startsWith(baseDir)) {
			throw new AssertionError();
		}
		// comprobar si está encapsulado en un enlace simbólico
		if (f.getName().toLowerCase().endsWith(".lnk")) { // enlace simbólico
			f = new File(ShortcutResolver.resolveLink(f));
		}
		// A database directory has a BD4.version file and passes DbPaths.hasDbFiles.
		return new File(f, "BD4.version").exists() && DbPaths.hasDbFiles(f.getPath());
	}

	private static boolean isStale(File f) throws IOException {
		if (!f.getPath().startsWith(baseDir)) {
			throw new AssertionError();
		}
		// Example: with baseDir "/x/home/" and f "/x/home/12/shop.lnk", ruta is "12/shop.lnk",
		// then "12/shop" after the suffix is removed.
		var ruta = f.getPath().substring(baseDir.length());
		// comprobar si está encapsulado en un enlace simbólico
		if (f.getName().toLowerCase().endsWith(".lnk")) { // enlace simbólico
			ruta = ruta.substring(0, ruta.length()-".lnk".length());
			f = new File(ShortcutResolver.resolveLink(f));
		}
		// comprobar si existe la base de datos
		if (!new File(f, "BD4.version").exists()) {
			return false;
		}
		// comprobar si está obsoleto por fecha
		var bd4 = new File(destDir, ruta + ".bd4");
		// Stale when no copy exists or the copy is older than the newest database file timestamp.
		return !bd4.exists() || bd4.lastModified() < DbPaths.latestDbTimestamp(f.getPath());
	}

	// ---------- log ----------

	private void logStamp(PrintStream log, String msg) {
		log.println(msg + new XDate().getDMY() + "  " + new XTime());
	}

	private void logError(PrintStream log, Throwable t, String msg) {
		// Any error logged this way suppresses onFinish for the current run.
		failed = true;
		System.out.println(msg+"\n"+t);
		log.println(msg);
		t.printStackTrace(log);
	}

	// ---------- depuración ----------

	private static void purgeOrphanedCopies(PrintStream log) {
		// Purging only happens when baseDir ends in "home" plus a separator; otherwise nothing is
		// deleted.
		if (!baseDir.endsWith("home"+File.separator)) { // por seguridad sólo funcionará con JAR/home/
			return;
		}
		try {
			purgeFiles(log, null);
			purgeBackups(log, null);
		}
		catch (AssertionError | Exception ex) {
			ex.printStackTrace(log);
		}
	}

	// borrar recursivamente files/ que no están en el home
	private static void purgeFiles(PrintStream log, String sub) throws IOException {
		// files/ and backup/ are resolved under the JAR directory, not under baseDir.
		var dir = resolveDir("files", sub);
		if (!dir.isDirectory()) {
			return;
		}
		if (sub == null) {
			System.out.println("Depurando files");
		}
		for (var entrada: listSortedFiles(dir)) {
			var nombre = entrada.getName();
			// A numeric name is a group: it is recursed into if the home has a group with the same
			// name; otherwise the whole entry is deleted.
			if (isAllDigits(nombre)) {
				assert sub == null;
				if (new File(baseDir + nombre).isDirectory()) {
					purgeFiles(log, nombre);
					continue;
				}
				deleteRecursive(log, entrada);
				continue;
			}
			// Any other entry survives only if a matching database exists in the home or group.
			if (!hasMatchingDb(sub, nombre)) {
				deleteRecursive(log, entrada);
			}
		}
	}

	// borrar de backup/ las bases de datos backup no existentes en el home
	private static void purgeBackups(PrintStream log, String sub) {
		var dir = resolveDir("backup", sub);
		if (!dir.isDirectory()) {
			return;
		}
		if (sub == null) {
			System.out.println("Depurando backup");
		}
		var bd4 = ".bd4";
		for (var entrada: listSortedFiles(dir)) {
			var nombre = entrada.getName();
			if (isAllDigits(nombre)) {
				assert sub == null;
				if (new File(baseDir + nombre).isDirectory()) {
					purgeBackups(log, nombre);
					continue;
				}
				deleteRecursive(log, entrada);
				continue;
			}
			// A .bd4 copy is kept while the database directory or its .lnk still exists in the
			// home.
			if (nombre.endsWith(bd4)) {
				var db = nombre.substring(0, nombre.length()-bd4.length());
				if (sub != null) {
					db = sub+File.separator+db;
				}
				if (new File(baseDir + db).isDirectory() || new File(baseDir + db + ".lnk").exists()) {
					continue;
				}
				deleteRecursive(log, entrada);
				continue;
			}
			// backup.log is kept; anything else, such as a leftover *.bd4_ from an earlier failed
			// run, is deleted.
			if (nombre.equals("backup.log")) {
				continue;
			}
			deleteRecursive(log, entrada);
		}
	}

	private static File resolveDir(String prefix, String sub) {
		var dir = JarInfo.getJarDirectory() + prefix;
		if (sub != null) {
			dir += File.separator + sub;
		}
		return new File(dir);
	}

	private static void deleteRecursive(PrintStream log, File entrada) {
		if (log != null) {
			// Only the top entry is logged; children are deleted with a null log.
			log.println("Borrando:  " + entrada);
		}
		if (entrada.isDirectory()) {
			for (var hijo: entrada.listFiles()) {
				deleteRecursive(null, hijo);
			}
		}
		entrada.delete();
	}

	private static File[] listSortedFiles(File dir) {
		var arr = dir.listFiles();
		Arrays.sort(arr, (x, y) -> x.getName().compareTo(y.getName()));
		return arr;
	}

	private static boolean hasMatchingDb(String sub, String nom) throws IOException {
		var homeDir = new File(baseDir + (sub == null ? "" : sub));
		var pos = nom.indexOf('_');
		// For "INV_7", the prefix is "INV_" and the suffix is "_7", so a home entry like
		// "inv_2020_7" or "INV_2020_7.lnk" matches, ignoring case.
		if (pos != -1 && isAllDigits(nom.substring(pos+1))) {
			var prefijo = nom.substring(0, pos+1).toUpperCase();
			var sufijo = nom.substring(pos).toUpperCase();
			var lnk = (sufijo + ".lnk").toUpperCase();
			DirectoryStream.Filter<Path> filtro = p -> {
				var nombre = p.getFileName().toString().toUpperCase();
				return nombre.startsWith(prefijo) && (nombre.endsWith(sufijo) || nombre.endsWith(lnk));
			};
			try (var it = Files.newDirectoryStream(homeDir.toPath(), filtro)) {
				return it.iterator().hasNext();
			}
		}
		// Names without a numeric suffix after an underscore need an exact directory or .lnk in
		// the home.
		return new File(homeDir, nom).isDirectory() || new File(homeDir, nom + ".lnk").exists();
	}

}
