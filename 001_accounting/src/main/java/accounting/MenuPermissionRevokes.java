package accounting;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import bd4.jdbc.SQLRowReader;
import lib.util.XArray;

/**
 * CALL MENPERMISOS_GET_REVOKES (empresa, usuario) en la base de datos principal: una fila con las opciones de menú
 * revocadas (F:, R: o P: y su código, MenuNode.getId) en MENPERMISOSREV: las de la empresa, que son las del grupo de
 * permisos con su código, y, si se indica el usuario, las del grupo al que pertenece (SYS.USERS.USERGROUP).
 */
public class MenuPermissionRevokes extends SQLRowReader {

	private static final SQLRowType ROW_TYPE = new SQLRowType();
	static {
		ROW_TYPE.add("REVOKES", Types.ARRAY);
	}

	private SQLRow row;

	public MenuPermissionRevokes() {
		setRowType(ROW_TYPE);
	}

	@Override
	public void setParams(XArray params) throws SQLException {
		XArray revokes = new XArray();
		try (PreparedStatement st = prepareStatement("SELECT MENU FROM MENPERMISOSREV WHERE CODIGO=? OR CODIGO=(SELECT USERGROUP"
				+ " FROM SYS.USERS WHERE LOGIN=?) ORDER BY MENU")) {
			st.setObject(1, String.valueOf(params.get(0)));
			st.setObject(2, params.get(1));
			ResultSet rs = st.executeQuery();
			while (rs.next())
				if (!revokes.contains(rs.getString(1)))
					revokes.add(rs.getString(1));
		}
		row = newRow();
		row.set(1, revokes);
	}

	@Override
	public SQLRow nextRow() {
		SQLRow next = row;
		row = null;
		return next;
	}
}
