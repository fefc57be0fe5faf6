/*
 * Hosts the output-VAT format editor and reads VERI*FACTU mode from the tax parameters before
 * creating OutputVatDetailForm, which shows its QR row only in that mode.
 */
package accounting;

public class OutputVatFormatForm extends FormsHost {
   boolean veriFactu;

   public OutputVatFormatForm(AppContext context, AccountingParams params) {
      super(context, "Formatos de IVA repercutido");
      // Set before the detail form is created so the mode is already in place when that form
      // builds its header.
      this.veriFactu = params.getTaxParams().isVeriFactuMode();
      new OutputVatDetailForm(this);
   }

   public static ListDefinition createDescriptor(AppContext context) {
      return new ListDefinition(context, "Formatos de IVA repercutido", "FORIVAREP", 2, 40);
   }
}
