/*
 * Maintains receipts in table COBROS and keeps each customer's balance in step through
 * BalanceUpdater under type "C". Only pending receipts (SITUACION "0") may be inserted or deleted,
 * and only OBSERV may change in a grouped or non-pending receipt. The customer cannot change while
 * a COBROSIVA row references the receipt. Each change that affects the balance posts a signed
 * amount: insert adds, delete subtracts, and a change of customer or amount reverses the old row
 * before applying the new one.
 */
package accounting;

import bd4.jdbc.SQLRow;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashSet;

/**
 * Cobro
 */
public class Receipt extends BaseRegister {

	private PreparedStatement groupStatement;
	private PreparedStatement clearStatement;
	private PreparedStatement vatStatement;
	private BalanceUpdater balanceUpdater;

	@Override
	public void loadTable() throws SQLException {
		defineTable("COBROS", "CODIGO", true);
	}

	@Override
	public void save() throws SQLException {
		SQLRow current = currentRow();
		if (!isPending(current))
			throw new SQLException("Sólo se pueden insertar cobros pendientes.");
		super.save();
		updateCollection(current, true);
	}

	@Override
	public void update() throws SQLException {

		SQLRow current = currentRow();
		SQLRow old = originalRow();
		HashSet<String> changedColumns = current.getDifferentColumns(old);
		// OBSERV is dropped from the changed set, so edits that touch only the observations skip
		// the checks below.
		changedColumns.remove("OBSERV");

		if (changedColumns.size() > 0) {
			// A receipt counts as grouped when some COBROS row has GRUPO equal to its CODIGO.
			if (isGrouped()) {
				throw new SQLException("En los grupos de cobros sólo se "
						+ "permite modificar las observaciones");
			} else if (!isPending(old)) {
				throw new SQLException("En los cobros no pendientes sólo se "
						+ "permite modificar las observaciones.");
			}
		}

		if (!valuesEqual(current.get("CLIENTE"), old.get("CLIENTE"))
				&& hasVatRecord())
			throw new SQLException("No se permite cambiar el cliente de "
					+ "un cobro asociado a un registro de IVA.");

		super.update();

		// For example, 100 for customer 5 changed to 120 for customer 7 posts -100 to customer 5,
		// then +120 to customer 7.
		if (!valuesEqual(current.get("CLIENTE"), old.get("CLIENTE"))
				|| !valuesEqual(current.get("IMPORTE"), old.get("IMPORTE"))) {
			updateCollection(old, false);
			updateCollection(current, true);
		}
	}

	@Override
	public void delete() throws SQLException {

		SQLRow current = originalRow();
		if (!isPending(current)) {
			throw new SQLException("Sólo se pueden borrar los cobros pendientes.");
		}

		// Members whose GRUPO is this receipt are reset to pending; when any were reset, this
		// receipt's amount is not taken off the balance.
		boolean ungrouped = clearGroup(current);
		super.delete();
		if (!ungrouped) {
			updateCollection(current, false);
		}
	}

	private boolean isPending(SQLRow current) {
		return current.getString("SITUACION").equals("0");
	}

	private boolean isGrouped() throws SQLException {
		if (groupStatement == null) {
			groupStatement = prepareStatement("SELECT EXCLUSIVE GRUPO FROM COBROS " + "ORDER BY GRUPO INDEX GRUPO=?");
			groupStatement.setFetchSize(1);
		}
		groupStatement.setObject(1, currentRow().get("CODIGO"));
		return groupStatement.executeQuery().next();
	}

	private boolean clearGroup(SQLRow current) throws SQLException {
		if (clearStatement == null)
			clearStatement = prepareStatement("UPDATE COBROS SET SITUACION='0'," + "FECHAPAG=NULL,GRUPO=NULL WHERE GRUPO=?");
		clearStatement.setObject(1, current.get("CODIGO"));
		// True when at least one row was reset.
		return clearStatement.executeUpdate() != 0;
	}

	private void updateCollection(SQLRow row, boolean add) throws SQLException {
		BigDecimal amount = row.getBigDecimal("IMPORTE");
		// Removal posts the amount negated.
		if (!add)
			amount = amount.negate();
		if (balanceUpdater == null) {
			balanceUpdater = new BalanceUpdater();
			balanceUpdater.shareConnection(this);
		}
		balanceUpdater.updateBalance("C", row.getInteger("CLIENTE"), amount);

	}

	private boolean hasVatRecord() throws SQLException {
		if (vatStatement == null)
			vatStatement = prepareStatement("SELECT COBRO FROM COBROSIVA WHERE COBRO=?");
		vatStatement.setObject(1, currentRow().get("CODIGO"));
		return vatStatement.executeQuery().next();
	}

	@Override
	public void close() {
		super.close();
		closeQuietly(groupStatement);
		groupStatement = null;
		closeQuietly(clearStatement);
		clearStatement = null;
		closeQuietly(vatStatement);
		vatStatement = null;
		closeQuietly(balanceUpdater);
	}
}
