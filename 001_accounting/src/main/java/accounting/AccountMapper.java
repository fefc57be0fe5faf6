/*
 * Maps an account into a subgroup by replacing its leading digits. When the target does not exist
 * in CUENTAS, it is created with the source account's name, level and imputation. executeBatch
 * stores the one-row result and nextRow hands it out once. The select and insert statements are
 * prepared on the first map call and released by close.
 */
package accounting;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import bd4.jdbc.TypedDbSession;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import lib.util.XArray;

/**
 * Cuenta de movimiento equivalente a otra en un subgrupo: el subgrupo sustituye el principio de la cuenta
 * (43000001 en el subgrupo 4310 es 43100001). Si no existe, se crea con el nombre de la original.
 * CALL CUENTASMOV_DISPONER (cuenta, subgrupo) devuelve una fila con la CUENTA.
 */
public class AccountMapper extends TypedDbSession {

	/**
	 * The result row type has a single CHAR column, CUENTA.
	 */
	private static final SQLRowType ROW_TYPE = new SQLRowType();

	static {
		ROW_TYPE.add("CUENTA", Types.CHAR);
	}

	private PreparedStatement select, insert;
	private SQLRow result;

	public AccountMapper() {
		setRowType(ROW_TYPE);
	}

	@Override
	public void executeBatch(XArray args) throws SQLException {
		result = newRow();
		result.set("CUENTA", map((String) args.get(0), (String) args.get(1)));
	}

	@Override
	public SQLRow nextRow() {
		SQLRow row = result;
		// Clearing result makes the next call return null, which ends the one-row result.
		result = null;
		return row;
	}

	public String mapAccount(String account, String subgroup) throws SQLException {
		return map(account, subgroup);
	}

	/**
	 * An existing target is returned at once. Otherwise the source account must exist, or an
	 * SQLException is thrown.
	 */
	public String map(String account, String subgroup) throws SQLException {
		String target = replacePrefix(account, subgroup);
		if (select == null) {
			select = prepareStatement("SELECT NOMBRE,NIVEL,CACUM,IMPUTACION FROM CUENTAS WHERE CODIGO=?");
			insert = prepareStatement("INSERT INTO CUENTAS (CODIGO,NOMBRE,NIVEL,CACUM,IMPUTACION) VALUES (?,?,?,?,?)");
		}
		select.setObject(1, target);
		if (select.executeQuery().next())
			return target;
		select.setObject(1, account);
		ResultSet rs = select.executeQuery();
		if (!rs.next())
			throw new SQLException("No existe la cuenta: " + account);
		String parent = rs.getString("CACUM");
		insert.setObject(1, target);
		insert.setObject(2, rs.getObject("NOMBRE"));
		insert.setObject(3, rs.getObject("NIVEL"));
		// The accumulating parent is moved into the same subgroup, so parent 4300 with subgroup
		// 4310 becomes 4310.
		insert.setObject(4, parent == null ? null : replacePrefix(parent, subgroup));
		insert.setObject(5, rs.getObject("IMPUTACION"));
		insert.executeUpdate();
		return target;
	}

	private static String replacePrefix(String account, String subgroup) {
		// If the subgroup is at least as long as the account, only its leading characters are
		// kept: 430 with 4310 gives 431. Otherwise 43000001 with 4310 gives 43100001.
		return subgroup.length() >= account.length() ? subgroup.substring(0, account.length()) : subgroup + account.substring(subgroup.length());
	}

	@Override
	public void close() {
		closeQuietly(select);
		closeQuietly(insert);
		// With both fields nulled, the next map call prepares new statements.
		select = insert = null;
	}
}
