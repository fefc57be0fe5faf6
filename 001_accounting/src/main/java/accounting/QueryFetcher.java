/*
 * Loads one query definition, identified by its code, into a single reusable row. Users other than
 * DBA and ADMIN are checked for access first. Then the name, file and statement are read from
 * QUERYDEF, the parameter rows from QUERYPAR and the column rows from QUERYCOL. When no columns
 * are stored, the query is run (optionally built and parameterised by a script) to read its result
 * metadata, and the derived columns are saved. executeBatch fills the row and nextRow hands it out
 * once. Statements are prepared on first use and kept until close.
 */
package accounting;

import bd4.jdbc.SQLQuery;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import bd4.jdbc.TypedDbSession;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

import lib.util.CloseGuard;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XTime;

// callback SQLRow para carga de las definiciones de consultas.
public class QueryFetcher extends TypedDbSession {
	private PreparedStatement selectUser, selectDef, selectParams, selectColumns, insertColumn;
	/**
	 * Set only after all four loading steps succeed; nextRow reads it and clears it.
	 */
	private boolean ready;
	private final SQLRow row = newRowFor(ROW_TYPE);

	private static final SQLRowType ROW_TYPE = new SQLRowType();
	static {
		ROW_TYPE.add("NOMBRE", Types.CHAR);
		ROW_TYPE.add("FICHERO", Types.CHAR);
		ROW_TYPE.add("SENTENCIA", Types.CHAR);
		ROW_TYPE.add("QUERYPAR", Types.ARRAY);
		ROW_TYPE.add("QUERYCOL", Types.ARRAY);
	}

	@Override
	public void executeBatch(final XArray rows) throws SQLException {
		// The batch must hold exactly one element, the query code.
		assert rows.size() == 1;
		final Integer codigo = (Integer) rows.get(0);
		// Clearing the flag first means a load that throws leaves nothing for nextRow to return.
		ready = false;
		checkAccess(codigo);
		loadDefinition(codigo);
		loadParams(codigo);
		loadColumns(codigo);
		ready = true;
	}

	private void checkAccess(final Integer codigo) throws SQLException {
		final String user = currentUser();
		// DBA and ADMIN skip the check; any other user needs a QUERYUSR row that pairs the code
		// with their user name.
		if (!"DBA".equals(user) && !"ADMIN".equals(user)) {
			if (selectUser == null)
				selectUser = prepareStatement("SELECT CODIGO FROM QUERYUSR WHERE CODIGO=? AND USUARIO=?");
			selectUser.setObject(1, codigo);
			selectUser.setObject(2, user);
			if (selectUser.executeQuery().next() == false)
				throw new SQLException("Acceso denegado");
		}
	}

	private void loadDefinition(final Integer codigo) throws SQLException {
		if (selectDef == null)
			selectDef = prepareStatement("SELECT NOMBRE,FICHERO,SENTENCIA FROM QUERYDEF WHERE CODIGO=?");
		selectDef.setObject(1, codigo);
		final ResultSet resultSet = selectDef.executeQuery();
		resultSet.next();
		row.set("NOMBRE", resultSet);
		row.set("FICHERO", resultSet);
		row.set("SENTENCIA", resultSet);
	}

	private void loadParams(final Integer codigo) throws SQLException {
		if (selectParams == null)
			selectParams = prepareStatement("SELECT NOMBRE,TIPO,LENGTH,NULLS,DEFVAL FROM QUERYPAR ORDER BY CODIGO,INDICE INDEX CODIGO=?");
		row.set("QUERYPAR", queryRows(selectParams, codigo));
	}

	@SuppressWarnings("resource")
	private void loadColumns(final Integer codigo) throws SQLException {
		if (selectColumns == null)
			selectColumns = prepareStatement("SELECT COLUMNA,NOMBRE,TIPO,DEFVAL FROM QUERYCOL ORDER BY CODIGO,INDICE INDEX CODIGO=?");
		final XArray result = queryRows(selectColumns, codigo);
		row.set("QUERYCOL", result);
		// Stored columns are used as they are; only an empty list leads to deriving and saving
		// them.
		if (result.isEmpty() == false)
			return;
		// las columnas no estan ya guardadas, las sacamos de la consulta
		if (insertColumn == null)
			insertColumn = prepareInsert("QUERYCOL", "CODIGO", "INDICE", "COLUMNA", "NOMBRE", "TIPO");
		// The parameter rows loaded just before supply the values, so loadParams must run before
		// this method.
		final XArray paramRows = (XArray) row.get("QUERYPAR");
		try (final ScriptRunner runner = createScript(paramRows)) {
			try (final SQLQuery query = newQuery(buildSql(runner))) {
				runQuery(runner, query, paramRows);
				// Each result column i becomes an entry [i, name, mapped type, null] in the
				// QUERYCOL array and an inserted row with INDICE and COLUMNA both i; e.g. a
				// VARCHAR second column NAME gives [2, NAME, CHAR, null].
				for (int i = 1, n = query.getColumnCount(); i <= n; ++i) {
					final String nombre = query.getColumnName(i);
					final int tipo = mapColumnType(query.getColumnType(i));
					// This local hides the row field; the entry goes into result, which the field
					// already holds under QUERYCOL.
					final XArray row = new XArray(2);
					row.add(i);
					row.add(nombre);
					row.add(tipo);
					row.add(null);
					result.add(row);
					int index = 1;
					insertColumn.setObject(index++, codigo);
					insertColumn.setObject(index++, i);
					insertColumn.setObject(index++, i);
					insertColumn.setObject(index++, nombre);
					insertColumn.setObject(index++, tipo);
					insertColumn.executeUpdate();
				}
			}
		}
	}

	private ScriptRunner createScript(final XArray parRows) {
		final String script = row.getString("SENTENCIA");
		// A script is used only when the statement contains both words; otherwise null means plain
		// SQL.
		if (script.contains("function") && script.contains("queryGetSQL")) {
			// Each parameter value is that parameter's default text parsed according to its type.
			final ArrayList<Object> parValues = new ArrayList<>(parRows.size());
			for (final Object value : parRows)
				parValues.add(convertParam(value));
			final ScriptRunner runner = new ScriptRunner();
			// el guardia cierra el script si falla su preparacion
			try (CloseGuard guard = new CloseGuard(runner)) {
				runner.setConnection(getConnection());
				runner.setScript(script);
				runner.setParameters(parValues);
				runner.evaluate();
				// Releasing before return hands the open runner to the caller's
				// try-with-resources, which closes it.
				guard.release();
				return runner;
			}
		} else
			return null;
	}

	private String buildSql(final ScriptRunner runner) {
		return runner == null //
				? row.getString("SENTENCIA") // si no hay script, usamos la sentencia
				: (String) runner.call("queryGetSQL") // si hay script, llamamos a la funcion del script
		;
	}

	private void runQuery(final ScriptRunner runner, final SQLQuery query, final XArray parRows) throws SQLException {
		if (runner == null)
			bindParams(query, parRows); // si no hay script, bindeamos los parametros a pelo
		else { // si hay script
			runner.setQuery(query);
			if (runner.hasFunction("querySetParameters")) // si hay funcion para parametrizar el query, la llamamos
				runner.call("querySetParameters");
			else // si no, bindeamos a pelo
				bindParams(query, parRows);
		}
		query.setFetchSize(1); // solo se leen las columnas, no las filas
		query.run();
	}

	private void bindParams(final SQLQuery query, final XArray parRows) throws SQLException {
		int index = 1;
		for (final Object value : parRows)
			query.set(index++, convertParam(value));
	}

	/**
	 * Runs a statement whose only parameter is the code, and returns one value list per result
	 * row, in column order.
	 */
	private XArray queryRows(final PreparedStatement statement, final Integer codigo) throws SQLException {
		statement.setObject(1, codigo);
		final ResultSet resultSet = statement.executeQuery();
		final int columnCount = resultSet.getMetaData().getColumnCount();
		final XArray result = new XArray();
		while (resultSet.next()) {
			final XArray row = new XArray(columnCount);
			result.add(row);
			for (int i = 1; i <= columnCount; ++i)
				row.add(resultSet.getObject(i));
		}
		return result;
	}

	/**
	 * Parameter rows follow the QUERYPAR select order, so index 1 is TIPO and index 4 is DEFVAL.
	 */
	private Object convertParam(final Object value) {
		final XArray parRow = (XArray) value;
		final int tipo = (int) parRow.get(1);
		final String defval = (String) parRow.get(4);
		return parseValue(tipo, defval);
	}

	/**
	 * Narrows JDBC column types to the six kinds parseValue handles. The small integer types
	 * become INTEGER, and the character types and any unlisted type become CHAR; e.g. BIGINT falls
	 * to default and becomes CHAR.
	 */
	private static int mapColumnType(final int value) {
		switch (value) {
		case Types.BIT:
			return Types.BIT;
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.TINYINT:
			return Types.INTEGER;
		case Types.DECIMAL:
			return Types.DECIMAL;
		case Types.VARCHAR:
		case Types.CHAR:
		case Types.LONGVARCHAR:
		case Types.NCHAR:
			return Types.CHAR;
		case Types.DATE:
			return Types.DATE;
		case Types.TIME:
			return Types.TIME;
		default:
			return Types.CHAR;
		}
	}

	/**
	 * Converts a default value stored as text into a Java value of the given type. Null text gives
	 * null, text that does not parse throws from the parser, and a type outside the six handled
	 * ones raises AssertionError.
	 */
	public static Object parseValue(final int type, final String value) {
		if (value == null)
			return null;
		switch (type) {
		case Types.INTEGER:
			return Integer.valueOf(value);
		case Types.CHAR:
			return value;
		case Types.DATE:
			return new XDate(value);
		case Types.BIT:
			return Boolean.valueOf(value);
		case Types.TIME:
			return new XTime(value);
		case Types.DECIMAL:
			return new BigDecimal(value);
		}
		throw new AssertionError();
	}

	@Override
	public SQLRow nextRow() {
		// The row is returned once per load; a second call gets null until executeBatch runs
		// again.
		final boolean result = ready;
		ready = false;
		return result ? row : null;
	}

	@Override
	public void close() {
		closeQuietly(selectUser);
		selectUser = null;
		closeQuietly(selectDef);
		selectDef = null;
		closeQuietly(selectParams);
		selectParams = null;
		closeQuietly(selectColumns);
		selectColumns = null;
		closeQuietly(insertColumn);
		insertColumn = null;
	}
}
