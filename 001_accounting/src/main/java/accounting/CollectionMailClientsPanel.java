/*
 * Edits the clients of one collection e-mail mailing, stored in COBROSMAILSUJ and keyed by mailing
 * code and client. Each row's e-mail, sent flag and read-only error text are bound to form fields.
 * The list adds the contact name, the summed collection amount and the currency symbol. The layout
 * splits the list from tabs that show the fields and the parent's detail table.
 */
package accounting;

import javax.swing.JComponent;
import javax.swing.JLabel;

/** Editor de los clientes de un envío de e-mail para cobros.
 */
class CollectionMailClientsPanel extends Browser {

    /** El correo-e. del cliente. */
    private TextField emailField = new TextField(40, 120);

    /** Si se envió ya al cliente. */
    private CheckBox sentField = new CheckBox("Enviado");

    /** Los errores producidos en el envío. */
    private TextArea errorArea = new TextArea(2, 2);

    /** El cuadro principal. */
    final CollectionMailDialog parent;

    /** Constructor.
     * @param owner El cuadro principal.
     */
    CollectionMailClientsPanel (CollectionMailDialog owner) {
        super(owner, "COBROSMAILSUJ", "Clientes");
        this.parent = owner;
        // Clients cannot be added here; only existing rows are edited.
        setInsertable(false);

        defineColumns();
        defineQueries();
    }


    /** Define las columnas a editar. */
    private void defineColumns () {
        final Record rec0 = getRecord();
        rec0.addColumn("CODIGO");
        rec0.addColumn("CLIENTE");
        rec0.bindColumn("EMAIL", this.emailField);
        rec0.bindColumn("ENVIADO", this.sentField);
        rec0.bindColumn("ERROR", this.errorArea);

        // The composite key allows one row per client in each mailing.
        setKeyColumns("CODIGO,CLIENTE");

        linkTo(this.parent.pendingList);
        // Errors are only shown here, never typed in.
        setFieldEnabled(errorArea, false);
    }

    /** Define las consultas para presentar una línea. */
    private void defineQueries () {
        final ColumnSet cols = getTable();
        cols.addChoiceColumn("CLIENTE", "", this.parent.source.getEditor(), "CODIGO,CLIENTE");

        // Joins contacts using the fixed type 'C' plus the client code.
        cols.addJoin("'C',CLIENTE", "TIPO,CODIGO", "CONTACTOS");
        cols.addFillColumn("CONTACTOS.NOMBREF", "Cliente", 30);
        cols.addFrom("QUERY('IMPORTE DECIMAL','SELECT SUM(C.IMPORTE) FROM COBROSMAILVTO,COBROS C WHERE CODIGO=? AND CLIENTE=? AND COBRO=C.CODIGO',CODIGO,CLIENTE) Q");
        cols.addJoin("CLIENTE", "CODIGO", "CLIENTES");
        cols.addJoin("CLIENTES.MONEDA", "CODIGO", "MONEDAS");
        cols.addNumberColumn("Q.IMPORTE", "Importe", 10, 2);
        cols.addColumn("MONEDAS.SIMBOLO", "", 3);
        cols.addCheckColumn("ENVIADO", " Enviado ", "CODIGO,ENVIADO,CLIENTE");
    }

    /** Construye la presentación gráfica.
     */
    final JComponent buildPanel () {
        final FormPanel2 panel2 = new FormPanel2();
        panel2.setBorder(new SectionBorder());
        panel2.addRow("e-mail:", emailField);
        panel2.addField("  ", sentField);

        final BoxPanel panel3 = new BoxPanel(true);
        panel3.add(panel2);
        panel3.add(new JLabel(" Errores:"));
        panel3.add(this.errorArea, 1);

        final TabbedPane tabbedPane = new TabbedPane();
        tabbedPane.addTab(" Datos ", panel3);
        tabbedPane.addTab(" Cobros ", this.parent.detailPanel.getTable());

        final SplitPane splitPane = new SplitPane(true, getTable(), tabbedPane);
        // A weight of 1.0 gives all extra space on resize to the client list.
        splitPane.setResizeWeight(1.0);
        return splitPane;
    }

}
