package accounting;

import bd4.jdbc.SQLQuery;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowReader;

import java.sql.SQLException;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Datos de las cartas de cobros (CALL INF_COBROS_CARTAS (cliente inicial, cliente final, vencimiento hasta)): por
 * cada cobro pendiente, en orden de cliente y vencimiento, el cliente con su dirección y su formato de carta
 * (CLIENTES.FORCOBROSCARTA) y el vencimiento, documento, fecha e importe del cobro. Sin límite si falta.
 */
public class CollectionLetterRows extends SQLRowReader {

	private SQLQuery query;

	public CollectionLetterRows() {
		defineRowType("CLIENTE INTEGER,NOMBREF CHAR,DOMICILIO CHAR,CPOSTAL CHAR,POBLACION CHAR,PROVINCIA CHAR,FORMATO INTEGER,"
				+ "FECHAVEN DATE,DOCUMENTO CHAR,FECHADOC DATE,IMPORTE DECIMAL");
	}

	@Override
	public void setParams(XArray args) throws SQLException {
		// Only pending collections (SITUACION '0') are read. The client's address comes from
		// CONTACTOS through the client's TIPO and CODIGO.
		query = newQuery("SELECT CLIENTE,N.NOMBREF,N.DOMICILIO,N.CPOSTAL,N.POBLACION,N.PROVINCIA,L.FORCOBROSCARTA,FECHAVEN,DOCUMENTO,FECHADOC,IMPORTE"
				+ " FROM COBROS,CLIENTES L,CONTACTOS N WHERE CLIENTE=L.CODIGO AND L.TIPO=N.TIPO AND L.CODIGO=N.CODIGO AND SITUACION='0'"
				+ " AND CLIENTE>=? AND CLIENTE<=? AND FECHAVEN<=? ORDER BY CLIENTE,FECHAVEN,CODIGO");
		// Missing bounds become 0, Integer.MAX_VALUE and XDate.MAX_VALUE, so a null argument
		// leaves that side of the range open.
		query.set(1, args.get(0) == null ? Integer.valueOf(0) : args.get(0));
		query.set(2, args.get(1) == null ? Integer.valueOf(Integer.MAX_VALUE) : args.get(1));
		query.set(3, args.get(2) == null ? XDate.MAX_VALUE : args.get(2));
		query.run();
	}

	@Override
	public SQLRow nextRow() {
		if (!query.hasNext())
			return null;
		SQLRow row = newRow();
		// Copies by position, so the SELECT list must stay in the same order as the row type.
		for (int i = 1; i <= getRowType().getColumnCount(); i++)
			row.set(i, query.get(i));
		query.next();
		return row;
	}

	@Override
	public void close() {
		closeQuietly(query);
		query = null;
	}
}
