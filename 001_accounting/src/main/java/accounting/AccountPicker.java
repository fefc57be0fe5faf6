package accounting;

import java.sql.SQLException;

/**
 * Campos de cuentas contables: el código se escribe abreviado con un punto en lugar de los ceros
 * intermedios (43.1 es 430000001 con nueve dígitos) y se busca su nombre en CUENTAS.
 */
public final class AccountPicker {

	private AccountPicker() {
	}

	/** Código completo de digits dígitos de una cuenta escrita abreviada. */
	public static String find(int digits, String text) throws SQLException {
		String code = text.trim();
		int dot = code.indexOf('.');
		if (dot >= 0) {
			String tail = code.substring(dot + 1);
			int zeros = digits - dot - tail.length();
			if (tail.indexOf('.') >= 0 || zeros < 0)
				throw new SQLException("Cuenta errónea: " + text);
			code = code.substring(0, dot) + "0".repeat(zeros) + tail;
		}
		if (!code.matches("[0-9]+") || code.length() > digits)
			throw new SQLException("Cuenta errónea: " + text);
		return code;
	}

	/** Enlaza el campo de la cuenta con su nombre en CUENTAS. */
	public static void attach(PanelBase editor, TextField account, TextField name, String label) {
		editor.addLookup(account, name, "CUENTAS", label);
	}

	/** Además del nombre, la cuenta de imputación (IMPUTACION) de la cuenta pasa al valor indicado. */
	public static void attach(PanelBase editor, TextField account, TextField name, lib.util.CurrentSupplier imputation,
		String label) {
		Record fields = new Record();
		fields.put("CODIGO", account);
		fields.put("NOMBRE", name);
		fields.put("IMPUTACION", imputation);
		editor.addLookup("CODIGO", fields, "CUENTAS", label);
	}

	public static void bind(PanelBase editor, TextField account, TextField name, String label) {
		attach(editor, account, name, label);
	}

	public static void bindAccount(PanelBase editor, TextField account, TextField name, String label) {
		attach(editor, account, name, label);
	}
}
