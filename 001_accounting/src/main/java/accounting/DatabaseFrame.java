/*
 * A resizable frame that holds a table panel and a user access panel, with a static builder that
 * defines the BDDATOS listing. The listing shows the company code and year, joins EMPRESAS to show
 * the company name, and offers a lookup by code and name.
 */
package accounting;

public class DatabaseFrame extends BaseFrame {
  TablePanel tablePanel;
  UserAccessPanel actionPanel;

  public DatabaseFrame(AppContext ck) {
    super(ck);
    setResizable(true);
    this.tablePanel = new TablePanel(this);
    this.actionPanel = new UserAccessPanel(this);
    tablePanel.refresh();
  }

  public static ListDefinition buildTable(AppContext ck) {
    ListDefinition listDefinition = new ListDefinition(ck, "Bases de datos", ck.getDatabase(), "BDDATOS", "ANYO,EMPRESA");
    // Both sortable columns use the same order: company first, then the newest year first.
    listDefinition.addSortableColumn("EMPRESA", "", 4, "EMPRESA,ANYO DESC");
    listDefinition.addJoin("EMPRESA", "CODIGO", "EMPRESAS E");
    listDefinition.addColumn("E.NOMBRE", "Empresa", 40);
    listDefinition.addSortableColumn("ANYO", "A\u00f1o", 4, "EMPRESA,ANYO DESC");
    listDefinition.addLookup("EMPRESA,E.NOMBRE", "CODIGO,NOMBRE", ck.getTable("EMPRESAS"));
    return listDefinition;
  }
}
