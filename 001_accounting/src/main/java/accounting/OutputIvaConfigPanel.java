/*
 * Edits the output-IVA settings in the PARIVA row. The constructor creates the widgets and makes
 * the owner frame resizable. addFields then binds each widget to its column and wires
 * descriptions, lookups and account pickers, and layoutPanel arranges them in two tabs. The
 * journal, accounts, concepts and entry registration are bound and shown only when
 * AccountingParams.hasAccountingModule() is true. The withholding percentage, collections check,
 * strict-numbering check, Facturae tax type and default rectification reason are always present.
 * Unlike the input-side panel, this one adds no validator and does not override load.
 */
package accounting;

/**
 * Configuration panel for output IVA; edits the <code>PARIVA</code> row.
 */
class OutputIvaConfigPanel extends ConfigPanelBase {

    /** Cash discount account. */
    private TextField discountAccountField;
    /** Description of the cash discount account. */
    private TextField discountAccountName;
    /** Financial expenses account. */
    private TextField financialExpensesAccountField;
    /** Description of the financial expenses account. */
    private TextField financialExpensesAccountName;
    /** Tax withholding account. */
    private TextField withholdingAccountField;
    /** Description of the tax withholding account. */
    private TextField withholdingAccountName;
    /** Intra-community IVA account. */
    private TextField intraCommunityAccountField;
    /** Description of the intra-community IVA account. */
    private TextField intraCommunityAccountName;
    /** National reverse-charge account. */
    private TextField nationalReverseChargeField;
    /** Description of the national reverse-charge account. */
    private TextField nationalReverseChargeName;
    /** Import reverse-charge account. */
    private TextField importReverseChargeField;
    /** Description of the import reverse-charge account. */
    private TextField importReverseChargeName;
    /** Intra-community reverse-charge account. */
    private TextField intraReverseChargeField;
    /** Description of the intra-community reverse-charge account. */
    private TextField intraReverseChargeName;
    /** Disbursements (suplidos) account. */
    private TextField disbursementAccountField;
    /** Description of the disbursements account. */
    private TextField disbursementAccountName;
    /** Journal code. */
    private TextField journalField;
    /** Journal name paired with {@link #journalField}. */
    private TextField journalName;
    /** Concept code for invoices. */
    private TextField invoiceConceptField;
    /** Concept name paired with {@link #invoiceConceptField}. */
    private TextField invoiceConceptName;
    /** Concept code for credit notes. */
    private TextField creditNoteConceptField;
    /** Concept name paired with {@link #creditNoteConceptField}. */
    private TextField creditNoteConceptName;
    /** Facturae tax-type code. */
    private TextField taxTypeField;
    /** Description of the Facturae tax-type code. */
    private TextField taxTypeName;
    /** Tax withholding percentage. */
    private AmountField withholdingPercentField;
    /** Whether journal entries are registered. */
    private CheckBox registerEntriesCheck;
    /** Whether collections are registered. */
    private CheckBox registerCollectionsCheck;
    /** Whether numbering errors are rejected. */
    private CheckBox strictNumberingCheck;
    /** Default reason for rectificative invoices. */
    private TextArea rectificationReasonArea;
    /** Owning window. */
    final OutputIvaWindow owner;

    /**
     * Creates and lays out the panel.
     *
     * @param owner parent window
     */
    OutputIvaConfigPanel(OutputIvaWindow owner) {
        // This panel uses the same PARIVA table as the input panel but binds the output-side
        // columns. For example, it binds DIARIOR and RETFISR, where the input panel binds DIARIOS
        // and RETFISS.
        super(owner, "PARIVA", "Configuración de IVA repercutido");
        this.owner = owner;
        discountAccountField = new ValidatedTextField(owner.settings);
        discountAccountName = new TextField(40);
        financialExpensesAccountField = new ValidatedTextField(owner.settings);
        financialExpensesAccountName = new TextField(40);
        withholdingAccountField = new ValidatedTextField(owner.settings);
        withholdingAccountName = new TextField(40);
        intraCommunityAccountField = new ValidatedTextField(owner.settings);
        intraCommunityAccountName = new TextField(40);
        nationalReverseChargeField = new ValidatedTextField(owner.settings);
        nationalReverseChargeName = new TextField(40);
        importReverseChargeField = new ValidatedTextField(owner.settings);
        importReverseChargeName = new TextField(40);
        intraReverseChargeField = new ValidatedTextField(owner.settings);
        intraReverseChargeName = new TextField(40);
        disbursementAccountField = new ValidatedTextField(owner.settings);
        disbursementAccountName = new TextField(40);
        journalField = new NumberField(2);
        journalName = new TextField(30);
        invoiceConceptField = new NumberField(3);
        invoiceConceptName = new TextField(15);
        creditNoteConceptField = new NumberField(3);
        creditNoteConceptName = new TextField(15);
        taxTypeField = new TextField(2);
        taxTypeName = new TextField(30);
        // This uses the two-argument AmountField constructor, while the prorrata field passes an
        // extra false. No range validator is attached to the withholding percentage.
        withholdingPercentField = new AmountField(4, 2);
        registerEntriesCheck = new CheckBox("Registrar asientos");
        registerCollectionsCheck = new CheckBox("Registrar cobros");
        strictNumberingCheck = new CheckBox("No permitir errores en numeración");
        // This text area holds RECTIFMR and is placed directly as the second tab in layoutPanel.
        rectificationReasonArea = new TextArea();
        // The owner frame is made resizable so the window can be enlarged, since the rectification
        // text area fills a whole tab.
        owner.setResizable(true);
        setEditable(true);
        // Binding runs only after every widget above exists, and layout comes last using the same
        // widgets.
        addFields();
        layoutPanel();
    }

    /**
     * Binds the panel's fields to the underlying <code>PARIVA</code> row and
     * wires up descriptions, lookups and account pickers.
     */
    private void addFields() {
        var record = getFieldMap();
        // CODIGO is registered without a widget. addCodeField later marks it as the code column.
        record.bind("CODIGO");
        // These three columns are bound whatever the module flag, together with RECTIFMR and
        // TAXTYPE further down.
        record.bind("PORRET", withholdingPercentField);
        record.bind("REGCOB", registerCollectionsCheck);
        record.bind("ERRNUMR", strictNumberingCheck);
        // Without the module, the journal, account, concept and REGASIR columns are left out of
        // the field map, so this panel neither shows nor edits them.
        if (AccountingParams.hasAccountingModule()) {
            record.bind("DIARIOR", journalField);
            record.bind("RETFISR", withholdingAccountField);
            record.bind("INTRAREP", intraCommunityAccountField);
            record.bind("ISPRNACION", nationalReverseChargeField);
            record.bind("ISPRIMPORT", importReverseChargeField);
            record.bind("ISPRINTRA", intraReverseChargeField);
            record.bind("IVAREPSPL", disbursementAccountField);
            record.bind("DPPAGOR", discountAccountField);
            record.bind("GASFINR", financialExpensesAccountField);
            record.bind("CONPOSR", invoiceConceptField);
            record.bind("CONNEGR", creditNoteConceptField);
            record.bind("REGASIR", registerEntriesCheck);
        }
        // The default rectification reason and the Facturae tax type are bound outside the module
        // check.
        record.bind("RECTIFMR", rectificationReasonArea);
        record.bind("TAXTYPE", taxTypeField);
        addCodeField("CODIGO");
        addDescription(withholdingPercentField, "Porcentaje de retención fiscal");
        // The tax-type lookup reads TAXTYPES and is always wired, unlike the journal and concept
        // lookups, which need the module.
        var description = "Facturae: tipo de impuesto";
        addLookup(taxTypeField, taxTypeName, "TAXTYPES", description);
        addDescription(taxTypeField, description);
        // Each account field gets a picker and, mostly, a description, built from the same reused
        // description string.
        if (AccountingParams.hasAccountingModule()) {
            description = "Cuenta de descuento pronto pago";
            AccountPicker.bindAccount(this, discountAccountField, discountAccountName, description);
            addDescription(discountAccountField, description);
            description = "Cuenta de gastos financieros";
            AccountPicker.bindAccount(this, financialExpensesAccountField, financialExpensesAccountName, description);
            addDescription(financialExpensesAccountField, description);
            description = "Cuenta de retención fiscal";
            AccountPicker.bindAccount(this, withholdingAccountField, withholdingAccountName, description);
            addDescription(withholdingAccountField, description);
            description = "Cuenta de IVA intracomunitario";
            AccountPicker.bindAccount(this, intraCommunityAccountField, intraCommunityAccountName, description);
            addDescription(intraCommunityAccountField, description);
            description = "Inversión de sujeto pasivo nacional";
            AccountPicker.bindAccount(this, nationalReverseChargeField, nationalReverseChargeName, description);
            addDescription(nationalReverseChargeField, description);
            description = "Inversión de sujeto pasivo de importación";
            AccountPicker.bindAccount(this, importReverseChargeField, importReverseChargeName, description);
            addDescription(importReverseChargeField, description);
            description = "Inversión de sujeto pasivo intracomunitario";
            AccountPicker.bindAccount(this, intraReverseChargeField, intraReverseChargeName, description);
            addDescription(intraReverseChargeField, description);
            description = "Cuenta de suplidos";
            AccountPicker.bindAccount(this, disbursementAccountField, disbursementAccountName, description);
            // The journal name comes from TDIARIOS. Both concept fields below look up CONCONT but
            // are bound to separate columns, CONPOSR and CONNEGR.
            description = "Diario";
            addLookup(journalField, journalName, "TDIARIOS", description);
            addDescription(journalField, description);
            description = "Concepto de facturas";
            addLookup(invoiceConceptField, invoiceConceptName, "CONCONT", description);
            addDescription(invoiceConceptField, description);
            description = "Concepto de abonos";
            addLookup(creditNoteConceptField, creditNoteConceptName, "CONCONT", description);
            addDescription(creditNoteConceptField, description);
        }
    }

    /** Lays out the panel into two tabs (data and default rectification reason). */
    private void layoutPanel() {
        // The journal row leads only when the module is present. The withholding percentage row is
        // shown in every case.
        var mainPanel = new FormPanel2();
        if (AccountingParams.hasAccountingModule()) {
            mainPanel.addRow("Diario:", journalField, journalName);
        }
        mainPanel.addRow("Retención fiscal:", withholdingPercentField, "%");
        // The account rows are grouped with spacing of 8, in the same module-gated pattern used
        // when binding them.
        if (AccountingParams.hasAccountingModule()) {
            mainPanel.addSpacing(8);
            mainPanel.addRow("Cuenta de retención fiscal:", withholdingAccountField, withholdingAccountName);
            mainPanel.addRow("Cuenta de descuento pronto pago:", discountAccountField, discountAccountName);
            mainPanel.addRow("Cuenta de gastos financieros:", financialExpensesAccountField, financialExpensesAccountName);
            mainPanel.addRow("Cuenta de IVA intracomunitario:", intraCommunityAccountField, intraCommunityAccountName);
            mainPanel.addSpacing(8);
            mainPanel.addRow("Inversión de sujeto pasivo nacional:", nationalReverseChargeField, nationalReverseChargeName);
            mainPanel.addRow("''  importación:", importReverseChargeField, importReverseChargeName);
            mainPanel.addRow("''  intracomunitario:", intraReverseChargeField, intraReverseChargeName);
            mainPanel.addSpacing(8);
            mainPanel.addRow("Cuenta de suplidos:", disbursementAccountField, disbursementAccountName);
            mainPanel.addSpacing(8);
            mainPanel.addRow("Concepto de facturas:", invoiceConceptField, invoiceConceptName);
            mainPanel.addRow("Concepto de abonos:", creditNoteConceptField, creditNoteConceptName);
            // The entries check is inside the guarded block because REGASIR is bound only with the
            // module.
            mainPanel.addComponent("", registerEntriesCheck);
        }
        // The collections and strict-numbering checks always appear, followed by the Facturae
        // tax-type row.
        mainPanel.addComponent("", registerCollectionsCheck);
        mainPanel.addComponent("", strictNumberingCheck);
        mainPanel.addSpacing(8);
        mainPanel.addRow("Tipo de impuesto (Facturae):", taxTypeField, taxTypeName);
        // This local TabbedPane holds the form as "Datos" and the bare text area as the
        // rectification-reason tab.
        var tabs = new TabbedPane();
        tabs.addTab("Datos", mainPanel);
        tabs.addTab("Rectificativas - Motivo por defecto", rectificationReasonArea);
        // The tabbed pane is added as the panel's single page.
        getPages().add(tabs);
    }
}
