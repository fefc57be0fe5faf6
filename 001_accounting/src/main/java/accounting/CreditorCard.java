package accounting;

/** Ficha de Acreedor.
 *
 */
public class CreditorCard extends RecordEditorBase {

    /** La tabla de la ficha. */
    protected TableModel table;

    /** Constructor.
     * @param context Sistema para leer y escribir en el servidor de base de datos.
     * @param params Objeto de datos común a los diálogos a realizar.
     */
    public CreditorCard (AppContext context, AccountingParams params) {
        this(context, params, true);
    }

    /** Devuelve una instancia de la ficha de acreedor.
     * @param context El acceso a la base de datos.
     * @param params Objeto de datos común a los diálogos a realizar.
     * @param fullInit Si se crean los componentes y se cargan los datos.
     */
    protected CreditorCard (AppContext context, AccountingParams params, boolean fullInit) {
        super(context, params, false);
        if (fullInit) {
            initComponents();
            loadData();
        }
    }

    @Override
    protected void initComponents () {
        this.table = createTable();
    }

    @Override
    protected void loadData() {
        table.reload();
    }


    /** Devuelve una instancia de la tabla de la ficha.
     * @return La nueva instancia.
     */
    protected TableModel createTable () {
        return new TableModel(this, true);
    }

    /** Edita la línea activa del editor en una hoja de cálculo. */
    @Override
    public void exportSheet () {
        getContext().editInSpreadsheet("FichasAcreedores", activeLine);
    }

}
