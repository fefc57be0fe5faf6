package accounting;

import bd4.jdbc.SQLQueryTask;
import bd4.jdbc.SQLRow;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import lib.util.XArray;

/**
 * Genera los recibos (CALL RECIBOS_GENERAR (fecha, formato, cliente, vencimiento inicial, vencimiento final)): uno
 * con fecha de expedición y formato por cada cobro pendiente con vencimiento entre las fechas (del cliente, si se
 * indica) que aún no tiene recibo. Devuelve el número de recibos generados.
 */
public class ReceiptGenerator extends SQLQueryTask {

	private SQLRow result;

	public ReceiptGenerator() {
		defineRowType("RECIBOS INTEGER");
	}

	@Override
	public void executeBatch(XArray args) throws SQLException {
		Object client = args.get(2);
		// Every code is read and the select closed before anything is inserted into RECIBOS, the
		// table the select joins.
		ArrayList<Object> codes = new ArrayList<>();
		// The outer join with R.COBRO=NULL keeps only pending collections that have no receipt
		// yet. The client filter and its third placeholder are added together, so parameter 3
		// exists only when a client is given.
		try (PreparedStatement select = prepareStatement("SELECT CODIGO FROM COBROS,RECIBOS R WHERE CODIGO*=R.COBRO AND R.COBRO=NULL"
				+ " AND SITUACION='0' AND FECHAVEN>=? AND FECHAVEN<=?" + (client == null ? "" : " AND CLIENTE=?") + " ORDER BY CLIENTE,FECHAVEN,CODIGO")) {
			select.setObject(1, args.get(3));
			select.setObject(2, args.get(4));
			if (client != null)
				select.setObject(3, client);
			ResultSet rs = select.executeQuery();
			while (rs.next())
				codes.add(rs.getObject(1));
		}
		try (PreparedStatement insert = prepareInsert("RECIBOS", "COBRO", "FECHA", "FORMATO", "INDEX", "CODIGO")) {
			for (Object code : codes) {
				insert.setObject(1, code);
				insert.setObject(2, args.get(0));
				insert.setObject(3, args.get(1));
				insert.executeUpdate();
			}
		}
		result = newRow();
		// The count is the number of codes read, one insert per code.
		result.set("RECIBOS", codes.size());
	}

	@Override
	public SQLRow nextRow() {
		SQLRow row = result;
		result = null;
		return row;
	}
}
