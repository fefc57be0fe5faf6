package accounting;

import java.sql.SQLException;

/** Error de la base de datos o de los datos introducidos, con el mensaje para el usuario. */
public class DbException extends SQLException {

	public DbException(String message) {
		super(message);
	}

	public DbException(String message, Throwable cause) {
		super(message, cause);
	}
}
