package accounting;

import bd4.jdbc.SQLRowType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Mantenimiento de las cuentas (CALL CUENTAS_REGISTRAR, como los formularios FRM_*). Una cuenta de hasta cinco
 * cifras es del nivel de sus cifras y acumula en la que resulta de quitarle la última, que debe existir; las de
 * movimiento tienen las cifras de PARCONT.NIVMOV y acumulan (CACUM) en la cuenta más larga, de cuatro o cinco cifras,
 * por la que empiezan: así las recorre EntryAccumulator, que lleva las sumas diarias (ACUMDIA) en la de cuatro. El
 * código de una cuenta no cambia (para eso está el cambio de cuenta de movimiento) y no se borra una cuenta con
 * apuntes o con subcuentas.
 * Devuelve la clave con el NIVEL y la CACUM calculados.
 */
public class AccountRegistration extends BaseRegister {

	private PeriodLimits limits;

	@Override
	public void loadTable() throws SQLException {
		defineTable("CUENTAS", "CODIGO");
	}

	@Override
	protected void defineColumns(SQLRowType type) {
		super.defineColumns(type);
		type.add("NIVEL", Types.INTEGER);
		type.add("CACUM", Types.CHAR);
	}

	@Override
	public void save() throws SQLException {
		place(currentRow());
		super.save();
	}

	@Override
	public void update() throws SQLException {
		String code = originalRow().getString("CODIGO").trim();
		if (!code.equals(String.valueOf(currentRow().get("CODIGO")).trim()))
			throw new SQLException("No se puede cambiar el código de la cuenta " + code + ".");
		place(currentRow());
		super.update();
	}

	@Override
	public void delete() throws SQLException {
		String code = originalRow().getString("CODIGO").trim();
		if (first("SELECT ASIENTO FROM APUNTES WHERE CUENTA=?", code) != null)
			throw new SQLException("La cuenta " + code + " tiene apuntes: no se puede borrar.");
		String next = first("SELECT CODIGO FROM CUENTAS WHERE CODIGO>? ORDER BY CODIGO", code);
		if (next != null && next.trim().startsWith(code))
			throw new SQLException("La cuenta " + code + " tiene subcuentas: no se puede borrar.");
		super.delete();
	}

	/** Comprueba el código de la fila y le pone el nivel y la cuenta en que acumula. */
	private void place(Row row) throws SQLException {
		String code = row.get("CODIGO") == null ? "" : row.getString("CODIGO").trim();
		if (limits == null)
			(limits = new PeriodLimits()).shareConnection(this);
		int movement = limits.accountLength();
		if (!code.matches("[0-9]+") || code.length() > 5 && code.length() != movement)
			throw new SQLException("La cuenta '" + code + "' no es válida: tiene de 1 a 5 cifras, o " + movement + " si es de movimiento.");
		String parent = null;
		int last = code.length() > 5 ? 4 : code.length() - 1;
		for (int n = Math.min(code.length() - 1, 5); parent == null && n >= last && n > 0; n--)
			parent = first("SELECT CODIGO FROM CUENTAS WHERE CODIGO=?", code.substring(0, n));
		if (parent == null && code.length() > 1)
			throw new SQLException("No existe la cuenta de nivel superior de la cuenta " + code + ".");
		row.set("CODIGO", code);
		row.set("NIVEL", code.length() > 5 ? movement : code.length());
		row.set("CACUM", code.length() > 5 ? parent.trim() : null);
	}

	/** Primera columna de la primera fila de la consulta, o null. */
	private String first(String sql, String value) throws SQLException {
		try (PreparedStatement st = prepareStatement(sql)) {
			st.setObject(1, value);
			st.setFetchSize(1);
			ResultSet rs = st.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		}
	}

	@Override
	public void close() {
		super.close();
		closeQuietly(limits);
	}
}
