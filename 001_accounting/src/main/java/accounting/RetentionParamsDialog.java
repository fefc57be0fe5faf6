/*
 * Builds the parameter form for the retention report and binds each widget to a named field of the
 * parameter record. RetentionReport and RetentionRows read several of these fields, such as
 * TIPOIVA and FACTURAS. Two change listeners keep the IVA type and the party type consistent. They
 * also enable or clear the account and retention-type fields. The constructor creates every widget
 * before wireListeners, bindParameters and buildLayout run, because each of those methods uses the
 * widgets. Lookups resolve the party by type and code through CONTACTOS, and the retention type
 * through TIPOSRET.
 */
package accounting;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;

/**
 * Diálogo para especificar los parámetros de la consulta sobre retenciones.
 */
class RetentionParamsDialog extends JobFrame
{
    /**
     * Owning report, used for the account code length and the output destination selector.
     */
    final RetentionReport report;

    /**
     * Fecha inicial y final del período comprendido.
     */
    private DateField startDate = new DateField(),
        endDate = new DateField();

    /**
     * Criterios opcionales sobre el sujeto y el tipo de retención.
     */
    private TextField accountCode, accountName, retentionType, retentionName;

    /**
     * Tipo de IVA y tipo de sujeto (cliente, proveedor o acreedor).
     */
    private ComboField ivaType, partyType;

    /**
     * Muestra el detalle de las facturas.
     */
    private CheckBox detailInvoices;

    /**
     * Muestra los criterios de selección en una hoja extra.
     */
    private CheckBox includeSelection;

    RetentionParamsDialog(RetentionReport report)
    {
        super(report);
        this.report = report;
        // The field width follows the account length configured in the report's params.
        this.accountCode = new NumberField(report.params.getAccountLength());
        this.accountName = new TextField(40);
        this.retentionType = new NumberField(2);
        this.retentionName = new TextField(30);
        this.ivaType = new ComboField(false);
        this.partyType = new ComboField(false);
        this.detailInvoices = new CheckBox("Detallar facturas");
        this.includeSelection = new CheckBox("Incluir seleccion en listado");
        wireListeners();
        bindParameters();
        buildLayout();
    }

    /**
     * Rellena las opciones y mantiene coherentes el tipo de IVA y el tipo
     * de sujeto.
     */
    private void wireListeners()
    {
        // Only the IVA combo gets a blank option, but the party combo can still be cleared with
        // select(null).
        ivaType.addBlankOption();
        ivaType.addOption("Repercutido", "IVAREP");
        ivaType.addOption("Soportado", "IVASOP");
        partyType.addOption("Clientes", "C");
        partyType.addOption("Proveedores", "P");
        partyType.addOption("Acreedores", "A");
        // Choosing Repercutido forces the party to C. Choosing Soportado drops a C party. A blank
        // choice only re-enables the retention type.
        ivaType.onChange((ChangeEvent event) ->
        {
            String pt = (String) partyType.getObject();
            String it = (String) ivaType.getObject();
            if ("IVAREP".equals(it))
            {
                // For example, with party P, choosing Repercutido switches the party to C and
                // clears the code and name that belonged to the old party.
                if (!"C".equals(pt))
                {
                    partyType.select("C");
                    accountCode.setValue(null);
                    accountName.setValue(null);
                }
                // RetentionRows writes retention columns only when TIPOIVA is IVASOP, so the
                // retention type is disabled and emptied here.
                retentionType.setEnabled(false);
                retentionType.setValue(null);
                retentionName.setValue(null);
            }
            else if ("IVASOP".equals(it))
            {
                if ("C".equals(pt))
                {
                    // This leaves no party selected, which the party listener handles as its null
                    // case.
                    partyType.select(null);
                    accountCode.setValue(null);
                    accountName.setValue(null);
                }
                retentionType.setEnabled(true);
            }
            else
            {
                retentionType.setEnabled(true);
            }
        });
        // This mirrors the IVA listener: C forces IVAREP, while P or A force IVASOP.
        partyType.onChange((ChangeEvent event) ->
        {
            String pt = (String) partyType.getObject();
            String it = (String) ivaType.getObject();
            if ("C".equals(pt))
            {
                if (!"IVAREP".equals(it))
                {
                    ivaType.select("IVAREP");
                }
            }
            else if ("P".equals(pt) || "A".equals(pt))
            {
                if (!"IVASOP".equals(it))
                {
                    ivaType.select("IVASOP");
                }
            }
            else
            {
                // The options are only C, P and A, so any other value can only be no selection.
                assert (pt == null);
            }
            // Party codes are looked up per type, so any party change clears code and name. The
            // code is enabled only when a type is chosen.
            accountCode.setEnabled(pt != null);
            accountCode.setValue(null);
            accountName.setValue(null);
        });
        // Disabled at start; only the party listener enables it.
        accountCode.setEnabled(false);
    }

    private void bindParameters()
    {
        // RetentionReport reads this record by name and also by position (getByIndex 1 to 7, or 1
        // to 2 in runQuery), so take care when adding or reordering binds.
        Record rec = getParameters();
        rec.bind("TIPOIVA", ivaType);
        rec.bind("FACTURAS", detailInvoices);
        rec.bind("FECHAINI", startDate);
        rec.bind("FECHAFIN", endDate);
        rec.bind("CONTIP", partyType);
        rec.bind("CONCOD", accountCode);
        rec.bind("TIPORET", retentionType);
        rec.bind("SELECCION", includeSelection);
        rec.bind("S.NOMBRE", accountName);
        rec.bind("T.NOMBRE", retentionName);

        // A separate record puts party type, code and fiscal name side by side, so the lookup keys
        // on TIPO and CODIGO together.
        Record acc = new Record();
        acc.bind("TIPO", partyType);
        acc.bind("CODIGO", accountCode);
        acc.bind("NOMBREF", accountName);
        addRecordLookup("TIPO,CODIGO", acc, "CONTACTOS", "Sujeto pasivo");
        addQueryLookup("CODIGO", acc, "ContactosPorTipo");
        addCodeLookup(retentionType, retentionName, "TIPOSRET", "Tipo retención");
        // Soportado is the default, which leaves the retention-type field enabled.
        setDefaultValue(ivaType, "IVASOP");

        DatePeriods.link(this, startDate, endDate);
    }

    @Override
    public JComponent getInitialFocus()
    {
        return startDate;
    }

    private void buildLayout()
    {
        FormPanel2 p1 = new FormPanel2();
        p1.addRow("Fecha inicio:", startDate);
        p1.addLabel(" Fin");
        p1.addComponent(endDate);
        p1.addRow("Tipo de IVA:", ivaType);
        p1.addRow("Tipo de sujeto:", partyType);
        p1.addCodeRow("Sujeto pasivo:", accountCode, accountName);
        p1.addCodeRow("Tipo de retención:", retentionType, retentionName);
        p1.addRow("", detailInvoices);
        p1.addRow("", includeSelection);
        // The destination selector comes from the report itself.
        p1.addRow("Destino:", report.createDestination(true));
        getContentPane().add(p1);
    }

}
