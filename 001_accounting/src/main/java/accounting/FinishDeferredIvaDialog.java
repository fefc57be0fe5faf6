package accounting;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;

import javax.swing.border.EmptyBorder;

import lib.util.XDate;

/**
 * Dialog that finalizes a deferred IVA entry through the stored procedure
 * IVA_DIFERIDO.
 */
class FinishDeferredIvaDialog extends DialogBase {

    /** Year of the resulting record. */
    private NumberField yearField = new NumberField(4);
    /** Series of the resulting record. */
    private TextField seriesField = new TextField(2);
    /** Series description paired with {@link #seriesField}. */
    private TextField seriesNameField = new TextField(30);
    /** Number of the resulting record. */
    private NumberField numberField = new NumberField(6);
    /** Registration date. */
    private DateField dateField = new DateField();
    /** When accounting is enabled, whether to register the journal entry. */
    private CheckBox registerCheck = new CheckBox("Registrar asiento");
    /** Owning form. */
    final VatForm owner;

    /**
     * Builds and lays out the dialog.
     *
     * @param owner parent form
     */
    FinishDeferredIvaDialog(VatForm owner) {
        super(owner.getFrame(), owner.getFormName() + " - Finalizar IVA diferido");
        this.owner = owner;
        var record = getRecord();
        record.bind("ANYO", yearField);
        record.bind("SERIE", seriesField);
        record.bind("NUMERO", numberField);
        record.bind("FECHAREG", dateField);
        var topPanel = new GridPanel();
        topPanel.addRow("Año:", yearField);
        topPanel.endRow();
        topPanel.addRow("Serie:", seriesField, seriesNameField);
        topPanel.endRow();
        topPanel.addRow("Número:", numberField);
        topPanel.endRow();
        topPanel.addRow("Fecha:", dateField);
        var mainPanel = new BoxPanel(true);
        mainPanel.setBorder(new SectionBorder());
        mainPanel.add(topPanel);
        // The register toggle is only shown with the accounting module. Its default, set at the
        // end of the constructor, follows the same condition, so without the module it defaults to
        // off.
        if (AccountingParams.hasAccountingModule()) {
            topPanel.setBorder(new EmptyBorder(0, 0, 4, 0));
            mainPanel.add(registerCheck);
        }
        getContentPane().add(mainPanel);
        // Year and number are checked through the record binding. Series and date are required
        // separately below.
        requireFields("ANYO,NUMERO", record, owner.recordName(), true);
        linkSeries(seriesField, seriesNameField, owner.ivaTypeCode, "Serie");
        // The default year is the configured year index for today's date.
        setDefault(yearField, owner.context.config.getYearIndex(new XDate()));
        requireField(seriesField, "Serie");
        requireField(dateField, "Fecha");
        setFlag(registerCheck, AccountingParams.hasAccountingModule());
    }

    /** Refreshes the parent form after saving. */
    @Override
    public void afterSave() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
        super.afterSave();
        owner.refreshForm();
    }

    /** Invokes the stored procedure IVA_DIFERIDO and refreshes the parent record fields. */
    @Override
    public void execute() {
        // There are nine parameters, and their order must match the procedure: operation code,
        // register flag, the parent's current year/series/number, then the target
        // year/series/number/date.
        try (var statement = getConnection().prepareStatement("CALL IVA_DIFERIDO (?,?,?,?,?,?,?,?,?)")) {
            var i = 1;
            statement.setObject(i++, owner.opCode);
            statement.setObject(i++, registerCheck.getObject());
            statement.setObject(i++, owner.context.yearField.getObject());
            statement.setObject(i++, owner.context.seriesField.getObject());
            statement.setObject(i++, owner.context.numberField.getObject());
            statement.setObject(i++, yearField.getObject());
            statement.setObject(i++, seriesField.getObject());
            statement.setObject(i++, numberField.getObject());
            statement.setObject(i++, dateField.getObject());
            var result = statement.executeQuery();
            // A result row is expected. The final number is read from its NUMERO column, not from
            // numberField.
            result.next();
            // The parent's key fields are moved to the resulting record, so refreshForm() in
            // afterSave() loads that record.
            owner.context.yearField.setValue(yearField.getObject());
            owner.context.seriesField.setValue(seriesField.getObject());
            owner.context.numberField.setValue(result.getObject("NUMERO"));
        } catch (Throwable e) {
            // Checked exceptions such as SQLException reach the caller unchanged, even though
            // execute() declares none.
            throw sneakyThrow(e);
        }
    }

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so nothing is checked at runtime. The RuntimeException return
        // type lets callers write "throw sneakyThrow(e)" as a terminating statement.
        throw (T) thrown;
    }

}
