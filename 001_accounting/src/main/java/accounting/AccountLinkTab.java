/*
 * Edits the account links of one balance, group and epigrafe entry in the table passed to the base
 * class. Its key fields are the owner's shared code fields, and every record also carries the
 * constant type C. A lookup on the balance code fills the balance name and two group names.
 * Whenever the group code changes, the matching group name is copied into a read-only field.
 * buildPanel places these fields above the owner's account selection panel.
 */
package accounting;

import java.awt.BorderLayout;
import java.awt.Container;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;

import lib.util.ConstantValue;
import lib.util.ValueField;

class AccountLinkTab extends PanelBase {

    private TextField nameField = new TextField(40);
    private TextField groupNameField = new TextField(15);
    /**
     * Bound only to the lookup's GRUPO1 and GRUPO2 columns and never placed on the panel; the
     * group-change handler reads them to fill groupNameField.
     */
    private ValueField group1Value = new ValueField();
    private ValueField group2Value = new ValueField();
    final AccountLinkWindow owner;

    AccountLinkTab(AccountLinkWindow owner) {
        super(owner, "BALANEPI", "Balances - Cuentas de epígrafes");
        this.owner = owner;
        defineColumns();
        owner.epigrafeCode.setAutoFormat(false);
    }

    private void defineColumns() {
        Record record = getRecord();
        // TIPO is bound to a fixed value, so every record handled here carries type C whatever the
        // user types.
        record.bind("TIPO", new ConstantValue("C"));
        record.bind("BALANCE", owner.balancesCode);
        record.bind("GRUPO", owner.groupCode);
        record.bind("EPIGRAFE", owner.epigrafeCode);

        setKey("BALANCE,GRUPO,EPIGRAFE");
        useIndex("BALANCE,GRUPO,EPIGRAFE", "BalEpiTipo");
        Record filter = new Record();
        filter.bind("CODIGO", owner.balancesCode);
        filter.bind("NOMBRE", nameField);
        filter.bind("GRUPO1", group1Value);
        filter.bind("GRUPO2", group2Value);
        // The balance code is looked up in BALANCES through the filter record, so choosing a
        // balance can fill nameField and the two group values.
        addLookup("CODIGO", filter, "BALANCES", "Balance");

        // muestra el nombre del grupo seleccionado
        onFieldChange(owner.groupCode, () -> {
            Object code = owner.groupCode.getObject();
            // For example, group code "1" shows the GRUPO1 name and "2" shows GRUPO2; any other
            // code, null included, empties the field.
            if ("1".equals(code)) {
                groupNameField.setValue(group1Value.getObject());
            } else if ("2".equals(code)) {
                groupNameField.setValue(group2Value.getObject());
            } else {
                groupNameField.setValue(null);
            }
        });
    }

    final void buildPanel() {
        // Display only: its value comes from the group-change handler, never from typing.
        groupNameField.setEnabled(false);

        FormPanel2 formPanel1 = new FormPanel2();
        formPanel1.setBorder(new SectionBorder());
        formPanel1.addRow("Balance:", owner.balancesCode, nameField);
        formPanel1.addCompactField("Grupo:", owner.groupCode);
        formPanel1.addComponent(groupNameField);
        formPanel1.addLabel("   Epígrafe:");
        formPanel1.addComponent(owner.epigrafeCode);

        Container container = getContentPanel();
        container.add(formPanel1, BorderLayout.NORTH);
        // The centre area is built by the owner's account selection tab, so that tab's layout is
        // created from here.
        container.add(owner.accountSelectionTab.buildPanel(), BorderLayout.CENTER);
    }

    @Override
    public void clear() throws EOFException, FileNotFoundException,
            InterruptedIOException, UnsupportedEncodingException,
            SocketException, SQLException {
        groupNameField.setValue(null);  // clears the group name
        super.clear();
    }
}
