package accounting;

import java.awt.BorderLayout;

/**
 * Configuración del envío de e-mail de la empresa (las columnas MAIL de PARIVA, la fila 1): remitente, destinatario de
 * los avisos del SII, servidor SMTP, puerto (sin él, el de la seguridad), seguridad (TLS o SSL), si se usa STARTTLS
 * cuando el servidor lo ofrece, usuario y contraseña. La usan los envíos a contactos (FRM_ENVIOMAIL), los de cobros
 * (COBROS_MAIL) y el SII; MailTest (MailCheckAction) la prueba.
 */
public class MailConfigForm extends BaseFrame {

	public MailConfigForm(AppContext context) {
		super(context);
		ConfigPanelBase editor = new ConfigPanelBase(this, "PARIVA", "Configuración del envío de e-mail");
		TextField sender = new TextField(60, 120), recipient = new TextField(60, 120), server = new TextField(40, 80),
			user = new TextField(40, 80);
		NumberField port = new NumberField(5);
		ComboField security = new ComboField(false);
		security.addItem("Ninguna", null);
		security.addItem("TLS", "T");
		security.addItem("SSL", "S");
		CheckBox trust = new CheckBox("Usar STARTTLS si el servidor lo ofrece");
		KeystoreSettingsForm.PasswordBytes password = new KeystoreSettingsForm.PasswordBytes();
		editor.addCodeField("CODIGO");
		Record rec = editor.getRecord();
		rec.bind("MAILFROM", sender);
		rec.bind("MAILTO", recipient);
		rec.bind("MAILSMTP", server);
		rec.bind("MAILPORT", port);
		rec.bind("MAILSECUR", security);
		rec.bind("MAILTRUST", trust);
		rec.bind("MAILUSER", user);
		rec.bind("MAILPASS", password);
		editor.setInsertable(false);
		editor.setDeletable(false);
		FormPanel2 form = new FormPanel2();
		form.setBorder(new SectionBorder());
		form.addRow("Remitente:", sender);
		form.addRow("Avisos del SII a:", recipient);
		form.addRow("Servidor SMTP:", server, " Puerto:", port);
		form.addRow("Seguridad:", security);
		form.addRow("", trust);
		form.addRow("Usuario:", user);
		form.addRow("Contraseña:", password);
		editor.getPanel().add(form, BorderLayout.NORTH);
		setFocusComponents(sender);
	}
}
