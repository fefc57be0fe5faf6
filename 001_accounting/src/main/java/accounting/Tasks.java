package accounting;

import java.awt.EventQueue;

/** Tareas de la interfaz diferidas. */
final class Tasks {

	private Tasks() {
	}

	/** Ejecuta la tarea en el thread de la interfaz tras dejar pasar ese número de vueltas de la cola de eventos. */
	static void runLater(int rounds, Runnable task) {
		EventQueue.invokeLater(rounds > 1 ? () -> runLater(rounds - 1, task) : task);
	}
}
