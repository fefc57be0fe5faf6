package accounting;

import java.awt.BorderLayout;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lombok.SneakyThrows;

/** Para editar los autorizados a usar una determinada empresa.
 *
 */
class UserAccessPanel extends Browser {

    /** El cuadro de diálogo al que pertenece el panel. */
    final DatabaseFrame parent;

    /** La clave usuario del autorizado a usar la empresa durante ese año. */
    private TextField userField = new TextField(15);

    /** El código de grupo en el que se incluye al usuario. */
    private lib.util.ObjectHolder groupField = new lib.util.ObjectHolder();

    /** El nombre de quién tiene esa autorización. */
    private lib.util.ObjectHolder nameField = new lib.util.ObjectHolder();

    /** Constructor.
     * @param owner El cuadro al que está asociada la presentación del presente panel.
     */
    UserAccessPanel (DatabaseFrame owner) {
        super(owner, "ACCESOS", "Accesos");
        this.parent = owner;
        final Record rec0 = getRecord();
        rec0.addColumn("EMPRESA");
        rec0.addColumn("ANYO");
        rec0.bindColumn("USUARIO", userField);
        setKeyColumns("EMPRESA,ANYO,USUARIO");

        linkTo(owner.tablePanel);

        final Record rec1 = new Record();
        rec1.bindColumn("LOGIN", this.userField);
        rec1.bindColumn("USERGROUP", this.groupField);
        rec1.bindColumn("NAME", this.nameField);
        addJoin("LOGIN", rec1, "SYS.USERS");
        addLookupTable("LOGIN", rec1, "SYS.USERS");

        ColumnSet cols = createTable(7);
        cols.addSortColumn("USUARIO", "Usuario", 15, "EMPRESA,ANYO,USUARIO");
        cols.addColumn(columnOf(this.groupField), "Grupo", 10);
        cols.addFillColumn(columnOf(this.nameField), "Nombre", 25);
    }


    /** Construye la presentación gráfica.
     */
    final JComponent buildPanel () {
        final FormPanel2 fieldsPanel = new FormPanel2();
        fieldsPanel.setBorder(new SectionBorder());
        fieldsPanel.addIconField("Usuario:", this.userField, Icons.USER);
        parent.registerComponents(new JComponent[]{this.userField});

        final JPanel panel = new JPanel(new BorderLayout());
        panel.add(getTable(), BorderLayout.CENTER);
        panel.add(fieldsPanel, BorderLayout.SOUTH);
        return panel;
    }

    /** Da de alta la autorización. */
    @Override
    public void onInsert () {
        callUserAdmin("CREATE");
    }

    /** Comprueba que el registro no ha cambiado.
     * @throws SQLException Si el registro ha cambiado. */
    @Override
    @SneakyThrows
    public void checkConsistency () {
        if (!this.getRecord().equals(getSavedRecord()))
            throw new SQLException();
    }

    /** Da de baja la autorización. */
    @Override
    public void onDelete () {
        callUserAdmin("DROP");
    }

    /** Da de alta o baja a un usuario.
     * @param command La instrucción a ejecutar.
     */
    @SneakyThrows
    private void callUserAdmin (String command) {
        try (PreparedStatement st = getConnection().prepareStatement("CALL USER_ADMIN (?,?,?,?)")) {
            int i = 1;
            st.setObject(i++, command);
            st.setObject(i++, this.userField.getObject());
            st.setObject(i++, this.parent.tablePanel.companyField.getObject());
            st.setObject(i++, this.parent.tablePanel.yearField.getObject());
            ResultSet rs = st.executeQuery();
            while (rs.next())
                System.out.println(rs.getString("MESSAGE"));
        }
    }
}
