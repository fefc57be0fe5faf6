package accounting;

import java.awt.Component;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/** Ventanas en las que se han guardado o borrado filas desde la última consulta. */
public final class ModificationTracker {
	private static final Set<Component> modified = Collections.newSetFromMap(new WeakHashMap<>());

	private ModificationTracker() {
	}

	static synchronized void setModified(Component window) {
		modified.add(window);
	}

	/** Devuelve si la ventana tiene cambios y la da por consultada. */
	public static synchronized boolean isModified(Component window) {
		return modified.remove(window);
	}
}
