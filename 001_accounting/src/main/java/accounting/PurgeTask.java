package accounting;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.GregorianCalendar;

import lib.util.SystemInfo;
import lib.util.XDate;

/** Clase base para las funciones de depuración SQL. */
public abstract class PurgeTask extends bd4.jdbc.DbTask {
	/** Prepara la consulta de envíos al SII no referenciados. */
	private PreparedStatement envioSelect;
	/** Prepara el borrado de un envío al SII. */
	private PreparedStatement envioDelete;
	/** Indicador de la llamada a 'close'. */
	private boolean closed;
	/** El año seleccionado para depurar, null si no se ha invocado a 'loadYear'. */
	private Integer year;
	/** La fecha límite para depurar, null si no se ha invocado a 'loadYear'. */
	private XDate date12;
	
	@Override public void setConnection(Connection con) {
		super.setConnection(con);
		closeChecked();
	}
	
	/** Comprueba que el usuario es DBA o ADMIN. */
	public static void checkAdmin(bd4.jdbc.DbSession connection) throws SQLException {
		String user = connection.currentUser();
		if (!"DBA".equals(user) && !"ADMIN".equals(user))
			throw new SQLException ("Este proceso sólo está permitido para DBA y ADMIN.");
	}
	
	/** Prepara el borrado de datos para el ejercicio dado. */
	protected void loadYear(int ejercicio) throws SQLException {
		checkAdmin(this);
		this.year = null;
		this.date12 = null;
		try (PreparedStatement parcont = prepare("SELECT FECHA0,FECHA12 FROM PARCONT WHERE CODIGO=1")) {
			ResultSet rs = parcont.executeQuery();
			rs.next();
			this.date12 = calcDate12((XDate) rs.getDate("FECHA0"), (XDate) rs.getDate("FECHA12"), ejercicio);
			this.year = ejercicio;
		}
	}
	
	/** Calcula la fecha límite para el proceso de depuración. */
	public static XDate calcDate12(XDate date0, XDate date12, int year) throws SQLException {
		int deltaYears = date12.getAnyo() - date0.getAnyo();
		assert deltaYears == 0 || deltaYears == 1;
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(date12);
		cal.set(Calendar.YEAR, year + deltaYears);
		XDate result = new XDate(cal.getTime());
		if (result.compareTo(date0) >= 0)
			throw new SQLException("Sólo se pueden depurar datos de ejercicios anteriores.");
		return result;
	}
	
	/** Devuelve el año seleccionado para depurar. */
	protected Integer getYear() {
		if (year == null)
			throw new IllegalStateException("No se ha indicado el año.");
		return year;
	}

	/** Devuelve la fecha límite para el proceso de depuración. */
	protected XDate getDate12() {
		if (date12 == null)
			throw new IllegalStateException("No se ha calculado la fecha 12.");
		return date12;
	}
	
	/** Bloquea todas las tablas de la base de datos en modo exclusivo. */
	public static void lockDatabase(bd4.jdbc.DbTask db) throws SQLException {
		try (Statement stmt = db.createStatement()) {
			db.setStatus("Bloqueando tablas...");
			stmt.executeUpdate("LOCK TABLE * IN EXCLUSIVE MODE");
		}
	}
	
	/** Bloquea todas las tablas de la base de datos en modo exclusivo. */
	protected void lockTables() throws SQLException {
		lockDatabase(this);
	}
	
	/** Fuerza un checkpoint en la base de datos. */
	public static void checkpointDatabase(bd4.jdbc.DbTask db) throws SQLException {
		try (Statement stmt = db.createStatement()) {
			db.clearStatus();
			stmt.executeUpdate("CHECKPOINT");
		}
	}
	
	/** Fuerza un checkpoint en la base de datos. */
	protected void checkpoint() throws SQLException {
		checkpointDatabase(this);
	}

	/** Prepara una consulta de borrado de una tabla de documentos. */
	protected PreparedStatement prepareDelete(String tabla) {
		return prepare("DELETE FROM " + tabla + " WHERE ANYO=? AND SERIE=? AND NUMERO=?");
	}
	

	
	/** Borra los envíos al SII no referenciados anteriores a la fecha límite. */
	protected void purgeSiiEnvios() throws SQLException {
		if (envioSelect == null) {
			envioSelect = prepare("SELECT CODIGO FROM SIIENVIOS,EXISTS('SELECT ENVIO FROM SIIIVAREP" +
					" WHERE ENVIO=?',CODIGO) R,EXISTS('SELECT ENVIO FROM SIIIVASOP WHERE ENVIO=?'," +
					"CODIGO) S WHERE NOT R.EXISTS AND NOT S.EXISTS ORDER BY FECHA,CODIGO" +
					" INDEX FECHA<?");
		}
		envioSelect.setObject(1, getDate12());
		ResultSet rs = envioSelect.executeQuery();
		for (int count = 1; rs.next(); count++) {
			showProgress("Depurando envíos SII", count);
			deleteEnvio((Integer) rs.getObject("CODIGO"));
		}
	}
	
	/** Borra el envío dado. */
	private void deleteEnvio(Integer codigo) throws SQLException {
		if (envioDelete == null)
			envioDelete = prepare("DELETE FROM SIIENVIOS WHERE CODIGO=?");
		executeDelete(envioDelete, codigo);
	}
	
	/**
	 * Ejecuta la sentencia con el parámetro indicado.
	 * @return el número de registros afectados.
	 */
	public static int executeDelete(PreparedStatement ps, Object anyo) throws SQLException {
		ps.setObject(1, anyo);
		return ps.executeUpdate();
	}
	
	/** Borra los documentos de una tabla que tienen los datos identificativos indicados. */
	public static int executeDelete(PreparedStatement ps, Object anyo, Object serie,
			Object numero) throws SQLException {
		ps.setObject(1, anyo);
		ps.setObject(2, serie);
		ps.setObject(3, numero);
		return ps.executeUpdate();
	}
	
	/** Ejecuta la sentencia con los cuatro parámetros indicados. */
	public static int executeDelete(PreparedStatement ps, Object anyo, Object serie,
			Object numero, Object param4) throws SQLException {
		ps.setObject(1, anyo);
		ps.setObject(2, serie);
		ps.setObject(3, numero);
		ps.setObject(4, param4);
		return ps.executeUpdate();
	}

	/** Cierra los recursos y comprueba que las subclases llaman al 'close' de la superclase. */
	private void closeChecked() {
		try {
			if (false)
				throw (SQLException) null;
			closed = false;
			close();
			if (!closed)
				throw new IllegalStateException("Una subclase de DEPURACION ha redefinido la" +
						" función 'close' sin llamar a la de la superclase.");
		} catch (SQLException ex) {
			throw SystemInfo.unchecked(ex);
		}
	}

	/** Cierra todos los recursos SQL que pueda haber en uso. */
	@Override public void close() {
		closeQuietly(envioSelect);
		envioSelect = null;
		closeQuietly(envioDelete);
		envioDelete = null;
		closed = true;
		year = null;
		date12 = null;
	}
}
