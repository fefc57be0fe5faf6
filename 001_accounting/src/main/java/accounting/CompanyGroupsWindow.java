package accounting;

public class CompanyGroupsWindow extends BaseFrame {
  CompanyGroupForm listPanel;
  CompanyGroupEditor optionsPanel;

  public CompanyGroupsWindow(AppContext mgr) {
    super(mgr);
    setResizable(true);
    listPanel = new CompanyGroupForm(this);
    optionsPanel = new CompanyGroupEditor(this);
    listPanel.buildPanel();
  }

  public static ListDefinition createMenuEntry(AppContext mgr) {
    return new ListDefinition(mgr, "Grupos de empresas", "GEMPRESAS", 4, 30);
  }
}
