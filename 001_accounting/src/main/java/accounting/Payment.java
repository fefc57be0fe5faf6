/*
 * Enforces the pending-payment rules before each insert, update or delete, then keeps the PAGOSPDT
 * balance in step. After the base class writes the row, the payment's IMPORTE is added to or
 * subtracted from the balance of its CONTIP/CONCOD holder. That is done through one BalanceUpdater
 * on this register's connection.
 */
package accounting;

import bd4.jdbc.SQLRow;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * Pago (FRM_PAGOS), el formulario de pagos en el servidor: sólo se dan de alta, cambian y borran pagos pendientes (de los
 * demás sólo cambian las observaciones), y el pendiente de su proveedor o acreedor (PAGOSPDT) sigue sus importes.
 */
public class Payment extends BaseRegister {

	/**
	 * Created on the first balance change, sharing this register's connection; close() releases it
	 * and clears it.
	 */
	private BalanceUpdater balances;

	@Override
	public void loadTable() throws SQLException {
		defineTable("PAGOS", "CODIGO", true);
	}

	@Override
	public void save() throws SQLException {
		if (!isPending(currentRow()))
			throw new SQLException("Sólo se pueden dar de alta pagos pendientes.");
		super.save();
		addPending(currentRow(), true);
	}

	@Override
	public void update() throws SQLException {
		Set<String> changed = currentRow().getDifferentColumns(originalRow());
		// OBSERV is dropped from the changed set, so a notes-only edit leaves it empty and passes
		// for any payment.
		changed.remove("OBSERV");
		if (!changed.isEmpty() && !isPending(originalRow()))
			throw new SQLException("En los pagos no pendientes sólo se pueden modificar las observaciones.");
		super.update();
		// The old amount is taken off and the new one put back: a pending 100 changed to 120 gives
		// -100 then +120, net +20.
		if (isPending(originalRow()))
			addPending(originalRow(), false);
		if (isPending(currentRow()))
			addPending(currentRow(), true);
	}

	@Override
	public void delete() throws SQLException {
		if (!isPending(originalRow()))
			throw new SQLException("Sólo se pueden borrar los pagos pendientes.");
		// A payment listed in PAGOSORDEN cannot be deleted, even while pending.
		try (PreparedStatement st = prepareStatement("SELECT ORDEN FROM PAGOSORDEN WHERE PAGO=?")) {
			st.setObject(1, originalRow().get("CODIGO"));
			ResultSet rs = st.executeQuery();
			if (rs.next())
				throw new SQLException("El pago está en la orden de pago " + rs.getObject(1) + ".");
		}
		super.delete();
		addPending(originalRow(), false);
	}

	private static boolean isPending(SQLRow row) {
		return "0".equals(row.getString("SITUACION"));
	}

	private void addPending(SQLRow row, boolean add) throws SQLException {
		if (balances == null) {
			balances = new BalanceUpdater();
			balances.shareConnection(this);
		}
		BigDecimal amount = row.getBigDecimal("IMPORTE");
		// A negative amount for add=false undoes an earlier addition of the same row.
		balances.updateBalance(row.getString("CONTIP"), row.getInteger("CONCOD"), add ? amount : amount.negate());
	}

	@Override
	public void close() {
		super.close();
		closeQuietly(balances);
		balances = null;
	}
}
