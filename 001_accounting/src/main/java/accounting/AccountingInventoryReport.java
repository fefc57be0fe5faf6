package accounting;

import bd4.jdbc.SQLRow;
import bd4.jdbc.TypedDbSession;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Inventario contable (CALL INF_INVENTARIO_CONTABLE (fecha)): las cuentas de balance (grupos 1 a 5) del nivel de la
 * configuración del inventario (PARINVEN.NIVEL; sin ella, 3) con su saldo a la fecha y, bajo cada una, los inventarios
 * (INVENCAB) de sus subcuentas con su total y sus líneas (INVENLIN: cantidad, precio e importe). Se saltan las cuentas
 * sin saldo ni inventarios. Columnas: CUENTA, NOMBRE, CANTIDAD, PRECIO, IMPORTE.
 */
public class AccountingInventoryReport extends TypedDbSession {

	private final ArrayList<SQLRow> rows = new ArrayList<>();
	private int next;

	public AccountingInventoryReport() {
		defineRowType("CUENTA CHAR,NOMBRE CHAR,CANTIDAD DECIMAL,PRECIO DECIMAL,IMPORTE DECIMAL");
	}

	@Override
	public void executeBatch(XArray args) throws SQLException {
		// The rows and the read position are reset so a rerun starts empty.
		rows.clear();
		next = 0;
		XDate date = args.getDate(0);
		try (PreparedStatement config = prepareStatement("SELECT NIVEL FROM PARINVEN WHERE CODIGO=1");
				PreparedStatement accounts = prepareStatement("SELECT CODIGO,NOMBRE FROM CUENTAS WHERE NIVEL=? ORDER BY CODIGO");
				PreparedStatement inventories = prepareStatement("SELECT CODIGO,NOMBRE,CUENTA FROM INVENCAB ORDER BY CUENTA,CODIGO");
				PreparedStatement lines = prepareStatement("SELECT NOMBRE,CANTIDAD,PRECIO FROM INVENLIN WHERE CODIGO=? ORDER BY LINEA")) {
			ResultSet rs = config.executeQuery();
			// The level comes from the PARINVEN row with code 1. It is 3 when that row is missing
			// or its NIVEL is null.
			accounts.setObject(1, rs.next() && rs.getObject(1) != null ? rs.getObject(1) : 3);
			rs = accounts.executeQuery();
			while (rs.next()) {
				String account = rs.getString("CODIGO");
				// Only balance-sheet accounts are kept: those whose first digit is 1 to 5.
				if (account.charAt(0) < '1' || account.charAt(0) > '5')
					continue;
				// The account row goes first so it can be removed at the end if it turns out
				// empty.
				SQLRow row = add(account, rs.getString("NOMBRE"), null, null, balance(getConnection(), account, date));
				// All inventories are reread for each account and kept when their account starts
				// with this code.
				ResultSet inventory = inventories.executeQuery();
				boolean listed = false;
				while (inventory.next())
					if (inventory.getString("CUENTA") != null && inventory.getString("CUENTA").startsWith(account)) {
						// The inventory's total row starts at zero and adds up its rounded line
						// amounts.
						SQLRow total = add(null, inventory.getString("NOMBRE"), null, null, Numbers.ZERO);
						lines.setObject(1, inventory.getObject("CODIGO"));
						ResultSet line = lines.executeQuery();
						while (line.next()) {
							// Each amount is rounded to two decimals, half up. For example, 3 ×
							// 1.335 = 4.005 becomes 4.01.
							BigDecimal amount = line.getBigDecimal("CANTIDAD").multiply(line.getBigDecimal("PRECIO")).setScale(2, RoundingMode.HALF_UP);
							add(null, "   " + line.getString("NOMBRE"), line.getBigDecimal("CANTIDAD"), line.getBigDecimal("PRECIO"), amount);
							total.set("IMPORTE", total.getBigDecimal("IMPORTE").add(amount));
						}
						listed = true;
					}
				// With no inventory listed, nothing was added after the account row, so the last
				// row is that account row.
				if (!listed && row.getBigDecimal("IMPORTE").signum() == 0)
					rows.remove(rows.size() - 1);
			}
		}
	}

	/** Saldo deudor de la cuenta y sus subcuentas con los apuntes hasta la fecha. */
	static BigDecimal balance(Connection con, String account, XDate date) throws SQLException {
		BigDecimal balance = Numbers.ZERO;
		// LIKE with the code as a prefix covers the account and its subaccounts. Entries on or
		// before the date are counted with no lower bound: debits add and credits subtract.
		try (PreparedStatement st = con.prepareStatement("SELECT ESDEBE,VALOR FROM APUNTES WHERE CUENTA LIKE ? AND FECHA<=?")) {
			st.setObject(1, account + "%");
			st.setObject(2, date);
			ResultSet rs = st.executeQuery();
			while (rs.next())
				balance = rs.getBoolean(1) ? balance.add(rs.getBigDecimal(2)) : balance.subtract(rs.getBigDecimal(2));
		}
		return balance;
	}

	private SQLRow add(String account, String name, BigDecimal quantity, BigDecimal price, BigDecimal amount) {
		SQLRow row = newRow();
		row.set("CUENTA", account);
		row.set("NOMBRE", name);
		row.set("CANTIDAD", quantity);
		row.set("PRECIO", price);
		row.set("IMPORTE", amount);
		rows.add(row);
		return row;
	}

	@Override
	public SQLRow nextRow() {
		return next < rows.size() ? rows.get(next++) : null;
	}
}
