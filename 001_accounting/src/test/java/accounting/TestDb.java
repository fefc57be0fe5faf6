package accounting;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Comparator;

import bd4.jdbc.ConnectionFactory;

/**
 * Bases de datos de prueba en el stand-in de bd4: una carpeta en ./home (DbPaths.baseDir()) creada con
 * CREATE DATABASE y el esquema del programa (accounting/schema-year.sql o schema-main.sql).
 */
public final class TestDb {

	private TestDb() {
	}

	/** Crea de nuevo la base de datos con el esquema "year" (empresa y ejercicio) o "main" (CONT); conexión como DBA. */
	public static Connection create(String name, String schema) throws Exception {
		new File("home").mkdirs();
		try (Connection server = ConnectionFactory.connect("jdbc:bd4://", "DBA", "SQL");
				Statement st = server.createStatement()) {
			try {
				// Dropping first makes every run start from an empty database; the SQLException
				// thrown when it does not exist yet is ignored.
				st.executeUpdate("DROP DATABASE " + name);
			} catch (SQLException e) {
				// no existía
			}
			st.executeUpdate("CREATE DATABASE " + name);
		}
		Connection con = ConnectionFactory.connect("jdbc:bd4://" + name, "DBA", "SQL");
		if (schema != null)
			run(con, schema);
		return con;
	}

	/** Ejecuta el recurso accounting/schema-<schema>.sql: una sentencia por línea, sin las líneas "--". */
	public static void run(Connection con, String schema) throws Exception {
		try (InputStream in = TestDb.class.getResourceAsStream("schema-" + schema + ".sql");
				Statement st = con.createStatement()) {
			// Splitting on "\n" means a statement can never span lines, and only lines that begin
			// with "--" in the first column are skipped.
			for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n"))
				if (!line.isBlank() && !line.startsWith("--"))
					st.executeUpdate(line);
		}
	}

	/** Borra la carpeta con todo lo que contiene, para que la prueba empiece desde cero. */
	public static void delete(File dir) throws Exception {
		if (dir.exists())
			try (var files = Files.walk(dir.toPath())) {
				// Reverse order puts each file before the folder that holds it, so every folder is
				// already empty when it is deleted; a failed delete is ignored.
				files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			}
	}
}
