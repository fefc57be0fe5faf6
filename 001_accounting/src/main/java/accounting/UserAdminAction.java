/*
 * Shows the connected user's name with three password fields. On accept, it checks that the new
 * password and its repetition match. It then runs the configured call with the user, the current
 * password and the new one, and switches the application's stored credentials to the new password.
 */
package accounting;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.border.EmptyBorder;

/**
 * "Datos del usuario": el usuario conectado cambia su contraseña con la llamada indicada (usuario, contraseña actual y
 * nueva, como CALL USER_ALTER); la aplicación sigue conectándose con la nueva.
 */
public class UserAdminAction extends BaseAction {

	final PasswordField current = new PasswordField(20);
	final PasswordField password = new PasswordField(20);
	final PasswordField repeated = new PasswordField(20);

	public UserAdminAction(AppContext app, String call) {
		super(app, "Datos del usuario");
		new ActionDialog(this) {
			{
				FormPanel2 form = new FormPanel2();
				form.setBorder(new EmptyBorder(5, 5, 5, 5));
				form.addRow("Usuario:", new javax.swing.JLabel(app.getCredentials().getUser()));
				form.addRow("Contraseña actual:", current);
				form.addRow("Contraseña nueva:", password);
				form.addRow("Repita la nueva:", repeated);
				getContentPane().add(form);
				setFocusComponents(current, password, repeated);
			}

			@Override
			public void resetFields() {
				super.resetFields();
				// Clearing all three fields keeps passwords from staying in the dialog between
				// uses.
				for (PasswordField field : new PasswordField[] {current, password, repeated})
					field.setText("");
			}

			@Override
			public void performAction() throws SQLException {
				String user = getApp().getCredentials().getUser(), text = new String(password.getPassword());
				// A mismatch throws before any database call, so nothing changes and the dialog
				// stays open.
				if (!text.equals(new String(repeated.getPassword())))
					throw new DbException("La contraseña nueva y su repetición no coinciden.");
				try (PreparedStatement st = getConnection().prepareStatement(call)) {
					st.setObject(1, user);
					st.setObject(2, new String(current.getPassword()));
					st.setObject(3, text);
					st.executeQuery();
				}
				// This is reached only when the call succeeded; a failing call throws first and
				// leaves the credentials unchanged.
				getApp().setCredentials(user, text);
				resetFields();
				close();
			}
		};
	}
}
