package accounting;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.JLabel;

/**
 * Conceptos contables (CONCONT), los de los apuntes (APUNTES.CONCEP); el 1, el 2 y el 3 son los de apertura,
 * regularización y cierre. No se borra un concepto que tienen apuntes.
 */
public class AccountingConceptsForm extends BaseFrame {

	public AccountingConceptsForm(AppContext context) {
		super(context);
		setResizable(true);
		PanelBaseAlt editor = new PanelBaseAlt(this, "CONCONT", "Conceptos contables") {
			@Override
			public void deleteRecord() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException,
					SocketException, SQLException {
				checkUnused(this, "SELECT ASIENTO FROM APUNTES ORDER BY CONCEP,ASIENTO,LINEA INDEX CONCEP=?", "El concepto");
				super.deleteRecord();
			}
		};
		editor.addCodeAndName(new NumberField(3, false), new TextField(40), new JLabel());
	}

	/** Si la consulta de los apuntes del código leído da alguno, no se puede borrar: el mensaje empieza por el sujeto. */
	static void checkUnused(PanelBase editor, String query, String subject) throws SQLException {
		Object code = editor.getOriginal().get("CODIGO");
		try (PreparedStatement st = editor.getConnection().prepareStatement(query)) {
			st.setObject(1, code);
			st.setFetchSize(1);
			if (st.executeQuery().next())
				throw new SQLException(subject + " " + code + " tiene apuntes: no se puede borrar.");
		}
	}

	public static ListDefinition list(AppContext context) {
		return new ListDefinition(context, "Conceptos contables", "CONCONT", 3, 40);
	}
}
