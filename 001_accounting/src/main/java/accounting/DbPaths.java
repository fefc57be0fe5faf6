package accounting;

import java.io.File;
import java.io.IOException;

public final class DbPaths {

	/** Carpeta base: "home" del directorio de la aplicación, o su propio directorio. */
	public static String baseDir() {
		String baseDir = JarInfo.getJarDirectory();
		File homeDir = new File(baseDir + "home");
		if (homeDir.isDirectory() && homeDir.exists())
			baseDir = homeDir.getPath() + File.separator;
		return baseDir;
	}

	/**
	 * Resuelve una ruta relativa de base de datos a su directorio final, aplicando
	 * enlaces .lnk/.inst, y lo devuelve terminado en separador.
	 * @throws DatabaseNotFoundException si no existe la base de datos
	 */
	public static String resolveDbDir(String dbName) throws IOException {
		String dbDir = dbName.replace('/', File.separatorChar);
		File f = new File(baseDir() + dbDir);
		if (!f.exists()) {
			/* Directorio mediante enlace .lnk */
			File link = new File(baseDir() + dbDir + ".lnk");
			if (link.exists())
				f = new File(ShortcutResolver.resolveLink(link));
		}
		if (!f.exists()) {
			/* Directorio a partir de un archivo .inst */
			File inst = new File(baseDir() + dbDir + ".inst");
			if (inst.exists())
				FileUtils.move(inst, f);
		}
		File oldFile = new File(baseDir() + dbDir + ".bd4");
		if (!f.exists() && !oldFile.exists())
			throw new DatabaseNotFoundException(dbDir);
		return f.getPath() + File.separator;
	}

	/**
	 * Analiza la URL de una base de datos: jdbc:bd4://servidor/[NUMERO/]bd
	 * @return prefijo numérico (terminado en '/') o cadena vacía, seguido del nombre de la base de datos
	 */
	public static String parseDbUrl(String url) {
		if (!url.startsWith("jdbc:bd4://"))
			throw new RuntimeException("URL incorrecta: " + url);
		int e = url.lastIndexOf('/');
		int p = url.lastIndexOf('/', e - 1);

		String port = url.substring(p + 1, e);
		if (port.length() > 0) {
			if (port.indexOf(':') != -1)
				port = "";
			else {
				for (int i = 0; i < port.length(); ++i)
					if (!Character.isDigit(port.charAt(i)))
						throw new RuntimeException("URL incorrecta: " + url);
				if (!port.equals(Integer.toString(Integer.parseInt(port))))
					throw new RuntimeException("URL incorrecta: " + url);
				port += '/';
			}
		}

		String dbPath = url.substring(e + 1);
		return port + dbPath;
	}

	/** Obtiene el prefijo de carpeta terminado en '/', o cadena vacía si no lo hay. */
	public static String dbFolder(String dbName) {
		validateDbPath(dbName);
		return dbName.substring(0, dbName.indexOf('/') + 1);
	}

	public static void validateDbPath(String dbName) {
		int slash = dbName.indexOf('/');
		if (slash != -1) {
			if (dbName.indexOf('/', slash + 1) != -1)
				throw invalidDbName(dbName);
			for (int i = 0; i < slash; i++)
				if (!Character.isDigit(dbName.charAt(i)))
					throw invalidDbName(dbName);
			final String parteNumerica = dbName.substring(0, slash);
			if (!parteNumerica.equals(Integer.toString(Integer.parseInt(parteNumerica))))
				throw invalidDbName(dbName);
		}
		for (int i = slash + 1; i < dbName.length(); i++) {
			final char c = dbName.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '_')
				throw invalidDbName(dbName);
		}
	}

	private static RuntimeException invalidDbName(String dbName) {
		return new RuntimeException("'" + dbName + "' no es un nombre válido de base de datos.");
	}

	/** Indica si existe la base de datos. */
	public static boolean isValidDb(String dbPath) {
		try {
			resolveDbDir(dbPath);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Indica si hay archivos de base de datos (PAGES.map o WAL.dat). */
	public static boolean hasDbFiles(String dbFolder) {
		return new java.io.File(dbFolder, "PAGES.map").exists() || new java.io.File(dbFolder, "WAL.dat").exists();
	}

	private static java.io.File bd4OkFile(String dbDir) {
		return new java.io.File(dbDir, "BD4.ok");
	}

	/** Crea el marcador BD4.ok con la fecha de la última escritura en la base de datos. */
	public static void touchBd4Ok(String dbDir) {
		try {
			java.io.File ok = bd4OkFile(dbDir);
			long ts = latestDbTimestamp(dbDir);
			ok.createNewFile();
			ok.setLastModified(ts);
		} catch (IOException ignored) { }
	}

	/** Comprueba el marcador BD4.ok: protegido contra escritura, tratado por FileUtil o aún existente. */
	public static boolean isDbLocked(String dbDir) {
		java.io.File ok = bd4OkFile(dbDir);
		return ok.exists() && !ok.canWrite() || FileUtils.deleteRecursively(ok) || ok.exists();
	}

	/** Indica si hay marcador de verificación. */
	public static boolean hasBd4Ok(String dbDir) {
		return bd4OkFile(dbDir).exists();
	}

	/** Momento de la última escritura en la base de datos; cero si no hay archivos. */
	public static long latestDbTimestamp(String dbDir) {
		java.io.File file;
		if ((file = new java.io.File(dbDir, "WAL.dat")).exists())
			return file.lastModified();
		if ((file = new java.io.File(dbDir, "PAGES.map")).exists())
			return file.lastModified();
		if ((file = new java.io.File(dbDir, "PAGES.dat")).exists())
			return file.lastModified();
		return 0;
	}

}
