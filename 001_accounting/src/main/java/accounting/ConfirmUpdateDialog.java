package accounting;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JToolBar;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

/**
 * Modal confirmation dialog shown before an IVA record is updated. It lets
 * the user choose whether to update the journal entry (when accounting is
 * enabled) and the associated records.
 */
class ConfirmUpdateDialog extends BaseDialog {

    /** Confirmation flag set when the dialog is accepted. */
    private boolean confirmed;
    /** Toggle enabling the journal-entry update. */
    CheckBox journalUpdateCheck;
    /** Toggle enabling the update of the associated records. */
    CheckBox recordUpdateCheck;
    /** Owning window. */
    final VatForm owner;

    /**
     * Builds and wires the dialog's UI and acceptance logic.
     *
     * @param owner parent window
     * @param entityName name of the associated records used in messages
     */
    ConfirmUpdateDialog(VatForm owner, String entityName) {
        // Modal, so the caller blocks here until the dialog closes and can then read
        // isConfirmed().
        super(owner.getFrame(), "Atención", true);
        this.owner = owner;
        setResizable(false);
        journalUpdateCheck = new CheckBox("Actualizar asiento");
        recordUpdateCheck = new CheckBox("Actualizar " + entityName);
        var acceptBtn = new ToolButton(Icons.accept);
        // The flag is set before accept() so anything that accept() triggers already sees the
        // confirmed state.
        PreferencesDialog.bindButton(acceptBtn, "Aceptar", e -> {
            confirmed = true;
            accept();
        });
        var bar = new JToolBar();
        bar.setBorder(new EmptyBorder(8, 7, 4, 7));
        bar.setFloatable(false);
        bar.setBorderPainted(true);
        bar.add(acceptBtn);
        bar.add(new JLabel("  Aceptar"));
        setToolBar(bar);
        var panel = new FormPanel2();
        panel.setBorder(new CompoundBorder(new EmptyBorder(0, 5, 5, 5), new SectionBorder()));
        // The journal-entry toggle is only added when the accounting module is present. Without
        // it, only the records toggle is shown, and journalUpdateCheck stays off-screen.
        if (AccountingParams.hasAccountingModule()) {
            var message = new MessageText("La actualización de un registro de IVA\n"
                    + "implica la modificación del asiento y\n"
                    + "de los " + entityName + " asociados.");
            message.setFont(UiUtil.labelFont);
            panel.addComponent(message);
            panel.addSpacing(6);
            panel.addComponent(journalUpdateCheck);
            panel.addComponent(recordUpdateCheck);
        } else {
            var message = new MessageText("La actualización de un registro de IVA implica\n"
                    + "la modificación de los " + entityName + " asociados.");
            message.setFont(UiUtil.labelFont);
            panel.addComponent(message);
            panel.addSpacing(6);
            panel.addComponent(recordUpdateCheck);
        }
        getContentPane().add(bar, BorderLayout.NORTH);
        getContentPane().add(panel, BorderLayout.CENTER);
        pack();
    }

    /** Selects the first option and clears the confirmation flag. */
    @Override
    public void resetChoice() {
        // Keep this condition in step with the layout in the constructor, so that focus lands on
        // the first toggle actually shown.
        UiUtil.selectField((AccountingParams.hasAccountingModule() ? journalUpdateCheck : recordUpdateCheck));
        // Cleared on every reset, so a reused dialog never reports an earlier acceptance.
        confirmed = false;
        super.resetChoice();
    }

    /** @return whether the user confirmed the update */
    final boolean isConfirmed() {
        return confirmed;
    }
}
