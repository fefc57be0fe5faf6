package accounting;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lib.util.XArray;
import lib.util.XMap;

/**
 * Empresa de prueba para los procedimientos del servidor: la base principal NAME (empresa 1) y la del ejercicio
 * NAME_AÑO_1 con el esquema del programa, un plan de cuentas pequeño (cuentas de movimiento de 8 dígitos), un cliente,
 * un proveedor, un banco, las series de IVA 'A' (repercutido) y 'B' (soportado) y los tipos de IVA 21, 10 y 4.
 */
final class ServerDb {

	/**
	 * These are eight-digit movement accounts. company() also creates their 1- to 4-digit parents
	 * and links each one to its 4-digit parent through CACUM.
	 */
	static final String[] ACCOUNTS = { "43000001", "40000001", "57200001", "70000001", "60000001", "47700021", "47700010", "47200021",
			"12900000" };


	private ServerDb() {
	}

	/** Crea las dos bases de datos y devuelve la conexión (DBA) con la del ejercicio. */
	static Connection company(String name, int year) throws Exception {
		try (Connection main = TestDb.create(name, "main")) {
			exec(main, "INSERT INTO EMPRESAS (CODIGO,NOMBRE,DNICIF,VRFTNUMINS) VALUES (1,'Empresa de prueba','B12345678','')",
				"INSERT INTO BDDATOS (EMPRESA,ANYO) VALUES (1," + year + ")");
		}
		Connection con = TestDb.create(name + "_" + year + "_1", "year");
		// The fifteen dates are 1 January, the last day of each month, and 31 March of the next
		// year. For 2025 and m = 2 the date is '28-02-2025'. Month ends are at least 28, so the
		// day always has two digits.
		StringBuilder dates = new StringBuilder("'01-01-" + year + "'");
		for (int m = 1; m <= 12; m++)
			dates.append(",'").append(java.time.YearMonth.of(year, m).atEndOfMonth().getDayOfMonth()).append(m < 10 ? "-0" : "-").append(m).append("-").append(year).append("'");
		dates.append(",'31-03-").append(year + 1).append("'");
		exec(con, "INSERT INTO PARCONT (CODIGO,NIVMOV,FECHA0,FECHA1,FECHA2,FECHA3,FECHA4,FECHA5,FECHA6,FECHA7,FECHA8,FECHA9,FECHA10,FECHA11,FECHA12,FECHA13)"
			+ " VALUES (1,8," + dates + ")");
		ArrayList<String> done = new ArrayList<>();
		// Accounts already in the schema are skipped. done also prevents creating a shared parent
		// twice, such as "4" for both 43000001 and 40000001.
		for (List<Object> row : rows(con, "SELECT CODIGO FROM CUENTAS"))
			done.add(((String) row.get(0)).trim());
		for (String a : ACCOUNTS) {
			for (int n = 1; n <= 4; n++)
				if (!done.contains(a.substring(0, n))) {
					done.add(a.substring(0, n));
					exec(con, "INSERT INTO CUENTAS (CODIGO,NOMBRE,NIVEL) VALUES ('" + a.substring(0, n) + "','Cuenta " + a.substring(0, n) + "'," + n + ")");
				}
			exec(con, "INSERT INTO CUENTAS (CODIGO,NOMBRE,NIVEL,CACUM) VALUES ('" + a + "','Cuenta " + a + "',8,'" + a.substring(0, 4) + "')");
		}
		exec(con, "INSERT INTO PAISES (CODIGO,NOMBRE) VALUES ('ES','España')",
			"INSERT INTO FORMASPAGO (CODIGO,NOMBRE,TIPO) VALUES (1,'Contado',1)",
			"INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,CODPAIS,DNICIF,CUENTA) VALUES ('C',1,'Cliente Uno','ES','11111111H','43000001')",
			"INSERT INTO CLIENTES (CODIGO) VALUES (1)",
			"INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,CODPAIS,DNICIF,CUENTA) VALUES ('P',1,'Proveedor Uno','ES','B22222222','40000001')",
			"INSERT INTO PROVEEDORES (CODIGO) VALUES (1)",
			"INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,CUENTA) VALUES ('B',1,'Banco Uno','57200001')",
			"INSERT INTO BANCOS (CODIGO,RDIAS) VALUES (1,0)",
			"UPDATE PARCYP SET RCUEFIMP='4310',RCONEFE=10,RCONTOT=10",
			"UPDATE PARIVA SET DIARIOR=1,DIARIOS=1,CONPOSR=10,CONNEGR=10,CONPOSS=10,CONNEGS=10",
			"UPDATE IVATIPOS SET CIVAR='47700021',CIVAS='47200021' WHERE CODIGO=1",
			"UPDATE IVATIPOS SET CIVAR='47700010',CIVAS='47200021' WHERE CODIGO=2",
			"INSERT INTO IVASREP (CODIGO,NOMBRE,TIPOREG) VALUES ('A','Ventas','V')",
			"INSERT INTO IVASSOP (CODIGO,NOMBRE,TIPOREG) VALUES ('B','Compras','C')");
		return con;
	}

	/**
	 * The first failing statement throws, and the statements after it are not run.
	 */
	static void exec(Connection con, String... sql) throws SQLException {
		try (Statement st = con.createStatement()) {
			for (String s : sql)
				st.executeUpdate(s);
		}
	}

	static XMap map(Object... pairs) {
		XMap m = new XMap();
		// Arguments go as key, value pairs. An odd count throws on the last key.
		for (int i = 0; i < pairs.length; i += 2)
			m.put(pairs[i], pairs[i + 1]);
		return m;
	}

	/** CALL de un formulario FRM_* como PanelBase: columnas, valores y valores leídos en XArray paralelos; la fila devuelta. */
	static List<Object> form(Connection con, String form, String op, String table, String keys, Map<?, ?> values, Map<?, ?> old, Object extra)
			throws SQLException {
		// Column names come from values or, when it is null, from old, so at least one must be
		// given. A null map is passed to the CALL as SQL null.
		Map<?, ?> m = values != null ? values : old;
		XArray names = new XArray(m.keySet()), v = new XArray(), o = new XArray();
		for (Object n : names) {
			v.add(values == null ? null : values.get(n));
			o.add(old == null ? null : old.get(n));
		}
		List<List<Object>> r = rows(con, "CALL " + form + " (?,?,?,?,?,?,?)", op, table, keys, names, values == null ? null : v, old == null ? null : o, extra);
		return r.isEmpty() ? null : r.get(0);
	}

	/** Filas de una consulta o de un CALL, cada una como lista de valores. */
	static List<List<Object>> rows(Connection con, String sql, Object... params) throws SQLException {
		ArrayList<List<Object>> rows = new ArrayList<>();
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				ArrayList<Object> row = new ArrayList<>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					row.add(rs.getObject(i));
				rows.add(row);
			}
		}
		return rows;
	}
}
