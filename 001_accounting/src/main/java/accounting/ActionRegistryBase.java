package accounting;

import bd4.jdbc.XDriver;

/** Base del registro de procedimientos: da de alta en el servidor bd4 las clases que se llaman con CALL. */
public class ActionRegistryBase {

	protected static void register(String name, Class<?> procedure) {
		XDriver.register(name, procedure);
	}

	/** Procedimiento que además el servidor mantiene como tarea. */
	protected static void registerTask(String name, Class<?> task) {
		XDriver.registerTask(name, task);
	}

	/** Envío que también se lanza a mano con CALL. */
	protected static void registerSubmission(String name, Class<?> submission) {
		XDriver.register(name, submission);
	}
}
