package accounting;

import java.awt.BorderLayout;

import javax.swing.JButton;

/**
 * Registro de los envíos de e-mail a contactos (ENVIOMAIL, los hace MailSendAction): fecha, remitente, errores y los
 * destinatarios con su e-mail y si se les ha enviado (ENVIOMAILDIR). "Enviar a los que faltan" guarda el envío con CALL
 * FRM_ENVIOMAIL (MailForm), que manda el mensaje de nuevo a los destinatarios pendientes; al borrarlo se borran sus
 * destinatarios. Los envíos antiguos los borra la depuración (DepurarEnvioMail).
 */
public class MailSendingsForm extends BaseFrame {

	public MailSendingsForm(AppContext context, AccountingParams params) {
		super(context);
		setResizable(true);
		PanelBaseAlt editor = new PanelBaseAlt(this, "ENVIOMAIL", "Envíos de e-mail");
		NumberField code = new NumberField(6);
		DateField date = new DateField();
		TextField sender = new TextField(60, 120);
		TextArea errors = new TextArea(3, 60);
		Record rec = editor.getRecord();
		rec.bind("CODIGO", code);
		rec.bind("FECHA", date);
		rec.bind("EMAIL", sender);
		rec.bind("ERRORES", errors);
		editor.setKeyFields("CODIGO");
		editor.addSearchFields("CODIGO,FECHA");
		editor.setFormName("FRM_ENVIOMAIL");
		editor.setInsertable(false);
		date.setEnabled(false);
		sender.setEnabled(false);
		errors.setEditable(false);

		Browser recipients = new Browser(this, "ENVIOMAILDIR", "Destinatarios del envío");
		for (String column : new String[] { "CODIGO", "CONTIP", "CONCOD", "EMAIL", "ENVIADO" })
			recipients.getRecord().addColumn(column);
		recipients.setKeyFields("CODIGO,CONTIP,CONCOD");
		recipients.setViewOnly(true);
		recipients.setMaster(editor);
		ColumnSet list = recipients.createColumns(8);
		list.addColumn("CONTIP", "T", 1);
		list.addNumberColumn("CONCOD", " Código ", params.getCodeLength());
		list.addJoin("CONTIP,CONCOD", "TIPO,CODIGO", "CONTACTOS X");
		list.addColumn("X.NOMBREF", "Nombre", 40);
		list.addColumn("EMAIL", "E-mail", 40);
		list.addCheckColumn("ENVIADO", "Enviado");

		JButton resend = new JButton("Enviar a los que faltan");
		resend.addActionListener(e -> {
			try {
				editor.save();
			}
			catch (Exception ex) {
				showError(ex);
			}
		});
		FormPanel2 form = new FormPanel2();
		form.setBorder(new SectionBorder());
		form.addRow("Envío:", code, " Fecha:", date);
		form.addRow("Remitente:", sender);
		form.addRow("Errores:", errors);
		form.addRow("", resend);
		editor.getPanel().add(form, BorderLayout.NORTH);
		editor.getPanel().add(recipients.getPanel(), BorderLayout.CENTER);
		setFocusComponents(code);
	}

	public static ListDefinition list(AppContext context) {
		ListDefinition list = new ListDefinition(context, "Envíos de e-mail", "ENVIOMAIL", "CODIGO");
		list.addNumberColumn("CODIGO", " Envío ", 6, "CODIGO");
		list.addDateColumn("FECHA", "Fecha", "FECHA,CODIGO");
		list.addTextColumn("EMAIL", "Remitente", 40);
		return list;
	}
}
