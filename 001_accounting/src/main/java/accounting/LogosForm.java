/*
 * Opens a resizable window containing a LogoDetailForm and defines the LOGOTIPOS selection list.
 */
package accounting;

public class LogosForm extends BaseFrame {
   public LogosForm(AppContext context) {
      super(context);
      super.setResizable(true);
      new LogoDetailForm(this);
   }

   public static ListDefinition list(AppContext context) {
      return new ListDefinition(context, "Logotipos", "LOGOTIPOS", 2, 40);
   }
}
