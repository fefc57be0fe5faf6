package accounting;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

import lib.util.XArray;
import lib.util.XMap;

/**
 * Envío de un e-mail a contactos: se eligen en la lista de los que tienen e-mail (de un tipo o de todos) y se escriben el
 * asunto y el texto; CALL FRM_ENVIOMAIL (MailForm) lo guarda y lo manda con la configuración de MailConfigForm, y se abre
 * su registro (MailSendingsForm) con lo que ha pasado con cada destinatario. Con html el texto va como HTML, con sus
 * saltos de línea; si no, como texto.
 */
public class MailSendAction extends BaseAction {

	final ComboField type = new ComboField(false);
	final ColumnSet contacts;
	final TextField subject = new TextField(60, 80);
	final TextArea text = new TextArea(8, 60);
	private final boolean html;

	public MailSendAction(AppContext app, AccountingParams params, boolean html) {
		super(app, "Envío de e-mail a contactos");
		this.html = html;
		contacts = new ColumnSet(8, this::getConnection, "CONTACTOS", "TIPO,CODIGO", 0, true);
		contacts.addColumn("TIPO", "T", 1);
		contacts.addNumberColumn("CODIGO", " Código ", params.getCodeLength());
		contacts.addColumn("NOMBREF", "Nombre", 40);
		contacts.addColumn("EMAIL", "E-mail", 40);
		contacts.setFilter("EMAIL<>NULL");
		type.addItem("Todos", null);
		type.addItem("Clientes", "C");
		type.addItem("Proveedores", "P");
		type.addItem("Acreedores", "A");
		type.addItem("Bancos", "B");
		type.addItem("Representantes", "R");
		type.onSelect(e -> showContacts());
		new Dialog();
	}

	/** Los contactos con e-mail del tipo elegido. */
	void showContacts() {
		Record filter = new Record();
		if (type.getObject() != null)
			filter.put("TIPO", type.getObject());
		contacts.applyFilter(filter, false);
	}

	private class Dialog extends ActionDialog {

		Dialog() {
			super(MailSendAction.this);
			getRecord().bind("ASUNTO", subject);
			getRecord().bind("TEXTO", text);
			setRequired("ASUNTO", "Asunto");
			setRequired("TEXTO", "Texto");
			FormPanel2 fld = new FormPanel2();
			fld.setBorder(new EmptyBorder(5, 5, 5, 5));
			fld.addRow("Destinatarios:", type);
			fld.addFullRow(contacts);
			fld.addRow("Asunto:", subject);
			fld.addRow("Texto:", text);
			getContentPane().add(new JScrollPane(fld));
			setExpandable(true);
		}

		@Override
		public void reload() {
			super.reload();
			showContacts();
		}

		@Override
		public void performAction() throws IOException, SQLException {
			XArray recipients = new XArray();
			for (Record contact : contacts.getSelectedRecords())
				recipients.add(XArray.valueOf(contact.get("TIPO"), contact.get("CODIGO")));
			String body = (String)text.getObject();
			XMap data = new XMap();
			data.put("ASUNTO", subject.getObject());
			data.put("TEXTO", html ? "<html>" + body.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>")
				+ "</html>" : body);
			data.put("DESTINOS", recipients);
			Record key = new Record("CODIGO");
			boolean autoCommit = getConnection().getAutoCommit();
			getConnection().setAutoCommit(false);
			try (PreparedStatement st = getConnection().prepareStatement("CALL FRM_ENVIOMAIL (?,?,?,?,?,?,?)")) {
				st.setObject(1, "INSERT");
				st.setObject(2, "ENVIOMAIL");
				st.setObject(3, "CODIGO");
				st.setObject(4, new XArray());
				st.setObject(5, new XArray());
				st.setObject(6, null);
				st.setObject(7, data);
				ResultSet rs = st.executeQuery();
				rs.next();
				key.set("CODIGO", rs.getObject("CODIGO"));
				getConnection().commit();
			}
			catch (SQLException ex) {
				getConnection().rollback();
				throw ex;
			}
			finally {
				getConnection().setAutoCommit(autoCommit);
			}
			close();
			getApp().openForm("ENVIOMAIL", key);
		}
	}
}
