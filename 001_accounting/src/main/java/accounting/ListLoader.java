package accounting;

import bd4.jdbc.DbSession;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Cargador de registros relacionados: antes de borrar un registro, load/loadRecords reúne las referencias que
 * otras tablas tienen a él por sus claves ajenas (SYS.FOREIGNKEYS); después del borrado, load(lista) o
 * queueRemovals(lista) borra las filas que sigan apuntando a la clave borrada.
 */
public class ListLoader extends DbSession {

	/** Una referencia: tabla, columnas de su clave ajena y valores de la clave del registro. */
	private record Reference(String table, List<String> columns, Object[] values) {
	}

	public List<?> load(String table, String keyColumns, Object[] keyValues) throws SQLException {
		ArrayList<Reference> refs = new ArrayList<>();
		try (PreparedStatement fks = prepareStatement("SELECT TBNAME,TREESEQ FROM SYS.FOREIGNKEYS WHERE REFTBNAME=? ORDER BY CREATOR,TBNAME");
				PreparedStatement cols = prepareStatement("SELECT COLNAME FROM SYS.COLSTREES ORDER BY CREATOR,TBNAME,TREESEQ,COLSEQ INDEX CREATOR='DBA',TBNAME=?,TREESEQ=?")) {
			fks.setObject(1, table);
			ResultSet rs = fks.executeQuery();
			while (rs.next()) {
				cols.setObject(1, rs.getObject(1));
				cols.setObject(2, rs.getObject(2));
				ResultSet cs = cols.executeQuery();
				ArrayList<String> columns = new ArrayList<>();
				while (cs.next())
					columns.add(cs.getString(1));
				if (columns.size() == keyColumns.split(",").length)
					refs.add(new Reference(rs.getString(1), columns, keyValues));
			}
		}
		return refs;
	}

	public List<?> loadRecords(String table, String keyColumns, Object[] keyValues) throws SQLException {
		return load(table, keyColumns, keyValues);
	}

	public void load(List<?> references) throws SQLException {
		for (Object o : references) {
			Reference ref = (Reference) o;
			try (PreparedStatement st = prepareStatement("DELETE FROM " + ref.table() + " WHERE " + String.join("=? AND ", ref.columns()) + "=?")) {
				for (int i = 0; i < ref.values().length; i++)
					st.setObject(i + 1, ref.values()[i]);
				st.executeUpdate();
			}
		}
	}

	public void queueRemovals(List<?> references) throws SQLException {
		load(references);
	}
}
