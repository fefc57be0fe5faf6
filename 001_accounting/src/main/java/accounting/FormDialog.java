package accounting;

import java.awt.Component;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;

/**
 * Diálogo de un proceso sobre los datos (p. ej. marcar registros de IVA como enviados): al aceptar pide
 * la confirmación del usuario y, si la da, realiza la acción y la confirma en la base de datos.
 */
class FormDialog extends DialogBase {

	FormDialog(Component owner, String title) {
		super(owner, title);
	}

	/** Pregunta al usuario antes de realizar la acción; por defecto no pregunta. */
	public boolean confirmAction() {
		return true;
	}

	@Override
	public void confirmSave() throws EOFException, FileNotFoundException, InterruptedIOException,
			UnsupportedEncodingException, SocketException, SQLException {
		if (confirmAction())
			super.confirmSave();
	}
}
