/*
 * Frame for editing balances and their epigraphs. It owns the code field and group combo that the
 * master tab and the epigraph editor share. It also exposes static list definitions for choosing a
 * balance or an epigraph. Field initializers run in textual order, so the tab is built before the
 * editor, and the form is assembled in the constructor once both exist.
 */
package accounting;

import java.util.function.Function;

public class BalancesWindow extends BaseFrame {

    TextField codeField = new NumberField(3);
    ComboField groupCombo;
    /**
     * Must stay above epigrafeTab, because this constructor assigns groupCombo and the editor's
     * constructor dereferences it.
     */
    BalancesTab balancesTab = new BalancesTab(this);
    EpigrafeEditor epigrafeTab = new EpigrafeEditor(this);

    public BalancesWindow(AppContext ck) {
        super(ck);
        setResizable(true);
        balancesTab.buildForm();
    }

    // Definición de la lista de balances
    public static ListDefinition list(AppContext ck) {
        return new ListDefinition(ck, "Balances", "BALANCES", 3, 40);
    }

    // Definición de la lista de epígrafes
    public static ListDefinition epigraphTypeList(AppContext ck) {
        // Differs from epigraphList only in putting TIPO first in fieldNames and in passing one
        // more argument to the ListDefinition constructor.
        String fieldNames = "TIPO,BALANCE,GRUPO,EPIGRAFE";
        ListDefinition table = new ListDefinition(ck, "Epígrafes", "BALANEPI", fieldNames, 1);
        table.addNumberColumn("BALANCE", "", 3, fieldNames);
        // Joining BALANCE to BALANCES.CODIGO lets the list read the balance name and both group
        // labels from the balance row.
        table.addJoin("BALANCE", "CODIGO", "BALANCES");
        table.addColumn("BALANCES.NOMBRE", "Balance", 35);
        table.addCharColumn("GRUPO", "", 1, fieldNames);
        table.addHiddenField("BALANCES.GRUPO1");
        table.addHiddenField("BALANCES.GRUPO2");
        // Shows the balance's label for this row's group. GRUPO '1' yields the hidden
        // BALANCES.GRUPO1 and '2' yields GRUPO2. Any other character throws AssertionError, and an
        // empty GRUPO makes charAt throw.
        table.addComputedColumn("Grupo", 10, (Function<Record, Object>) record -> {
            char grupo = record.getValue("GRUPO").toString().charAt(0);
            switch (grupo) {
                case '1':
                    return record.getValue("BALANCES.GRUPO1");
                case '2':
                    return record.getValue("BALANCES.GRUPO2");
                default:
                    throw new AssertionError();
            }
        });
        table.addTextColumn("EPIGRAFE", "Epígrafe", 10, fieldNames);
        return table;
    }

    public static ListDefinition epigraphList(AppContext ck) {
        String fieldNames = "BALANCE,GRUPO,EPIGRAFE";
        ListDefinition table = new ListDefinition(ck, "Epígrafes", "BALANEPI", fieldNames);
        table.addNumberColumn("BALANCE", "", 3, fieldNames);
        table.addJoin("BALANCE", "CODIGO", "BALANCES");
        table.addColumn("BALANCES.NOMBRE", "Balance", 35);
        table.addCharColumn("GRUPO", "", 1, fieldNames);
        table.addHiddenField("BALANCES.GRUPO1");
        table.addHiddenField("BALANCES.GRUPO2");
        // Same group-to-label mapping as in epigraphTypeList, with the same failure on any GRUPO
        // other than '1' or '2'.
        table.addComputedColumn("Grupo", 10, (Function<Record, Object>) record -> {
            char grupo = record.getValue("GRUPO").toString().charAt(0);
            switch (grupo) {
                case '1':
                    return record.getValue("BALANCES.GRUPO1");
                case '2':
                    return record.getValue("BALANCES.GRUPO2");
                default:
                    throw new AssertionError();
            }
        });
        table.addTextColumn("EPIGRAFE", "Epígrafe", 10, fieldNames);
        return table;
    }
}
