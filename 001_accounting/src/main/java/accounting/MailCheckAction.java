package accounting;

import lib.util.SmtpSession;

/**
 * Prueba de la configuración del envío de e-mail (MailConfigForm): se conecta al servidor SMTP y se identifica con el
 * usuario y la contraseña. Si falla, muestra el error que da la conexión.
 */
public class MailCheckAction extends BaseAction {

	public MailCheckAction(AppContext app) {
		super(app, "Prueba del envío de e-mail");
	}

	@Override
	public void confirm() {
		try (SmtpSession session = MailForm.mailer(getConnection()).connect()) {
			// conectarse e identificarse es la prueba
		}
		catch (Exception ex) {
			getApp().showError(ex);
			return;
		}
		Dialogs.show(getApp(), getTitle(), "La configuración del envío de e-mail es correcta.", "Aceptar", Dialogs.INFORMATION);
	}
}
