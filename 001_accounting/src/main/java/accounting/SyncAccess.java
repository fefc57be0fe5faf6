package accounting;

/** Acceso sincronizado a una base de datos durante la copia de seguridad (LDriver): indica si estaba en uso. */
public final class SyncAccess {

	private final String database;
	private final boolean locked;

	public SyncAccess(String database, boolean locked) {
		this.database = database;
		this.locked = locked;
	}

	public String getDatabase() {
		return database;
	}

	public boolean isLocked() {
		return locked;
	}
}
