package accounting;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import lib.util.XArray;

/**
 * CALL FRM_MENPERMISOS: guarda un grupo de permisos de menús (MENPERMISOS) desde su formulario, con las opciones de
 * menú que el grupo no puede usar, los datos extra del formulario, en MENPERMISOSREV en lugar de las que tenía. Al
 * borrar el grupo se borran con él.
 */
public class MenuPermissionsForm extends BaseRegister {

	@Override
	public void save() throws SQLException {
		super.save();
		saveRevokes();
	}

	@Override
	public void update() throws SQLException {
		super.update();
		saveRevokes();
	}

	private void saveRevokes() throws SQLException {
		Object group = getRow().get("CODIGO");
		try (PreparedStatement delete = prepareStatement("DELETE FROM MENPERMISOSREV WHERE CODIGO=?");
				PreparedStatement insert = prepareStatement("INSERT INTO MENPERMISOSREV (CODIGO,MENU) VALUES (?,?)")) {
			delete.setObject(1, group);
			delete.executeUpdate();
			insert.setObject(1, group);
			for (Object menu : (XArray) getParameters()) {
				insert.setObject(2, menu);
				insert.executeUpdate();
			}
		}
	}
}
