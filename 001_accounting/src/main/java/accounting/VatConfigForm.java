package accounting;

import java.awt.BorderLayout;

/**
 * Configuración general de IVA (la fila de PARIVA que no editan las configuraciones de IVA repercutido y soportado):
 * el representante y la actividad de los modelos 303 y 390, el servidor de correo con el que se envían las cartas del
 * modelo 347 (IVA_347_MAIL) y los avisos de los envíos tributarios, y el asunto y el texto de la carta del 347
 * ("%s" marca dónde van los importes).
 */
public class VatConfigForm extends BaseFrame {

	public VatConfigForm(AppContext app, AccountingParams session) {
		super(app, "Configuración de IVA");
		setResizable(true);
		ConfigPanelBase editor = new ConfigPanelBase(this, "PARIVA", "Configuración de IVA");
		editor.addCodeField("CODIGO");
		FormPanel2 form = new FormPanel2();
		form.setBorder(new SectionBorder());
		Object[][] fields = { { "REPRESENTANTE", "Representante:", new TextField(40) }, { "REPNIF", "NIF del representante:", new NifField() },
			{ "REPTELEFONO", "Teléfono:", new NumberField(9) }, { "REPFECHAPODER", "Fecha del poder:", new DateField() },
			{ "REPNOTARIA", "Notaría:", new TextField(12) }, { "L390ACTIVIDAD", "Actividad (390):", new TextField(40) },
			{ "L390CODIGO", "Clave de actividad:", new NumberField(2) }, { "L390EPIGRAFE", "Epígrafe IAE:", new TextField(4) },
			{ "MAILSMTP", "Servidor SMTP:", new TextField(40) }, { "MAILPORT", "Puerto:", new NumberField(5) },
			{ "MAILSECUR", "Seguridad (T: TLS, S: SSL):", new TextField(1) }, { "MAILTRUST", "", new CheckBox("Comprobar el certificado") },
			{ "MAILUSER", "Usuario:", new TextField(40) }, { "MAILPASS", "Contraseña:", new KeystoreSettingsForm.PasswordBytes() },
			{ "MAILFROM", "Remitente:", new TextField(40) }, { "MAILTO", "Avisos a:", new TextField(40) },
			{ "MAIL347SUBJ", "Asunto de la carta del 347:", new TextField(40) }, { "MAIL347TEXT", "Texto de la carta del 347:", new TextArea(6, 40) } };
		for (Object[] f : fields) {
			editor.getRecord().bind((String) f[0], f[2]);
			form.addRow((String) f[1], f[2]);
		}
		editor.getPanel().add(form, BorderLayout.NORTH);
	}
}
