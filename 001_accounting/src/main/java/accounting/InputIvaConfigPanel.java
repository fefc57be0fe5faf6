/*
 * Edits the input-IVA settings kept in the PARIVA row. The constructor creates every widget, then
 * addFields binds each one to its column and attaches a validator, lookups and account pickers,
 * and layoutPanel places the widgets on a single page. AccountingParams.hasAccountingModule() is
 * checked in both methods, so the journal, account, concept and entry-registration widgets are
 * bound and shown only when the module is present. load counts the rows of IVASOP and enables the
 * surcharge check only when there are none. Checked exceptions thrown inside lambdas are rethrown
 * unchanged through sneakyThrow.
 */
package accounting;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;

/**
 * Configuration panel for input IVA; edits the <code>PARIVA</code> row.
 */
class InputIvaConfigPanel extends ConfigPanelBase {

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
    /** IVA account under the cash-basis regime (RECC). */
    private TextField reccAccountField;
    /** Description of the RECC IVA account. */
    private TextField reccAccountName;
    /** Import IVA account. */
    private TextField importVatAccountField;
    /** Description of the import IVA account. */
    private TextField importVatAccountName;
    /** Account for DUA paid directly to the tax office. */
    private TextField duaPaymentAccountField;
    /** Description of the DUA payment account. */
    private TextField duaPaymentAccountName;
    /** Intra-community IVA account. */
    private TextField intraCommunityAccountField;
    /** Description of the intra-community IVA account. */
    private TextField intraCommunityAccountName;
    /** National reverse-charge account. */
    private TextField nationalReverseChargeField;
    /** Description of the national reverse-charge account. */
    private TextField nationalReverseChargeName;
    /** Intra-community reverse-charge account. */
    private TextField intraReverseChargeField;
    /** Description of the intra-community reverse-charge account. */
    private TextField intraReverseChargeName;
    /** Import reverse-charge account. */
    private TextField importReverseChargeField;
    /** Description of the import reverse-charge account. */
    private TextField importReverseChargeName;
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
    /** Percentage of deductible IVA (prorrata). */
    private AmountField deductiblePercentField;
    /** Whether journal entries are registered. */
    private CheckBox registerEntriesCheck;
    /** Whether payments are registered. */
    private CheckBox registerPaymentsCheck;
    /** Whether to warn about incorrect numbering. */
    private CheckBox numberingWarningCheck;
    /** Whether the company is subject to recargo de equivalencia. */
    private CheckBox surchargeCheck;
    /** Fields used to detect duplicates. */
    private ComboField duplicateCheckCombo;
    /** Owning window. */
    final InputIvaWindow owner;

    /**
     * Creates and lays out the panel.
     *
     * @param owner parent window
     */
    InputIvaConfigPanel(InputIvaWindow owner) {
        // The base class gets the PARIVA table name and the window title. This panel only adds the
        // widgets and bindings for the input-side columns.
        super(owner, "PARIVA", "Configuración de IVA soportado");
        this.owner = owner;
        // Each account code uses a ValidatedTextField built from the owner's accounting settings.
        // Its paired 40-column name field is filled by the picker that AccountPicker.bindAccount
        // attaches in addFields.
        this.discountAccountField = new ValidatedTextField(owner.settings);
        this.discountAccountName = new TextField(40);
        this.financialExpensesAccountField = new ValidatedTextField(owner.settings);
        this.financialExpensesAccountName = new TextField(40);
        this.withholdingAccountField = new ValidatedTextField(owner.settings);
        this.withholdingAccountName = new TextField(40);
        this.reccAccountField = new ValidatedTextField(owner.settings);
        this.reccAccountName = new TextField(40);
        this.importVatAccountField = new ValidatedTextField(owner.settings);
        this.importVatAccountName = new TextField(40);
        this.duaPaymentAccountField = new ValidatedTextField(owner.settings);
        this.duaPaymentAccountName = new TextField(40);
        this.intraCommunityAccountField = new ValidatedTextField(owner.settings);
        this.intraCommunityAccountName = new TextField(40);
        this.nationalReverseChargeField = new ValidatedTextField(owner.settings);
        this.nationalReverseChargeName = new TextField(40);
        this.intraReverseChargeField = new ValidatedTextField(owner.settings);
        this.intraReverseChargeName = new TextField(40);
        this.importReverseChargeField = new ValidatedTextField(owner.settings);
        this.importReverseChargeName = new TextField(40);
        this.disbursementAccountField = new ValidatedTextField(owner.settings);
        this.disbursementAccountName = new TextField(40);
        // Journal and concept codes are numeric fields of widths 2 and 3. Their name fields are
        // filled by addLookup from TDIARIOS and CONCONT.
        this.journalField = new NumberField(2);
        this.journalName = new TextField(30);
        this.invoiceConceptField = new NumberField(3);
        this.invoiceConceptName = new TextField(15);
        this.creditNoteConceptField = new NumberField(3);
        this.creditNoteConceptName = new TextField(15);
        // This field has no limits of its own. Its allowed range is checked by the validator added
        // in addFields.
        this.deductiblePercentField = new AmountField(4, 2, false);
        this.registerEntriesCheck = new CheckBox("Registrar asientos");
        this.registerPaymentsCheck = new CheckBox("Registrar pagos");
        this.numberingWarningCheck = new CheckBox("Avisar si la numeración es incorrecta");
        this.surchargeCheck = new CheckBox("Empresa sujeta a recargo de equivalencia");
        this.duplicateCheckCombo = new ComboField(false);
        // Editing is switched on before any column is bound, so the bindings made in addFields
        // apply to an editable panel.
        setEditable(true);
        // The stored AVIDUPS value is the option's flag. true compares subject, document, date and
        // invoice total. false compares only subject and invoice total.
        duplicateCheckCombo.addOption("Sujeto, documento, fecha y total factura", true);
        duplicateCheckCombo.addOption("Sujeto y total factura", false);
        // Every widget already exists at this point. Binding runs next and layout last, because
        // layoutPanel reads the same fields that addFields has bound.
        addFields();
        layoutPanel();
    }

    /**
     * Binds the panel's fields to the underlying <code>PARIVA</code> row,
     * including the prorrata validator and lookup wiring.
     */
    private void addFields() {
        // Passing only a column name registers CODIGO without a widget. addCodeField later marks
        // it as the panel's code column.
        var record = getFieldMap();
        record.bind("CODIGO");
        // Accounting columns are bound only when the module is present. Without the module, the
        // journal, accounts, concepts and REGASIS are not part of this panel's field map at all.
        if (AccountingParams.hasAccountingModule()) {
            record.bind("DIARIOS", journalField);
            record.bind("RETFISS", withholdingAccountField);
            record.bind("DPPAGOS", discountAccountField);
            record.bind("GASFINS", financialExpensesAccountField);
            record.bind("IVARECC", reccAccountField);
            record.bind("IVAIMPORT", importVatAccountField);
            record.bind("TRDUDAT", duaPaymentAccountField);
            record.bind("INTRASOP", intraCommunityAccountField);
            record.bind("ISPSNACION", nationalReverseChargeField);
            record.bind("ISPSIMPORT", importReverseChargeField);
            record.bind("ISPSINTRA", intraReverseChargeField);
            record.bind("IVASOPSPL", disbursementAccountField);
            record.bind("CONPOSS", invoiceConceptField);
            record.bind("CONNEGS", creditNoteConceptField);
            record.bind("REGASIS", registerEntriesCheck);
        }
        // These five columns are bound whatever the module flag: payments, recargo de
        // equivalencia, prorrata percentage, numbering warning and the duplicate criterion.
        record.bind("REGPAG", registerPaymentsCheck);
        record.bind("REQUIV", surchargeCheck);
        record.bind("DEDUCIBLE", deductiblePercentField);
        record.bind("AVINUMS", numberingWarningCheck);
        record.bind("AVIDUPS", duplicateCheckCombo);
        addCodeField("CODIGO");
        addDescription(deductiblePercentField, "% de prorrata de IVA deducible");
        // Rejects a prorrata below zero or above Numbers.maxPercent. Both comparisons are strict,
        // so zero and the maximum itself pass. For example, -1 gives signum -1 and raises the
        // SQLException with the message shown.
        addValidator(deductiblePercentField, () -> {
            try {
                var percent = deductiblePercentField.getValue();
                if (percent.signum() < 0 || percent.compareTo(Numbers.maxPercent) > 0) {
                    throw new SQLException("El % de prorrata de IVA deducible debe estar entar entre 0 y 100.");
                }
            } catch (Throwable e) {
                throw sneakyThrow(e);
            }
        });
        // For each account, the same description string is given both to the picker and to
        // addDescription, so the picker title and the field description always match. The variable
        // is reassigned before each pair of calls.
        if (AccountingParams.hasAccountingModule()) {
            var description = "Cuenta de descuento pronto pago";
            AccountPicker.bindAccount(this, discountAccountField, discountAccountName, description);
            addDescription(discountAccountField, description);
            description = "Cuenta de gastos financieros";
            AccountPicker.bindAccount(this, financialExpensesAccountField, financialExpensesAccountName, description);
            addDescription(financialExpensesAccountField, description);
            description = "Cuenta de retención fiscal";
            AccountPicker.bindAccount(this, withholdingAccountField, withholdingAccountName, description);
            addDescription(withholdingAccountField, description);
            description = "Cuenta de IVA con RECC";
            AccountPicker.bindAccount(this, reccAccountField, reccAccountName, description);
            addDescription(reccAccountField, description);
            description = "Cuenta de IVA de importación";
            AccountPicker.bindAccount(this, importVatAccountField, importVatAccountName, description);
            addDescription(importVatAccountField, description);
            description = "Pago DUA directo a Hacienda";
            AccountPicker.bindAccount(this, duaPaymentAccountField, duaPaymentAccountName, description);
            addDescription(duaPaymentAccountField, description);
            description = "Cuenta de IVA intracomunitario";
            AccountPicker.bindAccount(this, intraCommunityAccountField, intraCommunityAccountName, description);
            addDescription(intraCommunityAccountField, description);
            description = "Inversión de sujeto pasivo nacional";
            AccountPicker.bindAccount(this, nationalReverseChargeField, nationalReverseChargeName, description);
            addDescription(nationalReverseChargeField, description);
            description = "Inversión de sujeto pasivo importación";
            AccountPicker.bindAccount(this, importReverseChargeField, importReverseChargeName, description);
            addDescription(importReverseChargeField, description);
            description = "Inversión de sujeto pasivo intracomunitario";
            AccountPicker.bindAccount(this, intraReverseChargeField, intraReverseChargeName, description);
            addDescription(intraReverseChargeField, description);
            description = "Cuenta de suplidos";
            AccountPicker.bindAccount(this, disbursementAccountField, disbursementAccountName, description);
            addDescription(disbursementAccountField, description);
            // The journal and the two concepts use table lookups instead of account pickers.
            // Invoices and credit notes both look up CONCONT but are bound to separate columns,
            // CONPOSS and CONNEGS.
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

    /** Lays out the panel's visible fields (accounting fields hidden when flag is off). */
    private void layoutPanel() {
        // Everything goes on one FormPanel2, and that panel becomes the panel's only page.
        var mainPanel = new FormPanel2();
        // This block is guarded by the same module check as the bindings, so only rows whose
        // fields were bound are shown. Blank spacing of 8 separates the account groups.
        if (AccountingParams.hasAccountingModule()) {
            mainPanel.addRow("Diario:", journalField, journalName);
            mainPanel.addRow("Cuenta de retención fiscal:", withholdingAccountField, withholdingAccountName);
            mainPanel.addRow("Cuenta de descuento pronto pago:", discountAccountField, discountAccountName);
            mainPanel.addRow("Cuenta de gastos financieros:", financialExpensesAccountField, financialExpensesAccountName);
            mainPanel.addRow("Cuenta de IVA con r.e. criterio caja:", reccAccountField, reccAccountName);
            mainPanel.addRow("Cuenta de IVA de importación:", importVatAccountField, importVatAccountName);
            mainPanel.addRow("Pago DUA directo a Hacienda:", duaPaymentAccountField, duaPaymentAccountName);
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
        }
        // The prorrata row is always shown. Its trailing "%" label marks the unit the validator
        // checks against.
        mainPanel.addRow("Prorrata de IVA deducible:", deductiblePercentField, "%");
        // With the module, the entries check is placed with addComponent and the payments check
        // with addRow. Without it, only the payments check appears, placed with addComponent.
        if (AccountingParams.hasAccountingModule()) {
            mainPanel.addComponent("", registerEntriesCheck);
            mainPanel.addRow("", registerPaymentsCheck);
        } else {
            mainPanel.addComponent("", registerPaymentsCheck);
        }
        mainPanel.addComponent("", surchargeCheck);
        mainPanel.addComponent("", numberingWarningCheck);
        // The duplicate-check combo comes last. It offers the two options added in the
        // constructor.
        mainPanel.addComponent("Comprobar duplicados mediante:", duplicateCheckCombo);
        getPages().add(mainPanel);
    }

    /**
     * Enables the recargo de equivalencia option only while the
     * {@code IVASOP} table has no rows.
     */
    @Override
    public void load() throws DbException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
        // The query runs through runQuery. Try-with-resources closes the statement, and under JDBC
        // that also closes its result set.
        runQuery(() -> {
            try (var stmt = getConnection().prepareStatement("SELECT COUNT FROM IVASOP")) {
                var rset = stmt.executeQuery();
                // An aggregate count returns exactly one row, so a single next() positions the
                // cursor on it.
                rset.next();
                // The surcharge setting can be changed only while IVASOP is empty. For example, a
                // count of 3 disables the check, and 0 enables it.
                surchargeCheck.setEnabled((0 == rset.getInt("COUNT")));
            } catch (Throwable e) {
                throw sneakyThrow(e);
            }
        });
    }

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable propagates unchanged
        // without a wrapper. The RuntimeException return type only lets callers write throw
        // sneakyThrow(e).
        throw (T) thrown;
    }

}
