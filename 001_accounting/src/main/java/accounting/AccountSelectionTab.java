/*
 * A BALEPICU browser listing the accounts linked to the balance item chosen in the owner's account
 * tab. Rows are keyed by BALANCE, GRUPO, EPIGRAFE and CUENTA. The name in the list comes from a
 * join with CUENTAS, and the edit row looks the name up by account code.
 */
package accounting;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/** Cuentas asignadas al epígrafe de balance elegido en la ventana de cuentas de epígrafes (BALEPICU). */
class AccountSelectionTab extends Browser {
	private final TextField account = new NumberBase(15);
	private final TextField accountName = new TextField(40);

	AccountSelectionTab(AccountLinkWindow owner) {
		super(owner, "BALEPICU", "Cuentas de epígrafes");
		Record record = getRecord();
		record.addField("BALANCE");
		record.addField("GRUPO");
		record.addField("EPIGRAFE");
		record.bind("CUENTA", account);
		setKeyFields("BALANCE,GRUPO,EPIGRAFE,CUENTA");
		// The owner's account tab is the master of this browser.
		setMaster(owner.accountTab);
		setRequired(account, "Cuenta");
		AccountPicker.attach(this, account, accountName, "Cuenta");
		ColumnSet columns = createColumns(10);
		columns.addTextColumn("CUENTA", "Cuenta", 15, "BALANCE,GRUPO,EPIGRAFE,CUENTA");
		columns.addJoin("CUENTA", "CODIGO", "CUENTAS");
		columns.addColumn("CUENTAS.NOMBRE", "Nombre", 40);
	}

	/**
	 * The list fills the centre of the panel, and the bordered account entry row sits below it.
	 */
	final JComponent buildPanel() {
		FormPanel2 form = new FormPanel2();
		form.setBorder(new SectionBorder());
		form.addRow("Cuenta:", account, accountName);
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(getTable(), BorderLayout.CENTER);
		panel.add(form, BorderLayout.SOUTH);
		return panel;
	}
}
