/*
 * Detail editor for the BALANEPI rows of the balance chosen in the master tab. It binds line,
 * epigraph code, type, name and three flags to the record, and it takes the group from the
 * window's shared combo for both the record and the list filter. Inserts derive the parent
 * epigraph from the dotted code and require that parent to be an accumulator. Updates reject a
 * type that no longer fits the row's children, assigned accounts or summands. deleteDependents
 * clears the account or summand rows that belong to the current type.
 */
package accounting;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import lib.util.CurrentSupplier;
import lombok.SneakyThrows;

class EpigrafeEditor extends Browser {

    private TextField epigrafeField = new TextField(15);
    private NumberField lineField = new NumberField(4);
    private CheckBox soloPositivo = new CheckBox("Sólo positivo");
    private CheckBox soloEjercicio = new CheckBox("Sólo ejercicio actual");
    private CheckBox invisibleCheck = new CheckBox("Invisible");
    /**
     * Its items store the codes A, C and F, which the Tipo column, the update checks and
     * deleteDependents compare against.
     */
    private ComboField typeCombo;
    private TextArea nameArea = new TextArea(2, 30);
    final BalancesWindow owner;

    EpigrafeEditor(BalancesWindow owner) {
        super(owner, "BALANEPI", "Epígrafes");
        this.owner = owner;
        setDetailMode(true);
        typeCombo = new ComboField("Tipo:", true);
        typeCombo.addItem("Acumulador", "A");
        typeCombo.addItem("Cuenta", "C");
        typeCombo.addItem("Fórmula", "F");
        nameArea.enableWrap(true);
        nameArea.enableWordWrap(true);
        nameArea.enableTabInput(false);
        defineColumns();
        epigrafeField.setAutoFormat(false);
    }

    private void defineColumns() {
        // The supplier reads the combo each time it is asked, so record and filter follow the
        // currently selected group. If owner.groupCombo were still null, this method reference
        // would throw at once.
        CurrentSupplier groupSupplier = owner.groupCombo::getObject;

        Record record = getRecord();
        // BALANCE and PADRE get no widget. PADRE is bound only in insertRecord, when the code
        // contains a dot.
        record.addUnboundField("BALANCE");
        record.bind("GRUPO", groupSupplier);
        record.bind("EPIGRAFE", epigrafeField);
        record.addUnboundField("PADRE");
        record.bind("LINEA", lineField);
        record.bind("TIPO", typeCombo);
        record.bind("NOMBRE", nameArea);
        record.bind("SOLOPOS", soloPositivo);
        record.bind("SOLOACT", soloEjercicio);
        record.bind("INVISIBLE", invisibleCheck);

        // Rows are identified by balance, group and code but listed by line number within the
        // balance and group.
        setKey("BALANCE,GRUPO,EPIGRAFE");
        setOrder("BALANCE,GRUPO,LINEA");

        setMaster(owner.balancesTab);

        // The filter shares the record's supplier, so the list shows only the group chosen in the
        // combo.
        getFilter().bind("GRUPO", groupSupplier);

        ListConfig columns = createListConfig(7);
        columns.addNumberColumn("LINEA", "Línea", 5, "BALANCE,GRUPO,LINEA");
        columns.addTextColumn("EPIGRAFE", "Epígrafe", 15, "BALANCE,GRUPO,EPIGRAFE");
        columns.addHiddenField("TIPO");
        // Turns the stored type code into its label. Any other code shows as blank instead of
        // throwing, unlike the group column in BalancesWindow.
        columns.addCalculatedColumn("Tipo", 12, (Function<Record, Object>) row -> {
            char type = row.getChar("TIPO");
            switch (type) {
                case 'A':
                    return "Acumulador";
                case 'C':
                    return "Cuenta";
                case 'F':
                    return "Fórmula";
                default:
                    return "";
            }
        });
        columns.addCheckColumn("SOLOPOS", "  Sólo pos.  ");
        columns.addCheckColumn("SOLOACT", "  Sólo act.  ");
        columns.addCheckColumn("INVISIBLE", "  Invisible  ");
        setFieldLabel("SOLOPOS", "Sólo positivo");
        setFieldLabel("TIPO", "Tipo");
    }

    final JComponent buildPanel() {
        UiUtil.linkFocus(epigrafeField, new JComponent[]{nameArea});
        UiUtil.linkFocus(nameArea, new JComponent[]{typeCombo});
        UiUtil.linkFocus(invisibleCheck, new JComponent[]{epigrafeField});

        FormPanel2 formPanel = new FormPanel2();
        formPanel.setBorder(new SectionBorder());
        formPanel.addField("Línea:", lineField);
        formPanel.addField("Epígrafe:", epigrafeField);

        BoxPanel checkPanel = new BoxPanel(true);
        checkPanel.setBorder(new SectionBorder());
        checkPanel.add(soloPositivo);
        checkPanel.add(soloEjercicio);
        checkPanel.add(invisibleCheck);
        checkPanel.add(new JLabel(), 1);

        BoxPanel panel1 = new BoxPanel(false);
        panel1.add(formPanel);
        panel1.add(typeCombo, 1);
        panel1.add(checkPanel, 1);

        JPanel labelPanel = new JPanel(new BorderLayout());
        labelPanel.add(new JLabel("Nombre: "), "North");
        JPanel nameAreaPanel = new JPanel(new BorderLayout());
        nameAreaPanel.setBorder(new EmptyBorder(0, 2, 0, 0));
        nameAreaPanel.add(labelPanel, "West");
        nameAreaPanel.add(nameArea, "Center");
        BoxPanel southPanel = new BoxPanel(true);
        southPanel.add(panel1);
        southPanel.add(nameAreaPanel, 1);
        SplitPane splitPane = new SplitPane(true, getTable(), southPanel);
        splitPane.setResizeWeight(1.0);
        return splitPane;
    }

    // Operaciones sobre la base de datos

    @Override
    @SneakyThrows
    public void insertRecord() throws EOFException, FileNotFoundException,
            InterruptedIOException, UnsupportedEncodingException,
            SocketException {
        // @SneakyThrows lets the SQLException below escape although only IO exceptions are
        // declared. The parent is derived from the code, the row is inserted through the base
        // class, and the parent's type is checked afterwards.
        Record record = getRecord();
        String epigrafe = record.getString("EPIGRAFE");
        // el padre es el epígrafe hasta el último punto
        int lastPointIndex = epigrafe.lastIndexOf('.');
        // "1.2.3" gives PADRE "1.2", while "7" has no dot, so PADRE stays unbound and the epigraph
        // is top-level.
        if (lastPointIndex != -1) {
            record.bind("PADRE", epigrafe.substring(0, lastPointIndex));
        }

        // The parent check comes after this call, so any exception it raises is thrown once the
        // base insert has already run.
        super.insertRecord();

        // Only epigraphs with a parent are checked. The parent is looked up by the same balance
        // and group as the new row.
        if (!record.isEmpty("PADRE")) {
            try (PreparedStatement statement = getConnection().prepareStatement(
                    "SELECT TIPO FROM BALANEPI WHERE BALANCE=? AND GRUPO=? AND EPIGRAFE=?")) {
                int index = 1;
                statement.setObject(index++, record.getValue("BALANCE"));
                statement.setObject(index++, record.getValue("GRUPO"));
                statement.setObject(index++, record.getValue("PADRE"));
                ResultSet resultSet = statement.executeQuery();
                resultSet.next();
                // The parent must have TIPO 'A' (accumulator); any other type raises SQLException.
                if (!resultSet.getObject(1).toString().equals("A")) {
                    throw new SQLException("El epígrafe padre debe ser de tipo 'acumulador'");
                }
            }
        }
    }

    @Override
    @SneakyThrows
    public void updateRecord() throws EOFException, FileNotFoundException,
            InterruptedIOException, UnsupportedEncodingException,
            SocketException {
        // The row is saved first, then the new type is checked against existing dependents. A
        // non-accumulator must have no children, a non-account no BALEPICU rows, and a non-formula
        // no BALEPISUM rows. Each lookup uses the window's code field, the group combo and the
        // epigraph field, and a single matching row is enough to throw.
        super.updateRecord();
        char type = getRecord().getChar("TIPO");
        // Children are BALANEPI rows whose PADRE equals this epigraph's code within the same
        // balance and group.
        if (type != 'A') {
            try (PreparedStatement statement = getConnection().prepareStatement(
                    "SELECT TIPO FROM BALANEPI ORDER BY BALANCE,GRUPO,PADRE INDEX BALANCE=?,GRUPO=?,PADRE=?")) {
                int index = 1;
                statement.setObject(index++, owner.codeField.getObject());
                statement.setObject(index++, owner.groupCombo.getObject());
                statement.setObject(index++, epigrafeField.getObject());
                // Only the existence of a row matters, so one row is enough to fetch.
                statement.setFetchSize(1);
                ResultSet resultSet = statement.executeQuery();
                boolean hasResults = resultSet.next();
                if (hasResults) {
                    throw new SQLException("El epígrafe tiene hijos, por tanto, debería ser de tipo 'acumulador'");
                }
            }
        }
        // An epigraph that stops being of type 'C' must not keep accounts assigned in BALEPICU.
        if (type != 'C') {
            try (PreparedStatement statement = getConnection().prepareStatement(
                    "SELECT GRUPO FROM BALEPICU ORDER BY BALANCE,GRUPO,EPIGRAFE INDEX BALANCE=?,GRUPO=?,EPIGRAFE=?")) {
                int index = 1;
                statement.setObject(index++, owner.codeField.getObject());
                statement.setObject(index++, owner.groupCombo.getObject());
                statement.setObject(index++, epigrafeField.getObject());
                statement.setFetchSize(1);
                ResultSet resultSet = statement.executeQuery();
                if (resultSet.next()) {
                    throw new SQLException("El epígrafe tiene cuentas asignadas, por tanto, debería ser de tipo 'cuenta'");
                }
            }
        }
        // An epigraph that stops being of type 'F' must not keep summands in BALEPISUM.
        if (type != 'F') {
            try (PreparedStatement statement = getConnection().prepareStatement(
                    "SELECT GRUPO FROM BALEPISUM ORDER BY BALANCE,GRUPO,EPIGRAFE INDEX BALANCE=?,GRUPO=?,EPIGRAFE=?")) {
                int index = 1;
                statement.setObject(index++, owner.codeField.getObject());
                statement.setObject(index++, owner.groupCombo.getObject());
                statement.setObject(index++, epigrafeField.getObject());
                statement.setFetchSize(1);
                ResultSet resultSet = statement.executeQuery();
                if (resultSet.next()) {
                    throw new SQLException("El epígrafe tiene sumandos asignados, por tanto, debería ser de tipo 'fórmula'");
                }
            }
        }
    }

    /**
     * Deletes, by the current row's key values, the rows tied to its type: BALEPICU for 'C' and
     * BALEPISUM for 'F'. For 'A' or any other type nothing is deleted here.
     */
    @Override
    public void deleteDependents() {
        switch (getRecord().getChar("TIPO")) {
            case 'C':
                getSession().deleteRows("BALEPICU", getKeyValues());
                break;
            case 'F':
                getSession().deleteRows("BALEPISUM", getKeyValues());
        }
    }
}
