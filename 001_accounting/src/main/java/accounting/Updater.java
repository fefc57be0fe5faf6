/*
 * Sends and installs new versions of the application jar over a RecordReader/RecordWriter link.
 * streamJar is the sending side; receiveUpdate saves the new jar next to the current one and ends
 * the process. The running jar's name, directory and timestamp are read once at class load. A
 * LockFactory lock serializes receiveUpdate, sendVersion and consumePending.
 */
package accounting;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import lib.util.LockFactory;
import lib.util.LockHandle;

/**
 * Actualiza la propia aplicación.
 */
public final class Updater {
	private static final String currentVersion;
	private static final String baseDir;
	private static final long currentStamp;
	private static boolean pendingFlag;
	private static final LockFactory lock = new LockFactory();

	static {
		// Without a jar name, the version stays null, the directory empty, the stamp 0 and
		// pendingFlag false.
		String version = JarInfo.getJarName();
		String dir = "";
		long stamp = 0;
		if (version != null) {
			dir = JarInfo.getJarDirectory();
			stamp = JarInfo.getJarModified();
			pendingFlag = true;
		}

		currentVersion = version;
		baseDir = dir;
		currentStamp = stamp;
	}

	public static void streamJar(RecordReader reader,
			RecordWriter writer, int clientProtocol) throws IOException {
		// Protocols above 10 get 12 KiB chunks, each framed by tag 27 and a length and
		// acknowledged by the peer, then a length of -1; older protocols get plain 1 KiB chunks.
		boolean useBatching = clientProtocol > 10;
		String requestedVersion = reader.readString();
		long clientStamp = reader.readLong();
		File fsrc = new File(baseDir + requestedVersion + ".jar");
		long srcModifiedTime = fsrc.lastModified();
		writer.writeTag(23);

		// A 0 timestamp, which receiveUpdate reads as no update, is sent for names with a path
		// separator, missing files, the client's own current jar, and files less than 2000 ms
		// newer than the client's stamp (10000 against 8500 is 1500).
		if (requestedVersion.indexOf('/') >= 0
				|| requestedVersion.indexOf('\\') >= 0
				|| !fsrc.exists() || srcModifiedTime - clientStamp < 2000 ||
				(requestedVersion.equals(currentVersion)
				 && clientStamp == currentStamp)) {
			writer.writeLong(0);
			return;
		}

		byte[] bytes = new byte[(useBatching) ? 12 * 1024 : 1024];
		try (InputStream in = new FileInputStream(fsrc)) {
			writer.writeLong(srcModifiedTime);
			writer.writeLong(fsrc.length());
			writer.flush();
			int nread;
			while ((nread = in.read(bytes)) != -1) {
				if (useBatching) {
					writer.writeTag(27);
					writer.writeInt(nread);
				}
				writer.writeBytes(bytes, 0, nread);
				writer.flush();
				if (useBatching) awaitEndMarker(reader);
			}
			if (useBatching) {
				writer.writeTag(27);
				writer.writeInt(-1);
				writer.flush();
			}
		}
	}

	static void awaitEndMarker(RecordReader reader)
			throws IOException {
		while (true) {
			int cmd = reader.readTag();
			switch (cmd) {
			// 27: marca de bloque de la actualización
			case 27:
				return;

			default:
				// Tag 0 is skipped and read again; any tag other than 27 is an error.
				if (cmd == 0) break;
				throw new IOException("Dato inesperado: " + cmd);
			}
		}
	}

	public static boolean consumePending() {
		try (LockHandle locked = lock.acquire()) {
			// Returns true at most once per run, and only when the program started from a jar.
			boolean retChanged = pendingFlag;

			pendingFlag = false;

			return retChanged;
		}
	}

	public static void sendVersion(RecordWriter w) throws IOException {
		try (LockHandle locked = lock.acquire()) {
			w.writeString(currentVersion);
			w.writeLong(currentStamp);
		}
	}

	public static void receiveUpdate(RecordReader r, RecordWriter w)
			throws IOException {
		try (LockHandle locked = lock.acquire()) {
			long newStamp = r.readLong();
			if (newStamp == 0) return;

			File fdest = new File(baseDir + currentVersion + "_update.jar");
			long length = r.readLong();
			UpdateStream is = new UpdateStream(r, w);
			int a = is.read();
			int b = is.read();
			// A jar is zip-format and starts with 'P' and 'K'; both bytes are already consumed, so
			// writeUpdate writes them itself.
			if (a != (int)'P' || b != (int)'K') {
				throw new IOException("Número mágico erróneo en la actualización.");
			}

			writeUpdate(length, is, a, b, fdest);

			// The saved jar keeps the sender's modification time rather than the download time.
			fdest.setLastModified(newStamp);

			showRestartNotice();
		}
	}

	private static void writeUpdate(long flength, UpdateStream is,
			int a, int b, File fdest) throws IOException {
		long length = flength;
		long lastMessage = System.currentTimeMillis();
		byte[] buf = new byte[12 * 1024];
		try {
			try (OutputStream os = new FileOutputStream(fdest)) {
				os.write(a);
				os.write(b);
				length -= 2;
				int nread;
				while ((nread = is.read(buf)) != -1) {
					os.write(buf, 0, nread);
					length -= nread;
					long now = System.currentTimeMillis();
					if (now - lastMessage > 1000) {
						lastMessage = now;
						reportProgress(flength - length);
					}
				}
				// length counts down from the announced size, so any remainder means the download
				// was short or too long.
				if (length != 0) {
					throw new IOException("No se ha obtenido la actualización.");
				}
			}
		} finally {
			// Progress is shown in whole KiB, so 5000 bytes shows as 4 K; this final report shows
			// the announced size even after a failure.
			reportProgress(flength);
		}
	}

	private static void reportProgress(long bytes) {
		bytes /= 1024;
		System.out.println("Descargando Actualización: " + bytes + " K");
	}

	private static void showRestartNotice() {
		try {
			Dialogs.showMessage(null, "Actualización",
					"Se ha descargado una actualización del programa.\n"
					+ "\n"
					+ "Vuelva a ejecutar el programa para completar el proceso.",
					" Aceptar ", Dialogs.messageType);

			// Exits with 0 after the notice, or with -1 if showing it fails, so the call never
			// returns.
			System.exit(0);
		} catch (Exception e2) {
			System.exit(-1);
		}
	}
}
