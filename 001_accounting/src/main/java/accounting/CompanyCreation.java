package accounting;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.YearMonth;
import java.util.List;

import bd4.jdbc.SQLProcess;
import bd4.jdbc.SQLRow;
import lib.util.SystemInfo;
import lib.util.XArray;
import lib.util.XDate;

/**
 * CALL CREAR_EMPRESA (codigo, nombre, año) en la base de datos principal: da de alta la empresa (con el código
 * siguiente si no se indica) y su primer ejercicio, con acceso para DBA y los usuarios de acceso a empresas nuevas
 * (USUARIOS.EACCESO), y crea su base de datos desde el guion del programa, con los periodos del año natural y
 * cuentas de movimiento de 8 dígitos (se cambian con "C. nivel de movimiento").
 */
public class CompanyCreation extends SQLProcess {

	@Override
	public void setParams(XArray params) throws SQLException {
		Integer company = (Integer) params.get(0);
		String name = (String) params.get(1);
		Integer year = (Integer) params.get(2);
		if (company == null)
			try (Statement st = createStatement()) {
				ResultSet rs = st.executeQuery("SELECT MAX(CODIGO) FROM EMPRESAS");
				company = rs.next() && rs.getObject(1) != null ? rs.getInt(1) + 1 : 1;
			}
		List<SQLRow> users = selectRows(getConnection(), "USUARIOS U", "LOGIN=U.USUARIO AND U.EACCESO");
		String database = TableCopyHelper.databaseName(this, company, year);
		commitLocal();
		sudoBeginIf("ADMIN");
		try {
			Connection con = TableCopyHelper.createDatabase(this, database);
			try (con; Statement st = con.createStatement()) {
				createUsers(con, users);
				TableCopyHelper.runSchemaScript(this, con, TableCopyHelper.YEAR_SCRIPT);
				TableCopyHelper.runDataScript(this, con, TableCopyHelper.YEAR_SCRIPT);
				insertPeriods(con, year);
				st.executeUpdate("SET SHARED MODE");
				register(company, name, year, users);
			} catch (SQLException | RuntimeException ex) {
				TableCopyHelper.dropDatabase(this, database);
				throw ex;
			}
			commitLocal();
		} finally {
			sudoEndIf("ADMIN");
		}
		setStatus("Creada la empresa " + company + ": " + database);
	}

	/** PARCONT: apertura el 1 de enero, un periodo por mes y fecha máxima el 31 de diciembre. */
	private static void insertPeriods(Connection con, int year) throws SQLException {
		StringBuilder sql = new StringBuilder("INSERT INTO PARCONT (CODIGO,NIVMOV");
		for (int i = 0; i < 14; i++)
			sql.append(",FECHA").append(i);
		sql.append(") VALUES (1,8").append(",?".repeat(14)).append(")");
		try (PreparedStatement st = con.prepareStatement(sql.toString())) {
			st.setObject(1, new XDate(year * 10000 + 101));
			for (int month = 1; month <= 12; month++)
				st.setObject(month + 1, new XDate(year * 10000 + month * 100 + YearMonth.of(year, month).lengthOfMonth()));
			st.setObject(14, new XDate(year * 10000 + 1231));
			st.executeUpdate();
		}
	}

	private void register(Integer company, String name, Integer year, List<SQLRow> users) throws SQLException {
		try (PreparedStatement st = prepareStatement("INSERT INTO EMPRESAS (CODIGO,NOMBRE,VRFTNUMINS) VALUES (?,?,?)");
				PreparedStatement db = prepareStatement("INSERT INTO BDDATOS (EMPRESA,ANYO) VALUES (?,?)");
				PreparedStatement access = prepareStatement("INSERT INTO ACCESOS (EMPRESA,ANYO,USUARIO) VALUES (?,?,?)")) {
			st.setObject(1, company);
			st.setObject(2, name);
			st.setObject(3, SystemInfo.getCurrentTimestamp());
			st.executeUpdate();
			db.setObject(1, company);
			db.setObject(2, year);
			db.executeUpdate();
			access.setObject(1, company);
			access.setObject(2, year);
			access.setObject(3, "DBA");
			access.executeUpdate();
			for (SQLRow user : users) {
				access.setObject(3, user.get("LOGIN"));
				access.executeUpdate();
			}
		}
	}
}
