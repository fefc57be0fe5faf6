package accounting;

import bd4.jdbc.SQLTask;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import lib.util.XArray;

/**
 * Asigna la gestión de cobros pendientes (CALL COBROS_ASIGNAR (tipo, código, cobros)): caja (sin tipo), banco (B),
 * cobrador (R) o reembolso (A) con el código del contacto que los gestiona.
 */
public class CollectionAssignment extends SQLTask {

	@Override
	public void executeBatch(XArray args) throws SQLException {
		String type = (String) args.get(0);
		Object manager = type == null ? null : args.get(1);
		if (type != null && !"BRA".contains(type) || type != null && manager == null)
			throw new SQLException("Gestión errónea: " + type + " " + manager);
		try (PreparedStatement update = prepareStatement("UPDATE COBROS SET GESTIPO=?,GESCODIGO=? WHERE CODIGO=? AND SITUACION='0'")) {
			for (Object code : (XArray) args.get(2)) {
				update.setObject(1, type);
				update.setObject(2, manager);
				update.setObject(3, code);
				if (update.executeUpdate() == 0)
					throw new SQLException("El cobro " + code + " no está pendiente.");
			}
		}
	}
}
