/*
 * Resizable frame that creates a CompanyGroupForm and a CompanyGroupEditor on itself and builds
 * the form's panel only once both exist.
 */
package accounting;

public class CompanyGroupsWindow extends BaseFrame {
  CompanyGroupForm groupForm;
  CompanyGroupEditor companiesPanel;

  public CompanyGroupsWindow(AppContext mgr) {
    super(mgr);
    setResizable(true);
    groupForm = new CompanyGroupForm(this);
    companiesPanel = new CompanyGroupEditor(this);
    groupForm.buildPanel();
  }

  public static ListDefinition createMenuEntry(AppContext mgr) {
    return new ListDefinition(mgr, "Grupos de empresas", "GEMPRESAS", 4, 30);
  }
}
