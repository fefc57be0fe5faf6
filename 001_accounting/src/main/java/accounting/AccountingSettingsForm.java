package accounting;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;

/**
 * Configuración contable (PARCONT, la fila 1): las cuentas de grupo de clientes, proveedores, acreedores y bancos, de
 * las que cuelgan sus subcuentas, y si los asientos manuales calculan su documento. El nivel de las cuentas de
 * movimiento, las fechas del ejercicio, la fecha máxima y la de bloqueo solo se muestran: las cambian sus procesos.
 * Al guardar se vuelven a leer los parámetros de la sesión.
 */
public class AccountingSettingsForm extends BaseFrame {

	public AccountingSettingsForm(AppContext context) {
		super(context);
		ConfigPanelBase editor = new ConfigPanelBase(this, "PARCONT", "Configuración contable") {
			@Override
			public void save() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException,
					SocketException, SQLException {
				super.save();
				getApp().reload();
			}
		};
		editor.addCodeField("CODIGO");
		NumberField level = new NumberField(2);
		level.setEnabled(false);
		editor.getRecord().bind("NIVMOV", level);
		FormPanel2 form = new FormPanel2();
		form.setBorder(new SectionBorder());
		form.addRow("Nivel de las cuentas de movimiento:", level);
		String[] groups = { "GCLIENTES", "Clientes", "GPROVEEDORES", "Proveedores", "GACREEDORES", "Acreedores", "GBANCOS", "Bancos" };
		for (int i = 0; i < groups.length; i += 2) {
			TextField account = new TextField(10), name = new TextField(40);
			String label = groups[i + 1].toLowerCase();
			name.setEnabled(false);
			editor.getRecord().bind(groups[i], account);
			editor.addLookup(account, name, "CUENTAS", "Cuenta de " + label);
			editor.addValidation(account, () -> {
				if (account.getText().length() >= level.getIntValue())
					throw new ValidationException("La cuenta de " + label + " debe tener menos cifras que las de movimiento.");
			});
			form.addRow(groups[i + 1] + ":", account, name);
		}
		CheckBox documents = new CheckBox("Calcular el documento en los asientos manuales");
		editor.getRecord().bind("DOCASIENTOS", documents);
		form.addRow("", documents);
		String[] dates = { "FECHA0", "Apertura del ejercicio:", "FECHA12", "Fin del ejercicio:", "FECHA13", "Fecha máxima:", "FECHABLOQ",
			"Asientos bloqueados hasta:" };
		for (int i = 0; i < dates.length; i += 2) {
			DateField date = new DateField();
			date.setEnabled(false);
			editor.getRecord().bind(dates[i], date);
			form.addRow(dates[i + 1], date);
		}
		editor.getPanel().add(form, BorderLayout.NORTH);
	}
}
