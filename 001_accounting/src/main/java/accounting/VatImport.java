package accounting;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;

import javax.swing.border.EmptyBorder;

import lib.util.SystemInfo;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;

/**
 * Importación de registros de IVA: lee un archivo de texto con una línea por registro de IVA repercutido o soportado
 * y los da de alta como el formulario del registro (CALL FRM_IVA, VatRegister), con su asiento y sus vencimientos si
 * se piden. La primera línea da los nombres de las columnas del registro (IVAREP o IVASOP) y las demás sus valores,
 * separados por ';' (fechas dd-mm-aaaa, importes con punto o coma decimal; vacío es nulo); las columnas que faltan
 * toman su valor por omisión. Si un registro falla no se
 * importa ninguno. ImportarIvaBorrar (VatImportDelete) los borra.
 */
public class VatImport extends BaseAction {

	final ComboField tableField = new ComboField(false);
	final TextField fileField = new TextField(40);
	final CheckBox entryOption = new CheckBox("Registrar asientos");
	final CheckBox duesOption = new CheckBox("Registrar vencimientos");

	public VatImport(AppContext app, AccountingParams session) {
		super(app, "Importación de registros de IVA");
		tableField.addItem("IVA repercutido", "IVAREP");
		tableField.addItem("IVA soportado", "IVASOP");
		new ActionDialog(this) {
			{
				getRecord().bind("TABLA", tableField);
				getRecord().bind("FICHERO", fileField);
				getRecord().bind("ASIENTOS", entryOption);
				getRecord().bind("VENCIMIENTOS", duesOption);
				setRequired("FICHERO", "Archivo");
				setDefault(tableField, "IVAREP");
				// Entries are checked by default only when the accounting module is present.
				setDefault(entryOption, Boolean.valueOf(AccountingParams.hasAccountingModule()));
				setDefault(duesOption, Boolean.FALSE);
				FormPanel2 panel = new FormPanel2();
				panel.setBorder(new EmptyBorder(5, 5, 5, 5));
				panel.addField("Registro:", tableField);
				panel.addField("Archivo:", fileField);
				panel.addField("", entryOption);
				panel.addField("", duesOption);
				getContentPane().add(panel);
			}

			@Override
			public void performAction() {
				// The dialog closes before the import task starts.
				close();
				importFile((String) tableField.getObject(), fileField.getText(), entryOption.isSelected(), duesOption.isSelected());
			}
		};
	}

	private void importFile(String table, String file, boolean entries, boolean dues) {
		new DatabaseTask(this) {
			@Override
			public void execute() throws SQLException {
				List<String> lines;
				try {
					lines = Files.readAllLines(Path.of(file), StandardCharsets.UTF_8);
				} catch (IOException e) {
					throw SystemInfo.toSQLException(e);
				}
				// Split with limit -1 keeps trailing empty fields. Names must match the metadata
				// column names exactly, case included.
				String[] names = lines.get(0).trim().split(";", -1);
				XMap empty = new XMap();
				HashMap<String, Integer> types = new HashMap<>();
				// WHERE 1=0 returns no rows and only yields the metadata. The table is always
				// IVAREP or IVASOP from the combo.
				try (PreparedStatement st = getConnection().prepareStatement("SELECT * FROM " + table + " WHERE 1=0")) {
					ResultSetMetaData md = st.executeQuery().getMetaData();
					for (int i = 1; i <= md.getColumnCount(); i++) {
						// Every column of the table is put in the row as null unless the line
						// gives a value for it.
						empty.put(md.getColumnName(i), null);
						types.put(md.getColumnName(i), md.getColumnType(i));
					}
				}
				// The whole header is checked before any record is inserted.
				for (String name : names)
					if (!types.containsKey(name))
						throw new SQLException("La columna " + name + " no es del registro " + table + ".");
				try (PreparedStatement st = getConnection().prepareStatement("CALL FRM_IVA (?,?,?,?)")) {
					for (int n = 1; n < lines.size() && isActive(); n++) {
						if (lines.get(n).isBlank())
							continue;
						String[] values = lines.get(n).split(";", -1);
						XMap row = new XMap();
						row.putAll(empty);
						for (int i = 0; i < names.length; i++)
							row.put(names[i], i < values.length ? value(values[i].trim(), types.get(names[i]), n + 1) : null);
						VatListReport.setArgs(st, "INSERT", table, row, XArray.valueOf(entries, dues, false));
						ResultSet rs = st.executeQuery();
						rs.next();
						// The key of each created record is published as year-series.number.
						publish(rs.getObject("ANYO") + "-" + rs.getObject("SERIE") + "." + rs.getObject("NUMERO"));
					}
				}
			}
		};
	}

	/** El valor del texto para una columna de ese tipo. */
	private static Object value(String text, int type, int line) throws SQLException {
		if (text.isEmpty())
			return null;
		try {
			return switch (type) {
				case Types.DATE -> new XDate(text);
				case Types.INTEGER, Types.SMALLINT -> Integer.valueOf(text);
				// A comma decimal is accepted: "12,50" becomes 12.50. "1.234,5" becomes "1.234.5"
				// and fails.
				case Types.DECIMAL, Types.NUMERIC, Types.DOUBLE -> new BigDecimal(text.replace(',', '.'));
				// Only "S" or "true", in any case, gives true; "N", "no" or anything else gives
				// false.
				case Types.BOOLEAN, Types.BIT -> Boolean.valueOf(text.equalsIgnoreCase("S") || text.equalsIgnoreCase("true"));
				default -> text;
			};
		} catch (RuntimeException e) {
			throw new SQLException("Valor incorrecto en la línea " + line + ": " + text);
		}
	}
}
