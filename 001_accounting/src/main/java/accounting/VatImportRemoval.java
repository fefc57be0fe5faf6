package accounting;

import bd4.jdbc.SQLRow;
import bd4.jdbc.TypedDbSession;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;

/**
 * Procedimiento IMPORTAR_IVA_BORRAR (registro IVAREP o IVASOP, serie, fecha inicio, fecha fin): borra los registros
 * de IVA importados de esa serie y fechas de registro, del último al primero, como los borra el formulario
 * (FRM_IVA, VatRegister: con su asiento y sus vencimientos, y con sus comprobaciones de bloqueo y envío).
 * Devuelve cuántos registros se han borrado.
 */
public class VatImportRemoval extends TypedDbSession {

	private SQLRow result;

	public VatImportRemoval() {
		defineRowType("BORRADOS INTEGER");
	}

	@Override
	public void executeBatch(XArray args) throws SQLException {
		String table = args.getString(0);
		// The table name is concatenated into the SQL, so only IVAREP and IVASOP are accepted.
		if (!"IVAREP".equals(table) && !"IVASOP".equals(table))
			throw new SQLException("Registro de IVA no válido: " + table);
		XArray keys = XArray.valueOf("ANYO", "SERIE", "NUMERO");
		int count = 0;
		try (PreparedStatement st = prepareStatement("SELECT ANYO,SERIE,NUMERO FROM " + table
				+ " WHERE SERIE=? AND FECHAREG>=? AND FECHAREG<=? ORDER BY ANYO DESC,NUMERO DESC");
				VatRegister register = new VatRegister()) {
			register.shareConnection(this);
			for (int i = 1; i <= 3; i++)
				st.setObject(i, args.get(i));
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				// Each record is deleted through VatRegister, so its lock and send checks apply.
				// The first failure stops the loop and returns no count.
				register.run(XArray.valueOf("DELETE", table, "ANYO,SERIE,NUMERO", keys, null,
					XArray.valueOf(rs.getObject(1), rs.getObject(2), rs.getObject(3)), null));
				count++;
			}
		}
		result = newRow();
		result.set("BORRADOS", count);
	}

	@Override
	public SQLRow nextRow() {
		// The count row is returned once; later calls return null.
		SQLRow row = result;
		result = null;
		return row;
	}
}
