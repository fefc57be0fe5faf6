package accounting;

import bd4.jdbc.SQLRow;
import bd4.jdbc.TypedDbSession;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;

/**
 * Procedimiento GET_DOCIVA (REP o SOP, fecha inicio, fecha fin, serie, tipo de sujeto, sujeto): los documentos
 * guardados con los registros de IVA repercutido (DOCIVAREP) o soportado (DOCIVASOP) de esas fechas de registro,
 * serie y sujeto (los que faltan no filtran), con la clave del registro, el nombre del archivo (FICHERO) y su
 * contenido (DATOS).
 */
public class VatDocumentQuery extends TypedDbSession {

	private PreparedStatement query;
	private ResultSet documents;

	public VatDocumentQuery() {
		defineRowType("ANYO INTEGER,SERIE CHAR,NUMERO INTEGER,FICHERO CHAR,DATOS BINARY");
	}

	@Override
	public void executeBatch(XArray args) throws SQLException {
		XArray a = (XArray) args.get(0);
		String op = a.getString(0);
		// op is concatenated into table names, so only REP and SOP are accepted.
		if (!"REP".equals(op) && !"SOP".equals(op))
			throw new SQLException("Registro de IVA no válido: " + op);
		StringBuilder sql = new StringBuilder("SELECT D.ANYO,D.SERIE,D.NUMERO,D.FICHERO,D.DATOS FROM DOCIVA" + op + " D,IVA" + op
			+ " I WHERE D.ANYO=I.ANYO AND D.SERIE=I.SERIE AND D.NUMERO=I.NUMERO");
		// Filters match arguments 1 to 5 by position. A null argument adds neither a condition nor
		// a parameter, which is why n counts only the bound values.
		String[] filters = { "I.FECHAREG>=?", "I.FECHAREG<=?", "I.SERIE=?", "I.CONTIP=?", "I.CONCOD=?" };
		for (int i = 1; i < a.size(); i++)
			if (a.get(i) != null)
				sql.append(" AND ").append(filters[i - 1]);
		// The statement from an earlier call is closed before a new one is prepared.
		close();
		query = prepareStatement(sql.append(" ORDER BY D.ANYO,D.SERIE,D.NUMERO").toString());
		int n = 1;
		for (int i = 1; i < a.size(); i++)
			if (a.get(i) != null)
				query.setObject(n++, a.get(i));
		documents = query.executeQuery();
	}

	@Override
	public SQLRow nextRow() throws SQLException {
		// Before executeBatch, or after close, there are no rows.
		if (documents == null || !documents.next())
			return null;
		SQLRow row = newRow();
		// Columns 1 to 5 of the select are in the same order as the row type.
		for (int i = 1; i <= 5; i++)
			row.set(i, documents.getObject(i));
		return row;
	}

	@Override
	public void close() {
		closeQuietly(query);
		query = null;
		documents = null;
	}
}
