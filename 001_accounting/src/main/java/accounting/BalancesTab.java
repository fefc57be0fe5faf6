/*
 * Master panel for the BALANCES table. It binds code, name and both group labels to the record,
 * with CODIGO as the key and CODIGO and NOMBRE required. It also creates the group selector whose
 * choice narrows the epigraph list. The code field and combo live on the window, so EpigrafeEditor
 * reads the same values as this tab. buildForm must run only after the window's epigrafeTab
 * exists, because it places that panel below the form.
 */
package accounting;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

class BalancesTab extends PanelBaseAlt {

    private TextField nameField = new TextField(40);
    private TextField group1Field = new TextField(40);
    private TextField group2Field = new TextField(40);
    final BalancesWindow owner;

    BalancesTab(BalancesWindow owner) {
        super(owner, "BALANCES", "Balances");
        this.owner = owner;

        Record record = getRecord();
        record.bind("CODIGO", owner.codeField);
        record.bind("NOMBRE", nameField);
        record.bind("GRUPO1", group1Field);
        record.bind("GRUPO2", group2Field);

        setKey("CODIGO");
        setRequired("CODIGO");
        setRequired("NOMBRE");

        addSearchField(nameField, "Nombre");
        // The combo is created here and stored on the owner because EpigrafeEditor is constructed
        // right after this tab. It dereferences owner.groupCombo in its constructor, so a combo
        // created later would cause a NullPointerException there.
        owner.groupCombo = new ComboField(false);
        ComboField groupCombo = owner.groupCombo;
        groupCombo.addItem("G1", "1");
        groupCombo.addItem("G2", "2");
        groupCombo.selectFirst();
        groupCombo.onSelect((ActionEvent e) -> {
            Record record2 = getRecord();
            // Refiltering happens only while a balance is loaded. With CODIGO empty, there is no
            // balance to restrict the epigraphs to.
            if (!record2.isEmpty("CODIGO")) {
                Record filter = new Record();
                filter.bind("BALANCE", owner.codeField);
                filter.bind("GRUPO", owner.groupCombo);
                owner.epigrafeTab.getTable().applyFilter(filter, false);
            }
        });
        addFilterComponent(owner.groupCombo, true);
    }

    /**
     * Called from the window constructor once both tabs exist, since it reads owner.epigrafeTab.
     */
    final void buildForm() {
        FormPanel2 formPanel = new FormPanel2();
        formPanel.setBorder(new SectionBorder());

        formPanel.addRow("Balance:", owner.codeField, nameField);
        formPanel.addField("Grupo 1:", group1Field);
        formPanel.addLabel("  ");
        formPanel.addLabel("Epígrafes:");
        formPanel.addField("2:", group2Field);
        formPanel.addLabel("  ");
        formPanel.addComponent(owner.groupCombo);

        getContentPanel().add(formPanel, BorderLayout.NORTH);
        getContentPanel().add(owner.epigrafeTab.buildPanel(), BorderLayout.CENTER);
    }
}
