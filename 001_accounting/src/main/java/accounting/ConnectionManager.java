package accounting;

import java.awt.Cursor;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.swing.JFrame;

import bd4.jdbc.ConnectionFactory;
import lib.util.SystemInfo;
import lib.util.ThrowingRunnable;

/**
 * Ventana que mantiene la conexión con la base de datos bd4 del servidor, con las credenciales del
 * usuario, y ejecuta las tareas de la aplicación mostrando sus errores.
 */
public abstract class ConnectionManager extends JFrame {

	private String server;
	private Credentials credentials;
	private Connection connection;
	private String database;

	protected ConnectionManager(String title) {
		super(title);
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public Credentials getCredentials() {
		return credentials;
	}

	/** Sin usuario se conecta como el administrador DBA con su clave inicial. */
	public void setCredentials(String user, String password) {
		credentials = user == null ? new Credentials("DBA", password == null ? "SQL" : password)
				: new Credentials(user, password);
	}

	/** Conexión con la base de datos en uso, o null si no hay ninguna. */
	public Connection getConnection() {
		return connection;
	}

	/** Nombre de la base de datos en uso. */
	public String getDatabase() {
		return database;
	}

	/** Abre una conexión nueva con la base de datos indicada del servidor. */
	public Connection openConnection(String name) throws SQLException {
		String url = "jdbc:bd4://" + (server == null ? "" : server + "/") + name;
		return ConnectionFactory.connect(url, credentials.getUser(), credentials.getPassword());
	}

	/** Pasa a usar la conexión indicada. */
	public void connect(Connection conn) throws EOFException, FileNotFoundException, InterruptedIOException,
			UnsupportedEncodingException, SocketException, SQLException {
		connection = conn;
		String url = conn.getMetaData().getURL();
		database = url.substring(url.lastIndexOf('/') + 1);
	}

	/** Vuelve a abrir la base de datos en uso. */
	public void reconnect() throws EOFException, FileNotFoundException, InterruptedIOException,
			UnsupportedEncodingException, SocketException, SQLException {
		Connection old = connection;
		connection = openConnection(database);
		if (old != null && !old.isClosed())
			old.close();
	}

	public void closeConnection() throws SQLException {
		if (connection != null && !connection.isClosed())
			connection.close();
		connection = null;
	}

	public PrintStream getLogStream() {
		return System.out;
	}

	/**
	 * Ejecuta la tarea ahora, en este thread, con el cursor de espera. Sus excepciones llegan tal cual al que
	 * llama, aunque no estén declaradas aquí.
	 */
	public void runTask(ThrowingRunnable task) throws DbException, EOFException, FileNotFoundException,
			InterruptedIOException, UnsupportedEncodingException, SocketException {
		Cursor cursor = getCursor();
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		try {
			task.run();
		} catch (Exception e) {
			throw SystemInfo.propagate(e);
		} finally {
			setCursor(cursor);
		}
	}

	public abstract void showError(Throwable error);
}
