package accounting;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;

import javax.swing.JLabel;

/**
 * Imputaciones (IMPUTACIONES): los centros a los que se imputan los apuntes (APUNTES.IMPUTACION; la cuenta propone la
 * suya, CUENTAS.IMPUTACION), con código de hasta 10 caracteres. No se borra una imputación que tienen apuntes.
 */
public class ImputationsForm extends BaseFrame {

	public ImputationsForm(AppContext context, AccountingParams params) {
		super(context);
		setResizable(true);
		PanelBaseAlt editor = new PanelBaseAlt(this, "IMPUTACIONES", "Imputaciones") {
			@Override
			public void deleteRecord() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException,
					SocketException, SQLException {
				AccountingConceptsForm.checkUnused(this, "SELECT ASIENTO FROM APUNTES WHERE IMPUTACION=?", "La imputación");
				super.deleteRecord();
			}
		};
		editor.addCodeAndName(new TextField(10, true), new TextField(40), new JLabel());
	}

	public static ListDefinition list(AppContext context) {
		return new ListDefinition(context, "Imputaciones", "IMPUTACIONES", -10, 40);
	}
}
