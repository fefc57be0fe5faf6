/*
 * Mailings of the 347 letters are shown read-only, with their subjects as detail rows. Both
 * buttons call the same stored procedure and then locate the mailing code it returns, so the new
 * or updated mailing is displayed straight after. Each action runs through the app's task runner,
 * and any exception is shown as an error dialog. The new-mailing inputs are not bound to any
 * record, so browsing mailings leaves them untouched.
 */
package accounting;

import java.awt.BorderLayout;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import lib.util.ThrowingRunnable;
import lib.util.XArray;

/**
 * Envíos por correo electrónico de las cartas del modelo 347 (IVA347MAIL) con sus sujetos (IVA347MAILSUJ): importes,
 * correo, si se ha enviado y el error. "Nuevo envío" crea uno con el ejercicio, las operaciones y las opciones
 * indicadas y "Enviar pendientes" manda las cartas del envío mostrado que no se han enviado, ambos con CALL IVA_347_MAIL
 * (Vat347Mailer).
 */
public class Vat347MailForm extends BaseFrame {

	/**
	 * mailPanel is the master; subjectsPanel is tied to it through setMaster, so its rows are
	 * those of the displayed mailing.
	 */
	final PanelBase mailPanel;
	final Browser subjectsPanel;
	/**
	 * These four inputs feed only newMailing.
	 */
	final NumberField yearField = new NumberField(4);
	final ComboField typeField = new ComboField(false);
	final CheckBox cashOption = new CheckBox("Incluir el importe en metálico");
	final CheckBox documentDateOption = new CheckBox("Por fecha de documento");

	public Vat347MailForm(AppContext app, AccountingParams session) {
		super(app, "Envío e-mail 347");
		setResizable(true);
		mailPanel = new PanelBase(this, "IVA347MAIL", "Envíos de e-mail del modelo 347");
		// View-only because rows change only through the IVA_347_MAIL call.
		mailPanel.setViewOnly(true);
		Record rec = mailPanel.getRecord();
		rec.bind("CODIGO", new NumberField(6));
		rec.bind("FECHA", new DateField());
		rec.bind("ANYO", new NumberField(4));
		rec.bind("TIPOIVA", new TextField(1));
		// EFECTIVO and FECHADOC are added without a component, so the record carries them but no
		// field on the form shows them.
		rec.addField("EFECTIVO");
		rec.addField("FECHADOC");
		mailPanel.setKeyFields("CODIGO");
		mailPanel.addSearchFields("CODIGO");
		subjectsPanel = new Browser(this, "IVA347MAILSUJ", "Sujetos");
		subjectsPanel.setViewOnly(true);
		for (String column : new String[] { "CODIGO", "NUMERO", "NOMBREF", "DNICIF", "EMAIL", "CONSUMO", "ENVIADO" })
			subjectsPanel.getRecord().addField(column);
		subjectsPanel.getRecord().bind("ERROR", new TextArea(2, 40));
		subjectsPanel.setKeyFields("CODIGO,NUMERO");
		subjectsPanel.setMaster(mailPanel);
		ColumnSet columns = subjectsPanel.createColumns(9);
		columns.addTextColumn("NOMBREF", "Nombre", 30, "CODIGO,NOMBREF,NUMERO");
		columns.addTextColumn("DNICIF", "NIF", 15);
		columns.addTextColumn("EMAIL", "E-mail", 30);
		columns.addNumberColumn("CONSUMO", "Importe", 9, 2);
		columns.addCheckColumn("ENVIADO", "Enviado", "CODIGO,ENVIADO,NUMERO");
		// The ERROR text area of the current subject sits below the grid.
		subjectsPanel.getPanel().add(subjectsPanel.getRecord().getComponent("ERROR"), BorderLayout.SOUTH);

		// There is no "both" entry here, so a mailing covers sales or purchases, never both; "R"
		// is the default.
		typeField.addItem("Ventas (IVA repercutido)", "R");
		typeField.addItem("Compras (IVA soportado)", "S");
		typeField.setObject("R");
		yearField.setValue(session.periodDate(0).getAnyo());
		ActionButton newButton = new ActionButton("Nuevo envío", Icons.SEND, false);
		ActionButton sendButton = new ActionButton("Enviar pendientes", Icons.SEND, false);
		newButton.addActionListener(e -> run(this::newMailing));
		sendButton.addActionListener(e -> run(this::sendPending));
		FormPanel2 form = new FormPanel2();
		form.setBorder(new SectionBorder());
		form.addRow("Envío:", rec.getComponent("CODIGO"), rec.getComponent("FECHA"));
		form.addRow("Ejercicio:", rec.getComponent("ANYO"), rec.getComponent("TIPOIVA"));
		form.addRow("Nuevo envío:", yearField, typeField, cashOption, documentDateOption, newButton);
		form.addRow("", sendButton);
		mailPanel.getPanel().add(form, BorderLayout.NORTH);
		mailPanel.getPanel().add(subjectsPanel.getPanel(), BorderLayout.CENTER);
	}

	/**
	 * Exceptions are caught and reported with showError, so they never escape the button listener.
	 */
	private void run(ThrowingRunnable action) {
		try {
			getApp().runTask(action);
		} catch (Exception e) {
			showError(e);
		}
	}

	/** Crea el envío con los declarados del 347 del ejercicio y lo muestra. */
	void newMailing() throws Exception {
		// Four arguments are passed: the year, the type code, cash as "S"/"N", and document date
		// as a Boolean. With cash ticked and document date off, the array is year, "R", "S",
		// false.
		show(call(XArray.valueOf(yearField.getObject(), typeField.getObject(), cashOption.isSelected() ? "S" : "N", documentDateOption.isSelected())));
	}

	/** Manda las cartas pendientes del envío mostrado. */
	void sendPending() throws Exception {
		// With no mailing displayed, CODIGO is null and nothing is asked or sent.
		Object code = mailPanel.getRecord().get("CODIGO");
		if (code != null && Dialogs.ask(this, getTitle(), "¿Desea enviar los mensajes pendientes?", "Sí", "No", Dialogs.QUESTION))
			show(call(XArray.valueOf(code)));
	}

	private Object call(XArray args) throws Exception {
		// The whole XArray goes as the single parameter. The procedure answers with a row whose
		// first column is the mailing code.
		try (PreparedStatement st = getConnection().prepareStatement("CALL IVA_347_MAIL (?)")) {
			st.setObject(1, args);
			ResultSet rs = st.executeQuery();
			rs.next();
			Object code = rs.getObject(1);
			// The commit happens before show, so the rows the procedure wrote are stored before
			// the panel reloads them.
			getConnection().commit();
			return code;
		}
	}

	private void show(Object code) throws Exception {
		// The key record holds only CODIGO. Locating it moves the master, which in turn refreshes
		// the subjects.
		Record key = new Record("CODIGO");
		key.set("CODIGO", code);
		mailPanel.locate(key);
	}

	/**
	 * Defines the list used to pick a mailing: code, date and year.
	 */
	public static ListDefinition list(AppContext app) {
		ListDefinition list = new ListDefinition(app, "Envíos de e-mail del modelo 347", "IVA347MAIL", "CODIGO");
		list.addNumberColumn("CODIGO", "Código", 6, "CODIGO");
		list.addDateColumn("FECHA", "Fecha", null);
		list.addNumberColumn("ANYO", "Ejercicio", 4, null);
		return list;
	}
}
