package accounting;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

/** Bloqueo entre procesos para que sólo se ejecute una actualización a la vez en la carpeta del programa. */
final class SingleInstanceLock {

	private static FileLock lock;

	private SingleInstanceLock() {
	}

	/** Toma el bloqueo hasta que termine el programa; false si lo tiene otro proceso. */
	static synchronized boolean tryLock() {
		if (lock != null)
			return true;
		try {
			File file = new File(JarInfo.getJarDirectory() + "update.lock");
			lock = new RandomAccessFile(file, "rw").getChannel().tryLock();
			return lock != null;
		} catch (IOException e) {
			return false;
		}
	}
}
