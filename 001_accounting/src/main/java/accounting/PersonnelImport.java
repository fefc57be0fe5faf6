package accounting;

import bd4.jdbc.SQLRow;
import bd4.jdbc.TypedDbSession;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lib.util.XArray;

/**
 * CALL IMPORTAR_PERSONAL (tipo, títulos, filas): da de alta como contactos del tipo (C, P, A, B o R) las filas de un
 * fichero que lee ContactsImport. Los títulos son los de la primera línea del fichero y dicen a qué columna de CONTACTOS va
 * cada campo: su nombre, sin distinguir mayúsculas (TIPO no, lo da el proceso); NOMBREF es obligatoria y, sin CODIGO o
 * con el código vacío, se numera. Los campos vacíos quedan sin valor. Cada contacto se guarda como en su formulario
 * (PersonnelForm), con la fila de la tabla de su tipo. Devuelve una fila con el número de contactos importados.
 */
public class PersonnelImport extends TypedDbSession {

	private SQLRow result;

	public PersonnelImport() {
		defineRowType("MENSAJE CHAR");
	}

	@Override
	public void executeBatch(XArray args) throws SQLException {
		String type = args.getString(0);
		PersonnelForm.tableOf(type);
		List<String> columns = columns(args.getArray(1));
		XArray rows = args.getArray(2);
		try (PersonnelForm form = new PersonnelForm()) {
			form.shareConnection(this);
			for (int n = 0; n < rows.size(); n++) {
				XArray fields = rows.getArray(n);
				Map<String, Object> values = new HashMap<>();
				for (int i = 0; i < columns.size(); i++) {
					// Rows shorter than the titles get null for the missing fields, and fields
					// beyond the titles are ignored.
					Object value = i < fields.size() ? fields.get(i) : null;
					// Blank values become null, and the others are trimmed strings.
					values.put(columns.get(i), value == null || value.toString().isBlank() ? null : value.toString().trim());
				}
				if (values.get("NOMBREF") == null)
					throw new SQLException("Falta el nombre (NOMBREF) en la línea " + (n + 2) + " del fichero.");
				// TIPO always comes from the argument, and columns() rejects a TIPO title.
				values.put("TIPO", type);
				// loadTable is called before each row so that every contact starts from a fresh
				// row.
				form.loadTable();
				form.getRow().set(values);
				form.save();
			}
		}
		result = newRow();
		// The first failing row throws, so reaching this point means every row was saved.
		result.set("MENSAJE", "Contactos importados: " + rows.size());
	}

	/** Las columnas de CONTACTOS que nombran los títulos. */
	private List<String> columns(XArray titles) throws SQLException {
		Set<String> known = new HashSet<>();
		try (ResultSet rs = getConnection().getMetaData().getColumns(null, null, "CONTACTOS", null)) {
			while (rs.next())
				known.add(rs.getString("COLUMN_NAME"));
		}
		// TIPO is removed so that a title cannot name it.
		known.remove("TIPO");
		List<String> columns = new ArrayList<>();
		for (Object title : titles) {
			// Titles match without regard to case or surrounding spaces. If a title repeats, the
			// last field wins in the map.
			String column = title.toString().trim().toUpperCase();
			if (!known.contains(column))
				throw new SQLException("Columna desconocida en el fichero: " + title);
			columns.add(column);
		}
		if (!columns.contains("NOMBREF"))
			throw new SQLException("El fichero no tiene la columna NOMBREF.");
		return columns;
	}

	@Override
	public SQLRow nextRow() {
		// The result row is returned once, and the next call returns null.
		SQLRow row = result;
		result = null;
		return row;
	}
}
