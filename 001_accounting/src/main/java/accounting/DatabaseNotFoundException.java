package accounting;

import java.io.IOException;

/** No existe la carpeta (ni enlace, ni copia .bd4) de una base de datos. */
public class DatabaseNotFoundException extends IOException {

	public DatabaseNotFoundException(String database) {
		super("No existe la base de datos: " + database);
	}
}
