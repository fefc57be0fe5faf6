package accounting;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * CALL FRM_PERSONAL: guarda un contacto (CONTACTOS, clave TIPO,CODIGO; el código vacío se numera por tipo) desde los
 * formularios de contactos, clientes, proveedores, acreedores, bancos y representantes, y la fila de la tabla de su tipo
 * (PARTNER_TABLES) con las columnas que llegan en los datos extra (un mapa de columna y valor): se crea con el contacto y
 * se modifica con él; al borrar el contacto se borra con él (ON DELETE CASCADE). El NIF (TIPONIF 1) de un contacto sin
 * país o de España debe ser correcto (sin tipo, es un NIF); el tipo y el código de un contacto no se cambian. También lo usa PersonnelImport.
 */
public class PersonnelForm extends BaseRegister {

	/** Tipos de contacto y, en el mismo orden, la tabla de cada uno. */
	static final String TYPES = "CPABR";
	static final String[] PARTNER_TABLES = { "CLIENTES", "PROVEEDORES", "ACREEDORES", "BANCOS", "REPRESENTANTES" };

	static String tableOf(Object type) throws SQLException {
		int i = type == null ? -1 : TYPES.indexOf(type.toString());
		if (i < 0 || type.toString().length() != 1)
			throw new SQLException("Tipo de contacto desconocido: " + type);
		return PARTNER_TABLES[i];
	}

	static String typeOf(String table) {
		return String.valueOf(TYPES.charAt(List.of(PARTNER_TABLES).indexOf(table)));
	}

	@Override
	public void loadTable() throws SQLException {
		openTable("CONTACTOS", "TIPO,CODIGO", true);
	}

	@Override
	public void save() throws SQLException {
		checkNif();
		super.save();
		writePartner(true);
	}

	@Override
	public void update() throws SQLException {
		if (!valuesEqual(getRow().get("TIPO"), getOldRow().get("TIPO")) || !valuesEqual(getRow().get("CODIGO"), getOldRow().get("CODIGO")))
			throw new SQLException("No se puede cambiar el tipo ni el código de un contacto.");
		checkNif();
		super.update();
		writePartner(false);
	}

	private void checkNif() throws SQLException {
		Object nif = getRow().get("DNICIF"), type = getRow().get("TIPONIF"), country = getRow().get("CODPAIS");
		if (nif != null && (type == null || "1".equals(type.toString())) && (country == null || "ES".equals(country))
				&& !NifField.isValid(nif))
			throw new SQLException("NIF erróneo: " + nif);
	}

	/** Alta (sin las columnas vacías, que toman su valor por omisión) o modificación de la fila de la tabla del tipo. */
	private void writePartner(boolean insert) throws SQLException {
		List<String> columns = new ArrayList<>();
		List<Object> values = new ArrayList<>();
		if (getParameters() instanceof Map<?, ?> extra)
			for (Map.Entry<?, ?> e : extra.entrySet())
				if (!insert || e.getValue() != null) {
					columns.add(e.getKey().toString());
					values.add(e.getValue());
				}
		String table = tableOf(getRow().get("TIPO"));
		if (!insert && columns.isEmpty())
			return;
		StringBuilder sql = new StringBuilder();
		if (insert)
			sql.append("INSERT INTO ").append(table).append(" (CODIGO").append(columns.isEmpty() ? "" : "," + String.join(",", columns))
				.append(") VALUES (?").append(",?".repeat(columns.size())).append(")");
		else
			sql.append("UPDATE ").append(table).append(" SET ").append(String.join("=?,", columns)).append("=? WHERE CODIGO=?");
		try (PreparedStatement st = prepareStatement(sql.toString())) {
			int i = 1;
			if (insert)
				st.setObject(i++, getRow().get("CODIGO"));
			for (Object value : values)
				st.setObject(i++, value);
			if (!insert)
				st.setObject(i, getRow().get("CODIGO"));
			st.executeUpdate();
		}
	}
}
