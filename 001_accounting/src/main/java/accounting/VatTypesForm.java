/*
 * Edit panel for one VAT type record. The constructor first builds every field, then turns off
 * delete and print, binds the fields to record columns and lays them out. Code, percentage and
 * equivalence surcharge are always bound. The six account fields, each paired with a name display,
 * are bound, checked and shown only when the accounting module is on. Both setup and layout check
 * that same flag, so they stay in step. On accept, the browser list is reloaded when the owner
 * form shows changes. Save commits the connection and passes any failure on unchanged.
 */
package accounting;

import java.awt.Component;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;

import javax.swing.JComponent;

class VatTypesForm extends PanelBaseAlt {
   private TextField code;
   private TextField percentage;
   private TextField equivalenceSurcharge;
   private TextField outputVatAccount;
   private TextField inputVatAccount;
   private TextField outputSurchargeAccount;
   private TextField inputSurchargeAccount;
   private TextField outputDeferredVatAccount;
   private TextField inputDeferredVatAccount;
   private TextField outputVatAccountName;
   private TextField inputVatAccountName;
   private TextField outputSurchargeAccountName;
   private TextField inputSurchargeAccountName;
   private TextField outputDeferredVatAccountName;
   private TextField inputDeferredVatAccountName;
   /**
    * Owner form; it supplies the account length and is told which field comes last.
    */
   final IvaTypesForm owner;

   VatTypesForm(IvaTypesForm ownerForm) {
      super(ownerForm, "IVATIPOS", "Tipos de IVA");
      this.code = new NumberField(2);
      this.percentage = new AmountField(2, false);
      this.equivalenceSurcharge = new AmountField(2, false);
      this.owner = ownerForm;
      // Account fields take their width from the owner's accountLength, so the owner must have
      // that value set before this panel is built.
      this.outputVatAccount = new ValidatedTextField(ownerForm.accountLength);
      this.inputVatAccount = new ValidatedTextField(ownerForm.accountLength);
      this.outputSurchargeAccount = new ValidatedTextField(ownerForm.accountLength);
      this.inputSurchargeAccount = new ValidatedTextField(ownerForm.accountLength);
      this.outputDeferredVatAccount = new ValidatedTextField(ownerForm.accountLength);
      this.inputDeferredVatAccount = new ValidatedTextField(ownerForm.accountLength);
      this.outputVatAccountName = new TextField(40);
      this.inputVatAccountName = new TextField(40);
      this.outputSurchargeAccountName = new TextField(40);
      this.inputSurchargeAccountName = new TextField(40);
      this.outputDeferredVatAccountName = new TextField(40);
      this.inputDeferredVatAccountName = new TextField(40);
      this.setDeleteEnabled(false);
      this.setPrintEnabled(false);
      // Binding and layout run only after every field exists, because both read the fields.
      this.setupFields();
      this.buildLayout();
   }

   private void setupFields() {
      Record record = this.getRecord();
      record.bind("CODIGO", this.code);
      record.bind("PORCENT", this.percentage);
      record.bind("REQUIV", this.equivalenceSurcharge);
      // Without the accounting module the account fields are never bound, so their values are
      // neither loaded nor saved.
      if (AccountingParams.hasAccountingModule()) {
         record.bind("CIVAR", this.outputVatAccount);
         record.bind("CIVAS", this.inputVatAccount);
         record.bind("CRECR", this.outputSurchargeAccount);
         record.bind("CRECS", this.inputSurchargeAccount);
         record.bind("CIVARD", this.outputDeferredVatAccount);
         record.bind("CIVASD", this.inputDeferredVatAccount);
      }

      // CODIGO is both the record key and the index used for lookups.
      this.setKeyField("CODIGO");
      this.addIndexField("CODIGO");
      this.setRequired(this.percentage, "Porcentaje");
      this.setRequired(this.equivalenceSurcharge, "Recargo equivalencia");
      // Only four of the six accounts are required; the two deferred VAT accounts may stay empty,
      // yet they still get a picker.
      if (AccountingParams.hasAccountingModule()) {
         this.setRequired(this.outputVatAccount, "Cuenta de IVA repercutido");
         this.setRequired(this.inputVatAccount, "Cuenta de IVA soportado");
         this.setRequired(this.outputSurchargeAccount, "Cuenta de recargo repercutido");
         this.setRequired(this.inputSurchargeAccount, "Cuenta de recargo soportado");
         // Each picker links an account code field to the name field beside it, using the given
         // label as its title.
         AccountPicker.attach(this, this.outputVatAccount, this.outputVatAccountName, "Cuenta de IVA repercutido");
         AccountPicker.attach(this, this.inputVatAccount, this.inputVatAccountName, "Cuenta de IVA soportado");
         AccountPicker.attach(this, this.outputSurchargeAccount, this.outputSurchargeAccountName, "Cuenta de recargo repercutido");
         AccountPicker.attach(this, this.inputSurchargeAccount, this.inputSurchargeAccountName, "Cuenta de recargo soportado");
         AccountPicker.attach(this, this.outputDeferredVatAccount, this.outputDeferredVatAccountName, "Cuenta de IVA repercutido diferido");
         AccountPicker.attach(this, this.inputDeferredVatAccount, this.inputDeferredVatAccountName, "Cuenta de IVA soportado diferido");
      }

   }

   private void buildLayout() {
      FormPanel2 mainPanel = new FormPanel2();
      mainPanel.setBorder(new SectionBorder());
      mainPanel.addInline("Código:", this.code);
      mainPanel.addInline("  Porcentaje:", this.percentage);
      mainPanel.addInline("  Recargo de equivalencia:", this.equivalenceSurcharge);
      FormPanel2 vatPanel;
      FormPanel2 surchargePanel;
      FormPanel2 deferredPanel;
      BoxPanel column;
      // With the module on, the form is a vertical column of four sections: main data, VAT
      // accounts, surcharge accounts and deferred accounts.
      if (AccountingParams.hasAccountingModule()) {
         vatPanel = new FormPanel2();
         vatPanel.setBorder(new SectionBorder("Cuentas de IVA"));
         vatPanel.addCompositeRow("Repercutido:", this.outputVatAccount, this.outputVatAccountName);
         vatPanel.addCompositeRow("Soportado:", this.inputVatAccount, this.inputVatAccountName);
         surchargePanel = new FormPanel2();
         surchargePanel.setBorder(new SectionBorder("Cuentas de recargo"));
         surchargePanel.addCompositeRow("Repercutido:", this.outputSurchargeAccount, this.outputSurchargeAccountName);
         surchargePanel.addCompositeRow("Soportado:", this.inputSurchargeAccount, this.inputSurchargeAccountName);
         deferredPanel = new FormPanel2();
         deferredPanel.setBorder(new SectionBorder("Cuentas de IVA diferido"));
         deferredPanel.addCompositeRow("Repercutido:", this.outputDeferredVatAccount, this.outputDeferredVatAccountName);
         deferredPanel.addCompositeRow("Soportado:", this.inputDeferredVatAccount, this.inputDeferredVatAccountName);
         // The info icon goes on whichever panel is shown last, here the deferred section and
         // otherwise the main panel.
         deferredPanel.append(Icons.info);
         // The owner is given the field that is visually last, here the deferred input VAT
         // account, and the equivalence surcharge field when the module is off.
         this.owner.setLastFields(new JComponent[]{this.inputDeferredVatAccount});
         column = new BoxPanel(true);
         column.add(mainPanel);
         column.add(vatPanel);
         column.add(surchargePanel);
         column.add(deferredPanel);
         this.getBody().add(column);
      } else {
         mainPanel.append(Icons.info);
         this.owner.setLastFields(new JComponent[]{this.equivalenceSurcharge});
         this.getBody().add(mainPanel);
      }

   }

   @Override
   public void accept() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
      // When canAccept fails, nothing is saved and the list is not reloaded.
      if (this.canAccept()) {
         super.accept();
         // The browser list is reloaded only when the tracker reports changes on the owner form,
         // so an unchanged accept avoids a reload.
         if (ModificationTracker.isModified((Component)this.owner)) {
            this.getBrowser().reload();
         }
      }

   }

   @Override
   public void save() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
      // The commit runs only if the base save returns normally, so a failed save is never
      // committed.
      try {
         super.save();
         this.getConnection().commit();
      } catch (Throwable thrown) {
         // Any Throwable from the save or the commit, including an undeclared SQLException, is
         // rethrown as is; the throw keyword only tells the compiler that this line never
         // completes normally.
         throw sneakyRethrow(thrown);
      }
   }

   // Rethrows checked exceptions such as SQLException without declaring them.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
      // At the call site T is inferred as an unchecked type, and the cast is erased at runtime, so
      // the original throwable leaves unwrapped.
      throw (T) thrown;
   }
}
