package accounting;

import bd4.jdbc.SQLQuery;

import java.sql.Connection;
import java.sql.Types;
import java.util.List;

import lib.util.XDate;
import lib.util.XTime;

/**
 * Script de una consulta definida por el usuario (QUERYDEF.SENTENCIA con funciones queryGetSQL y, si quiere,
 * querySetParameters). El script dispone de getConnection(), getParameter(i) (valores de los parámetros, desde 0),
 * getQuery() (la consulta ya preparada, para darle sus parámetros con set) y de las clases Types, XDate y XTime.
 */
public class ScriptRunner extends ScriptHost implements AutoCloseable {

	private Connection connection;
	private List<?> parameters;
	private SQLQuery query;

	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	public void setParameters(List<?> parameters) {
		this.parameters = parameters;
	}

	public void setQuery(SQLQuery query) {
		this.query = query;
	}

	@Override
	protected void registerFunctions() {
		addFunction("getConnection", args -> connection);
		addFunction("getParameter", args -> parameters.get(((Number) args[0]).intValue()));
		addFunction("getQuery", args -> query);
	}

	@Override
	protected void registerClasses() {
		addClass("Types", Types.class);
		addClass("XDate", XDate.class);
		addClass("XTime", XTime.class);
	}

	/** Suelta la conexión, los parámetros y la consulta. */
	@Override
	public void close() {
		connection = null;
		parameters = null;
		query = null;
	}
}
