package accounting;

import bd4.jdbc.SQLTask;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Procedimiento IVA_BLOQUEAR (fecha): bloquea el registro de IVA hasta esa fecha (PARIVA.FECHABLOQ), que FRM_IVA
 * (VatRegister) comprueba al dar de alta, modificar o borrar un registro; sin fecha quita el bloqueo. La fecha no
 * puede ser posterior a la de fin del ejercicio.
 */
public class VatLock extends SQLTask {

	@Override
	public void executeBatch(XArray args) throws SQLException {
		XDate date = XDate.get(args.get(0));
		try (PreparedStatement end = prepareStatement("SELECT FECHA13 FROM PARCONT WHERE CODIGO=1");
				PreparedStatement lock = prepareStatement("UPDATE PARIVA SET FECHABLOQ=? WHERE CODIGO=1")) {
			ResultSet rs = end.executeQuery();
			if (date != null && rs.next() && date.compareTo(XDate.get(rs.getObject(1))) > 0)
				throw new SQLException("La fecha de bloqueo no puede ser posterior al fin del ejercicio, '" + XDate.get(rs.getObject(1)).getDMY() + "'.");
			lock.setObject(1, date);
			if (lock.executeUpdate() == 0)
				throw new SQLException("No se ha definido la configuración de IVA.");
		}
	}
}
