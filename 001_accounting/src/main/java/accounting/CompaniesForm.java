/*
 * Screen for companies with a four-digit code field, a forty-character name field, a details grid
 * and a logo panel. The constructor clears the grid filter and loads it, and createDescriptor
 * builds the matching list definition.
 */
package accounting;

public class CompaniesForm extends BaseFrame {
   TextField code = new NumberField(4);
   TextField name = new TextField(40);
   CompanyDetailsPanel grid = new CompanyDetailsPanel(this);
   CompanyLogoPanel detailPanel = new CompanyLogoPanel(this);

   public CompaniesForm(AppContext context) {
      super(context);
      this.grid.setFilter(null);
      this.grid.load();
   }

   public static ListDefinition createDescriptor(AppContext context) {
      return new ListDefinition(context, "Empresas", "EMPRESAS", 4, 40);
   }
}
