package accounting;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Hilo que comprime en un archivo .zip la carpeta del programa, excluyendo los archivos con
 * extensión ".i" y los de bloqueo, y muestra el progreso en la interfaz. Si falla guarda el error.
 */
public class BackupZipper extends Thread implements FilenameFilter {
	private File target;
	private StatusLabel2 progress;
	private Runnable onFinish;

	/** Directorio con los archivos a incluir en la copia. */
	private String basePath;
	/** Archivo .zip de destino. */
	private ZipOutputStream zipStream;
	private Throwable error;

	/** Hora en milis de la última actualización, para no llamar demasiado a la interfaz. */
	private long lastUpdate;
	/** Buffer para copiar un trozo de cada archivo. */
	private byte[] buffer = new byte[0x1000];

	public BackupZipper(File target, StatusLabel2 progress) {
		this.target = target;
		this.progress = progress;
		this.basePath = JarInfo.getJarDirectory();
	}

	public void setOnFinish(Runnable onFinish) {
		this.onFinish = onFinish;
	}

	@Override
	public void run() {
		try {
			openZip();
			try {
				zipDirectory(new File(basePath));
			} finally {
				zipStream.close();
			}
		} catch (AssertionError | Exception e) {
			error = e;
		} finally {
			if (onFinish != null) {
				onFinish.run();
			}
		}
	}

	public Throwable getError() {
		return error;
	}

	private void openZip() throws FileNotFoundException {
		showProgress("");
		zipStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(target)));
	}

	/** Excluye los archivos con extensión ".i" y los de bloqueo "bd4.ok" y "bd4.lock". */
	@Override
	public boolean accept(File dir, String nombre) {
		String min = nombre.toLowerCase();
		return !min.endsWith(".i") && !min.equals("bd4.ok") && !min.equals("bd4.lock");
	}

	/**
	 * Añade todos los archivos de una carpeta recorriendo sus subcarpetas (con exclusiones según
	 * accept()) y refresca la interfaz con el nombre de la carpeta actual.
	 */
	private void zipDirectory(File directory) throws IOException {
		showProgress(directory.getPath());

		assert directory.isDirectory();
		for (File archivo : directory.listFiles(this)) {
			if (archivo.isDirectory()) {
				zipDirectory(archivo);
			} else {
				addFile(archivo);
			}
		}
	}

	/** Añade un fichero al zip y muestra en la interfaz el nombre del fichero y el tamaño ya procesado. */
	private void addFile(File archivo) throws IOException {
		String path = archivo.getPath();
		assert path.startsWith(basePath);
		String entryName = path.substring(basePath.length());
		showProgress(entryName);

		ZipEntry zipEntry = new ZipEntry(entryName);
		zipEntry.setTime(archivo.lastModified());
		zipStream.putNextEntry(zipEntry);

		try (InputStream entrada = new BufferedInputStream(new FileInputStream(archivo))) {
			int bytes = 0;
			for (int read; (read = entrada.read(buffer)) >= 0;) {
				bytes += read;
				zipStream.write(buffer, 0, read);
				showProgress(entryName + "    " + (bytes / 0x400) + " K");
			}
		}
		zipStream.closeEntry();
	}

	/** Muestra el texto como mucho cada 1/3 de segundo, quitando la ruta base. */
	private void showProgress(String texto) {
		long ahora = System.currentTimeMillis();
		if (ahora - lastUpdate > 333L) {
			if (texto.startsWith(basePath)) {
				texto = texto.substring(basePath.length());
			}
			lastUpdate = ahora;
			progress.setText("Comprimiendo... " + texto);
		}
	}
}
