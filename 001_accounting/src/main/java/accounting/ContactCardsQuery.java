package accounting;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowReader;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;

/**
 * Fichas de los contactos de un tipo (los de la tabla de una subclase: CLIENTES, PROVEEDORES...) entre dos códigos (sin
 * ellos, todos), en orden de código: CALL INF_FICHAS_... (desde, hasta), que imprime ContactsReport.
 */
public class ContactCardsQuery extends SQLRowReader {

	static final String COLUMNS = "CODIGO,NOMBREF,NOMBREC,DNICIF,DOMICILIO,CPOSTAL,POBLACION,PROVINCIA,TELEFONO1,EMAIL,CUENTA";

	private final String type;
	private PreparedStatement query;
	private ResultSet rows;

	protected ContactCardsQuery(String table) {
		type = PersonnelForm.typeOf(table);
		defineRowType("CODIGO INTEGER,NOMBREF CHAR,NOMBREC CHAR,DNICIF CHAR,DOMICILIO CHAR,CPOSTAL CHAR,POBLACION CHAR,PROVINCIA CHAR,"
			+ "TELEFONO1 CHAR,EMAIL CHAR,CUENTA CHAR");
	}

	@Override
	public void setParams(XArray params) throws SQLException {
		// Any statement left from an earlier call is closed first, so repeated setParams calls
		// leave only one open.
		close();
		query = prepareStatement("SELECT " + COLUMNS + " FROM CONTACTOS WHERE TIPO=? AND CODIGO>=? AND CODIGO<=? ORDER BY TIPO,CODIGO");
		query.setObject(1, type);
		// Null bounds become 0 and Integer.MAX_VALUE, so a missing limit leaves that side open.
		query.setObject(2, params.get(0) == null ? 0 : params.get(0));
		query.setObject(3, params.get(1) == null ? Integer.MAX_VALUE : params.get(1));
		rows = query.executeQuery();
	}

	@Override
	public SQLRow nextRow() throws SQLException {
		// rows is null before setParams and after close, and then reads as an empty result.
		if (rows == null || !rows.next())
			return null;
		SQLRow row = newRow();
		row.set(rows);
		return row;
	}

	@Override
	public void close() {
		closeQuietly(query);
		query = null;
		rows = null;
	}
}
