package accounting;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JPanel;

/** Panel de envíos de e-mail para cobros.
 */
class CollectionMailPanel extends PanelBaseAlt {

    /** El código del envío. */
    NumberField codeField = new NumberField(6);

    /** La fecha del envío. */
    private TextField dateField = new DateField();

    /** El código del formato. */
    private TextField formatField = new NumberField(2);

    /** La descripción del formato. */
    private TextField formatNameField = new TextField(40);

    /** El cuadro de diálogo al que pertenece el panel. */
    final CollectionMailDialog parent;

    /** Constructor.
     * @param owner El cuadro al que está asociada la presentación del presente panel.
     */
    CollectionMailPanel (CollectionMailDialog owner) {
        super(owner, "COBROSMAIL", "Envíos de e-mail para cobros");
        this.parent = owner;

        setInsertable(false);

        final Record rec0 = getRecord();
        rec0.bindColumn("CODIGO", this.codeField);
        rec0.bindColumn("FECHA", this.dateField);
        rec0.bindColumn("FORMATO", this.formatField);

        setKeyColumns("CODIGO");
        setOrder("CODIGO");

        setFieldEnabled(this.dateField, false);

        addCodeLookup(this.formatField, this.formatNameField, "FORCOBROSCARTA", "Formato");
    }

    /** Construye la presentación gráfica.
     */
    final void buildPanel () {
        final FormPanel2 panel2 = new FormPanel2();
        panel2.addRow("Código:", this.codeField);
        panel2.addField("  Fecha:", this.dateField);
        panel2.addFieldPair("Formato:", this.formatField, this.formatNameField);

        final JPanel buttonsPanel = new JPanel(new GridLayout(1, 2));
        buttonsPanel.add(parent.newMailButton);
        buttonsPanel.add(parent.sendPendingButton);

        final JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(new SectionBorder());
        panel.add(panel2, BorderLayout.CENTER);
        panel.add(buttonsPanel, BorderLayout.EAST);

        getContentPanel().add(panel, BorderLayout.NORTH);
        getContentPanel().add(parent.historyList.buildPanel(), BorderLayout.CENTER);
    }
}
