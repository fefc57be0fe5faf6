/*
 * Lets the user mark the VAT register records of one series as sent or as pending for tax
 * submission, optionally limited to a range of registration dates. The constructor builds the
 * form. confirmAction summarises the choice in a yes/no question. execute then sends a single
 * server-side call that selects the matching rows and updates their flag.
 */
package accounting;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;

import lib.util.XArray;
import lib.util.XDate;

@SuppressWarnings("serial")
class IvaSendMarkDialog extends FormDialog {
	
	TextField seriesField = new TextField(2);
	TextField seriesName = new TextField(30);
	private DateField
			startDate = new DateField(),
			endDate = new DateField();
	private OptionGroup statusOption = new OptionGroup(false);
	final IvaSopDialog parent;
	
	IvaSendMarkDialog(IvaSopDialog parent) {
		super(parent.getOwnerFrame(), parent.title + " - Envio tributario");
		this.parent = parent;
		seriesField.setEnabled(false);
		seriesName.setEnabled(false);
		// The default options are cleared so that only these two remain: true means pending and
		// false means sent.
		statusOption.clearOptions();
		statusOption.addOption("Enviados", false);
		statusOption.addOption("Pendientes", true);
		buildForm();
	}

	private void buildForm() {
		FormPanel gx = new FormPanel();
		gx.setBorder(new FormBorder());
		gx.addLabeledPair("Serie de IVA:", seriesField, seriesName);
		gx.addSpace(4);
		gx.addRow("Fecha inicio:", startDate);
		gx.addLabeled(" Fecha fin:", endDate);
		gx.addSpace(4);
		gx.addLabeledWithNote("Marcar como:", statusOption, "(los registros de IVA)");
		getContentPane().add(gx);
	}

	@Override
	public boolean confirmAction() {
		StringBuilder sb = new StringBuilder();
		sb.append("¿Desea marcar los registros de IVA de la serie ");
		sb.append(seriesField.getString());
		XDate date1 = startDate.getDate();
		XDate date2 = endDate.getDate();
		if (date1 != null) {
			sb.append(" desde " + date1);
		}
		if (date2 != null) {
			sb.append(" hasta " + date2);
		}
		// The group returns the Boolean stored with the selected option, so true chooses the
		// pending wording.
		sb.append(((Boolean) statusOption.getObject()).booleanValue() ? " como pendientes de envío?" : " como enviados?");
		return Dialogs.confirm(this, getTitle(), sb.toString(), "Sí", "No", Dialogs.QUESTION);
	}

	@Override
	public void execute() {
		try {
			// The table suffix is taken from the parent's code starting at index 4, so substring
			// throws if that code is shorter than four characters.
			final String tableName = "IVA" + parent.code.substring(4);
			final String serie = seriesField.getString();
			final XDate from = startDate.getDate();
			final XDate to = endDate.getDate();
			final Boolean sendable = (Boolean) statusOption.getObject();

			String sql= "UPDATE " + tableName + " SET TRIBPDTENV=? WHERE ANYO=? AND SERIE=? AND NUMERO=?";
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT ANYO,SERIE,NUMERO FROM " + tableName);
			sb.append(" ORDER BY TRIBPDTENV,SERIE,FECHAREG,ANYO,NUMERO");
			// Rows are selected only when their current flag is the opposite of the target
			// (!sendable), so records that already hold the chosen state are skipped. The date
			// bounds use > and <, so they are exclusive.
			sb.append(" INDEX TRIBPDTENV=?,SERIE=?");
			XArray param = new XArray();
			// The parameters must follow the order of the placeholders in the INDEX clause: flag,
			// series, then the optional from and to dates.
			param.add(!sendable);
			param.add(serie);
			if (from != null) {
				sb.append(",FECHAREG>?");
				param.add(from);
			}
			if (to != null) {
				sb.append(",FECHAREG<?");
				param.add(to);
			}

			// QUERYX receives the update text and the select text, each followed by its own
			// parameter list. Each row it returns carries an integer, which is printed as
			// progress.
			try (PreparedStatement ps = getConnection().prepareStatement("CALL QUERYX (?,?,?,?)")) {
				int i = 1;
				ps.setObject(i++, sql);
				ps.setObject(i++, Arrays.asList(new Serializable[] { 1, sendable }));
				ps.setObject(i++, sb.toString());
				ps.setObject(i++, param);
				ps.setFetchSize(1);
				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					final int updated = rs.getInt(1);
					System.out.println("Actualizando: " + updated);
				}
			}
		} catch (Throwable thrown) {
			// Any failure, checked or not, leaves execute without being declared or wrapped.
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Relanza la excepción sin necesidad de declararla.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is unchecked and erased, so the original throwable is rethrown unchanged. The
		// return type lets callers write throw sneakyThrow(...).
		throw (T) thrown;
	}
}
