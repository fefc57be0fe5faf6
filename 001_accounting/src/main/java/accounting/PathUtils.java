package accounting;

import java.io.File;

/**
 * Rutas del almacén de documentos (files/): el documento CODE de la tabla FILES, llamado NAME, se guarda en
 * files/[N/]PREFIJO/c3/c2/c1_NAME, con CODE = (c3<<21) + (c2<<11) + c1; el prefijo es el nombre de la base de
 * datos principal, que comparten todas sus bases de empresa y ejercicio (CONT, CONT_2025_1...).
 */
final class PathUtils {

	private PathUtils() {
	}

	static String buildPath(String dir, int code, String name) {
		return dir + File.separator + (code >>> 21) + File.separator + (code >>> 11 & 0x3FF) + File.separator + (code & 0x7FF) + "_" + name;
	}

	/** Prefijo de documentos de una base de datos ([N/]NOMBRE): su nombre hasta el primer '_'. */
	static String toPrefix(String database) {
		int start = database.lastIndexOf(File.separatorChar) + 1;
		int end = database.indexOf('_', start);
		return end == -1 ? database : database.substring(0, end);
	}
}
