package accounting;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import lib.util.XArray;

/**
 * Depuración de pagos (DEPURAR_PAGOS (año, talones, órdenes de pago)): borra los pagos realizados que vencen hasta la
 * fecha límite y no están en talones ni en órdenes de pago; con los indicadores, también los talones y las órdenes de
 * pago hasta esa fecha cuyos pagos están todos realizados, junto con esos pagos.
 */
public class PurgeStockTask extends PurgeTask {
	private PreparedStatement paymentsSelect, paymentDelete;

	@Override
	public void execute(XArray param) throws SQLException {
		loadYear((Integer) param.get(0));
		lockTables();
		purgePayments();
		if ((Boolean) param.get(1))
			purgeGroups("Depurando talones", "SELECT TIPO,BANCO,SERIE,NUMERO FROM TALONARIO WHERE FECHA<=?", "PAGOSTAL", "TIPO=? AND BANCO=? AND SERIE=? AND NUMERO=?", "TALONARIO");
		if ((Boolean) param.get(2))
			purgeGroups("Depurando órdenes de pago", "SELECT CODIGO FROM ORDENESPAGO WHERE FECHA<=?", "PAGOSORDEN", "ORDEN=?", "ORDENESPAGO");
		checkpoint();
	}

	/** Pagos realizados hasta la fecha límite que no están en talones ni órdenes. */
	private void purgePayments() throws SQLException {
		if (paymentsSelect == null)
			paymentsSelect = prepare("SELECT CODIGO FROM PAGOS,PAGOSTAL T,PAGOSORDEN O WHERE CODIGO*=T.PAGO AND CODIGO*=O.PAGO AND T.PAGO=NULL AND O.PAGO=NULL"
					+ " ORDER BY SITUACION,FECHAVEN,CODIGO INDEX SITUACION='2',FECHAVEN<?");
		paymentsSelect.setObject(1, getDate12());
		ResultSet rs = paymentsSelect.executeQuery();
		for (int count = 1; rs.next(); count++) {
			showProgress("Depurando pagos", count);
			deletePayment(rs.getObject(1));
		}
	}

	private void deletePayment(Object code) throws SQLException {
		if (paymentDelete == null)
			paymentDelete = prepare("DELETE FROM PAGOS WHERE CODIGO=?");
		if (executeDelete(paymentDelete, code) == 0)
			throw new AssertionError();
	}

	/** Borra los grupos (talones u órdenes) hasta la fecha límite cuyos pagos están todos realizados, y esos pagos. */
	private void purgeGroups(String message, String select, String links, String linkKey, String table) throws SQLException {
		try (PreparedStatement groups = prepare(select);
				PreparedStatement groupPayments = prepare("SELECT PAGO,P.SITUACION FROM " + links + ",PAGOS P WHERE PAGO=P.CODIGO AND " + linkKey);
				PreparedStatement linkDelete = prepare("DELETE FROM " + links + " WHERE " + linkKey);
				PreparedStatement groupDelete = prepare("DELETE FROM " + table + " WHERE " + linkKey.replace("ORDEN=", "CODIGO="))) {
			groups.setObject(1, getDate12());
			ResultSet rs = groups.executeQuery();
			int columns = rs.getMetaData().getColumnCount();
			for (int count = 1; rs.next(); count++) {
				showProgress(message, count);
				for (int i = 1; i <= columns; i++)
					for (PreparedStatement st : new PreparedStatement[] { groupPayments, linkDelete, groupDelete })
						st.setObject(i, rs.getObject(i));
				ResultSet ps = groupPayments.executeQuery();
				ArrayList<Object> payments = new ArrayList<>();
				boolean paid = true;
				while (ps.next()) {
					paid &= "2".equals(ps.getString(2));
					payments.add(ps.getObject(1));
				}
				if (!paid)
					continue;
				linkDelete.executeUpdate();
				for (Object payment : payments)
					deletePayment(payment);
				groupDelete.executeUpdate();
			}
		}
	}

	@Override
	public void close() {
		super.close();
		closeQuietly(paymentsSelect);
		paymentsSelect = null;
		closeQuietly(paymentDelete);
		paymentDelete = null;
	}
}
