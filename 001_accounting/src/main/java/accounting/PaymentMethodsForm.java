/*
 * Opens a resizable window containing a PaymentMethodDetailForm and defines the FORMASPAGO
 * selection list, titled "Formas de pago".
 */
package accounting;

public class PaymentMethodsForm extends BaseFrame {
   public PaymentMethodsForm(AppContext context) {
      super(context);
      super.setResizable(true);
      new PaymentMethodDetailForm(this);
   }

   public static ListDefinition list(AppContext context) {
      return new ListDefinition(context, "Formas de pago", "FORMASPAGO", 2, 30);
   }
}
