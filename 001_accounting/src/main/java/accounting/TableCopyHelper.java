package accounting;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import bd4.jdbc.DbSession;
import bd4.jdbc.DbTask;
import bd4.jdbc.SQLProcess;
import lib.util.XArray;
import lib.util.XDate;

/**
 * CALL CREAR_EJERCICIO (empresa, año): crea la base de datos del ejercicio de la empresa a partir de la de su último
 * ejercicio anterior, con la estructura del guion del programa, los mismos usuarios y accesos, y las tablas que conserva
 * un ejercicio nuevo: todas como en el cierre del ejercicio, salvo las de cada ejercicio (asientos, apuntes y sus
 * acumulados); las fechas de PARCONT pasan al nuevo año, sin bloqueo, y las sumas de las cuentas quedan a cero.
 * Sus funciones de guion crean también las bases de datos nuevas (CREAR_EMPRESA, IMPORTAR_BD, la principal).
 */
public class TableCopyHelper extends SQLProcess {

	/** Guion de las bases de datos de empresa y ejercicio. */
	static final String YEAR_SCRIPT = "schema-year.sql";

	/** Tablas propias de cada ejercicio, que no pasan al nuevo. */
	private static final List<String> YEAR_TABLES = List.of("VERSION", "FILES", "ASIENTOS", "APUNTES", "DOCASIENTOS", "ACUMDIA");

	private static final Pattern TABLE = Pattern.compile("^(CREATE TABLE|ALTER TABLE|INSERT INTO) (\\w+)");
	private static final Pattern FOREIGN_KEY = Pattern.compile(",FOREIGN KEY \\([^)]*\\) REFERENCES \\w+( ON DELETE (CASCADE|SET NULL))?");

	@Override
	public void setParams(XArray params) throws SQLException {
		Integer company = (Integer) params.get(0);
		Integer year = (Integer) params.get(1);
		Integer previous;
		try (PreparedStatement st = prepareStatement("SELECT MAX(ANYO) FROM BDDATOS WHERE EMPRESA=? AND ANYO<?")) {
			st.setObject(1, company);
			st.setObject(2, year);
			ResultSet rs = st.executeQuery();
			previous = rs.next() ? (Integer) rs.getObject(1) : null;
		}
		if (previous == null)
			throw new SQLException("La empresa " + company + " no tiene ningún ejercicio anterior a " + year + ".");
		String name = databaseName(this, company, year);
		commitLocal();
		sudoBeginIf("ADMIN");
		try (Connection from = connectWithUser(databaseName(this, company, previous), "DBA")) {
			Connection to = createDatabase(this, name);
			try (to; Statement st = to.createStatement()) {
				createUsers(to, selectRows(from, null, null));
				runSchemaScript(this, to, YEAR_SCRIPT);
				copyTables(from, to);
				runDataScript(this, to, YEAR_SCRIPT);
				moveDates(to, year - previous);
				st.executeUpdate(zeroSums());
				st.executeUpdate("SET SHARED MODE");
				registerYear(company, previous, year);
			} catch (SQLException | RuntimeException ex) {
				dropDatabase(this, name);
				throw ex;
			}
			commitLocal();
		} finally {
			sudoEndIf("ADMIN");
		}
	}

	/** Nombre de la base de datos de la empresa y el año: el de la principal de la sesión, _AÑO_EMPRESA. */
	static String databaseName(DbSession session, Integer company, Integer year) throws SQLException {
		String url = session.getConnection().getMetaData().getURL();
		return url.substring(url.lastIndexOf('/') + 1) + "_" + year + "_" + company;
	}

	/** Crea la base de datos, en modo exclusivo, y se conecta con ella. */
	static Connection createDatabase(DbSession session, String name) throws SQLException {
		try (Statement st = session.createStatement()) {
			st.executeUpdate("CREATE DATABASE " + name);
		}
		Connection con = session.connectWithUser(name, "DBA");
		try (Statement st = con.createStatement()) {
			st.executeUpdate("SET EXCLUSIVE MODE");
		}
		return con;
	}

	/** Borra la base de datos que no se ha podido completar; si no llegó a crearse no hay nada que borrar. */
	static void dropDatabase(DbSession session, String name) {
		try (Statement st = session.createStatement()) {
			st.executeUpdate("DROP DATABASE " + name);
		} catch (SQLException ex) {
			// no existe
		}
	}

	/** El año en BDDATOS, con los accesos del ejercicio anterior. */
	private void registerYear(Integer company, Integer previous, Integer year) throws SQLException {
		try (PreparedStatement st = prepareStatement("INSERT INTO BDDATOS (EMPRESA,ANYO) VALUES (?,?)");
				PreparedStatement access = prepareStatement("INSERT INTO ACCESOS (EMPRESA,ANYO,USUARIO) SELECT EMPRESA,?,USUARIO FROM ACCESOS"
					+ " WHERE EMPRESA=? AND ANYO=?")) {
			st.setObject(1, company);
			st.setObject(2, year);
			st.executeUpdate();
			access.setObject(1, year);
			access.setObject(2, company);
			access.setObject(3, previous);
			access.executeUpdate();
		}
	}

	private void copyTables(Connection from, Connection to) throws SQLException {
		try (Statement tables = to.createStatement(); Statement source = from.createStatement()) {
			ResultSet names = tables.executeQuery("SELECT NAME FROM SYS.TABLES ORDER BY CREATOR,NAME");
			while (names.next()) {
				String table = names.getString(1);
				if (YEAR_TABLES.contains(table) || !DbSession.tableExistsIn(from, table))
					continue;
				setStatus("Copiando " + table);
				ResultSet rows = source.executeQuery("SELECT * FROM " + table);
				String[] columns = new String[rows.getMetaData().getColumnCount()];
				for (int i = 0; i < columns.length; i++)
					columns[i] = rows.getMetaData().getColumnName(i + 1);
				try (PreparedStatement insert = buildInsert(to, table, columns)) {
					while (rows.next()) {
						for (int i = 0; i < columns.length; i++)
							insert.setObject(i + 1, rows.getObject(i + 1));
						insert.executeUpdate();
					}
				}
			}
		}
	}

	/** Pasa las fechas de los periodos al nuevo año (los fines de mes siguen siéndolo) y quita el bloqueo de asientos. */
	private static void moveDates(Connection con, int years) throws SQLException {
		StringBuilder sql = new StringBuilder("UPDATE PARCONT SET FECHABLOQ=NULL");
		XDate[] dates = new XDate[14];
		try (Statement st = con.createStatement()) {
			ResultSet rs = st.executeQuery("SELECT * FROM PARCONT WHERE CODIGO=1");
			if (!rs.next())
				return;
			for (int i = 0; i < dates.length; i++) {
				XDate old = (XDate) rs.getObject("FECHA" + i);
				LocalDate d = LocalDate.of(old.getAnyo(), old.getMes(), old.getDia()), moved = d.plusYears(years);
				if (d.getDayOfMonth() == d.lengthOfMonth())
					moved = moved.withDayOfMonth(moved.lengthOfMonth());
				dates[i] = new XDate(moved.getYear() * 10000 + moved.getMonthValue() * 100 + moved.getDayOfMonth());
				sql.append(",FECHA").append(i).append("=?");
			}
		}
		try (PreparedStatement st = con.prepareStatement(sql.append(" WHERE CODIGO=1").toString())) {
			for (int i = 0; i < dates.length; i++)
				st.setObject(i + 1, dates[i]);
			st.executeUpdate();
		}
	}

	/** Sumas de las cuentas a cero: las del ejercicio, por meses, y las de los anteriores. */
	private static String zeroSums() {
		StringBuilder sql = new StringBuilder("UPDATE CUENTAS SET DEBEANT=0,HABERANT=0,DEBEANT2=0,HABERANT2=0,RDEBE=0,RHABER=0");
		for (int i = 0; i < 14; i++)
			sql.append(",DEBE").append(i).append("=0,HABER").append(i).append("=0");
		return sql.toString();
	}

	// ---- Guiones del esquema --------------------------------------------------------------------

	/** Crea las tablas del guion (un recurso del programa, una sentencia por línea) que la base de datos no tiene. */
	public static void runSchemaScript(DbTask task, Connection con, String script) throws SQLException {
		task.setStatus("Creando tablas...");
		runScript(con, script, false);
	}

	/** Inserta las filas iniciales del guion en las tablas que están vacías. */
	public static void runDataScript(DbTask task, Connection con, String script) throws SQLException {
		task.setStatus("Datos iniciales...");
		runScript(con, script, true);
	}

	/**
	 * Ejecuta del guion la estructura de las tablas que la base de datos no tiene (CREATE TABLE sin sus claves ajenas,
	 * ALTER TABLE) o, con data, lo que va tras los datos copiados: las claves ajenas de las tablas que no tienen ninguna
	 * y las filas (INSERT) de las tablas vacías. Las líneas vacías y las que empiezan por -- no se ejecutan.
	 */
	static void runScript(Connection con, String script, boolean data) throws SQLException {
		String text;
		try (InputStream in = TableCopyHelper.class.getResourceAsStream(script)) {
			if (in == null)
				throw new SQLException("No existe el guion: " + script);
			text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException ex) {
			throw new SQLException(ex);
		}
		Set<String> checked = new HashSet<>(), skipped = new HashSet<>();
		try (Statement st = con.createStatement()) {
			for (String line : text.split("\n")) {
				Matcher m = TABLE.matcher(line);
				if (!m.find() || m.group(1).equals(data ? "ALTER TABLE" : "INSERT INTO"))
					continue;
				String table = m.group(2);
				boolean create = m.group(1).equals("CREATE TABLE");
				String key = (data && !create ? "I" : "C") + table;
				if (checked.add(key) && (!data ? DbSession.tableExistsIn(con, table) : !isEmpty(st, create
						? "SELECT * FROM SYS.FOREIGNKEYS WHERE TBNAME='" + table + "'" : "SELECT * FROM " + table)))
					skipped.add(key);
				if (skipped.contains(key))
					continue;
				if (!data)
					st.executeUpdate(FOREIGN_KEY.matcher(line).replaceAll(""));
				else if (!create)
					st.executeUpdate(line);
				else
					for (Matcher fk = FOREIGN_KEY.matcher(line); fk.find();)
						st.executeUpdate("ALTER TABLE " + table + " (ADD " + fk.group().substring(1) + ")");
			}
		}
	}

	private static boolean isEmpty(Statement st, String query) throws SQLException {
		try (ResultSet rs = st.executeQuery(query)) {
			return !rs.next();
		}
	}
}
