/*
 * Finds the directory a .lnk shortcut points to by scanning the shortcut's raw bytes for a path
 * that ends in the shortcut's own name. Each match is traced back to where its path starts and
 * rebuilt with NUL bytes as separators. The first result that exists as a directory is returned;
 * if none does, an IOException is thrown.
 */
package accounting;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Resolución de un enlace simbólico a un directorio.
 * Se supone que el nombre del enlace es igual al del directorio.
 */
public final class ShortcutResolver {
	/**
	 * Resuelve un enlace simbólico simple.
	 */
	public static String resolveLink(File file) throws IOException {
		String linkName = file.getName();
		{
			final String EXTENSION = ".LNK";
			if (!linkName.toUpperCase().endsWith(EXTENSION)) {
				throw new IOException("'" + file.getAbsolutePath()
						+ "' no es un fichero de acceso directo.");
			}
			// Drops the extension, so both "Docs.lnk" and "DOCS.LNK" give the name "Docs" to
			// search for.
			linkName = linkName.substring(0, linkName.length()
					- EXTENSION.length());
		}

		StringBuilder sb = new StringBuilder();
		try (InputStream is = new BufferedInputStream(new FileInputStream(file))) {
			int ch;
			while ((ch = is.read()) != -1) {
				// Each byte becomes one char from 0 to 255, so buffer positions match file
				// offsets.
				sb.append((char)ch);
			}
		}

		String dirName = null;

		final char SEP = File.separatorChar;
		int linkIndex = 0;
		while (dirName == null
				&& (linkIndex = sb.toString().indexOf(linkName, linkIndex + 1))
						>= 2) {
				// Walks back to a drive letter followed by a colon, a double separator, or the
				// buffer start. For example, the bytes "C:" NUL "Data" NUL "Docs" become "C:",
				// then a separator, "Data", a separator and "Docs".
				for (int i = linkIndex - 2; i >= 0; --i) {
					if (i == 0
							|| sb.charAt(i) == SEP && sb.charAt(i + 1) == SEP
							|| Character.isLetter(sb.charAt(i))
									&& sb.charAt(i + 1) == ':') {
						if (sb.charAt(i + 2) == 0) sb.setCharAt(i + 2, SEP);
						String dpath = sb.substring(i, linkIndex);
						dpath = dpath.replace((char)0, SEP)
								+ linkName;
						if (new File(dpath).isDirectory()) {
							dirName = dpath;
							break;
						}
					}
				}
				++linkIndex;
		}
		if (dirName == null) {
			throw new IOException("'" + file.getPath()
					+ "' no es un enlace válido.\n"
					+ "El nombre del enlace debe coincidir con el del directorio enlazado.");
		}
		return dirName;
	}
}
