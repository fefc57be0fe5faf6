/*
 * Runs the program update on its own thread and reports through UpdateFrame, sharing its config,
 * credentials, backup checkbox and status label. It checks three conditions in order: the backup
 * confirmation when BACKUP is set, the running Java version against JAVA, and the presence of
 * DIRECCION. The first that fails ends the task with an error message. Otherwise it downloads the
 * program file and then stores the settings. Any IOException from either step ends the task with
 * its message.
 */
package accounting;

import java.awt.EventQueue;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.zip.DeflaterOutputStream;

import lib.util.Version;

/**
 * Actualización en segundo plano: comprueba la copia de seguridad y la versión de Java pedidas en
 * "update.txt", descarga de la dirección configurada el archivo del programa, lo pone en su carpeta y
 * guarda la configuración y las credenciales.
 */
class UpdateTask extends Thread {

	final UpdateFrame frame;

	UpdateTask(UpdateFrame frame) {
		super("update");
		this.frame = frame;
	}

	@Override
	public void run() {
		String java = frame.config.getProperty("JAVA");
		if (frame.config.getProperty("BACKUP") != null && !frame.backupDoneCheck.isSelected())
			frame.finish(true, "Antes de actualizar hay que realizar la copia de seguridad.");
		else if (java != null && Version.compare(System.getProperty("java.specification.version"), java) < 0)
			frame.finish(true, "La actualización necesita Java " + java + " o superior.");
		else if (frame.config.getProperty("DIRECCION") == null)
			frame.finish(true, "No se ha indicado la dirección de la actualización.");
		else try {
			download();
			// The settings are written only after the download has replaced the program file.
			saveConfig();
			frame.finish(false, "Se ha actualizado el programa. Vuelva a iniciarlo.");
		} catch (IOException e) {
			frame.finish(true, "No se ha podido actualizar el programa:\n" + e.getMessage());
		}
	}

	/** Descarga el archivo del programa a uno temporal y luego sustituye al actual. */
	private void download() throws IOException {
		// UPDATE names the file to fetch; without it, the name of the running jar is used.
		String name = frame.config.getProperty("UPDATE", JarInfo.getJarName());
		String address = frame.config.getProperty("DIRECCION");
		// An address that already ends with the file name is used as is. Otherwise the name is
		// appended after a slash, so an address ending in "dir" becomes "dir/" followed by the
		// name.
		HttpURLConnection http = (HttpURLConnection) new URL(address.endsWith(name) ? address
				: address.replaceAll("/*$", "/") + name).openConnection();
		String login = frame.credentials.getProperty("LOGIN");
		// The Basic authorization header is sent only when LOGIN is set; a missing PASSWORD counts
		// as empty.
		if (login != null) {
			String pair = login + ":" + frame.credentials.getProperty("PASSWORD", "");
			http.setRequestProperty("Authorization",
					"Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8)));
		}
		// Any status other than 200 aborts the update before any file is written.
		if (http.getResponseCode() != HttpURLConnection.HTTP_OK)
			throw new IOException(http.getResponseCode() + " " + http.getResponseMessage());
		File target = new File(JarInfo.getJarDirectory() + name);
		// The download goes to a sibling file with a ".new" suffix, so a failed transfer leaves
		// the current program file untouched.
		File temp = new File(target.getPath() + ".new");
		try (InputStream in = http.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
			byte[] buffer = new byte[65536];
			long total = 0;
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
				total += n;
				// The status text is built once per chunk and handed to the event thread. Integer
				// division truncates: 100000 bytes shows 97 KB.
				String text = "Descargado: " + total / 1024 + " KB";
				EventQueue.invokeLater(() -> frame.statusLabel.setText(text));
			}
		}
		// The move happens only after both streams are closed, and it overwrites the existing
		// program file.
		Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Guarda "update.txt" y, comprimidas, las credenciales en "update.usr". */
	private void saveConfig() throws IOException {
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(UpdateFrame.configFile))) {
			frame.config.store(out, null);
		}
		// The credentials are stored deflate-compressed, so whatever reads "update.usr" must
		// inflate it first.
		try (OutputStream out = new DeflaterOutputStream(new FileOutputStream(UpdateFrame.userFile))) {
			frame.credentials.store(out, null);
		}
	}
}
