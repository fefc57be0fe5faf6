/*
 * Builds the editing form for output-VAT invoice formats ("Formatos de IVA repercutido") stored
 * under FORIVAREP, working through DetailFormBase hooks. addFields binds each widget after the
 * base bindings, setupLabels supplies Spanish caption and pattern defaults, buildDateFormatsPanel
 * extends the base date section, and buildMainPanel lays out header, body, footer and notes tabs.
 * The constructor creates every widget first and calls initialize() last. Most TextFields hold
 * caption texts, and the "Sí" check boxes sit beside some captions. The QR row is shown only when
 * the owning OutputVatFormatForm is in VERI*FACTU mode.
 */
package accounting;

import java.awt.BorderLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * titleField, titleOption, logoField, logoNameField, letterheadField, letterheadNameField,
 * extraHeader and extraFooter are inherited from DetailFormBase; they are not declared here.
 */
class OutputVatDetailForm extends DetailFormBase {
   /**
    * Caption for VRFTQR; it is bound and defaulted in every mode but placed on screen only when
    * owner.veriFactu is true.
    */
   private TextField qrVerification;
   private TextField invoice;
   private TextField invoiceDate;
   private TextField taxId;
   private TextField page;
   private TextField rectifiedInvoices;
   private TextField rectifyReason;
   private TextField reference;
   private TextField concept;
   private TextField units;
   private TextField price;
   private TextField amount;
   private TextField vatRate;
   private TextField supplied;
   private TextField dueDate;
   private TextField grossTotal;
   private TextField earlyDiscount;
   private TextField financialCosts;
   private TextField paymentMethod;
   private TextField fixedPaymentDays;
   private TextField bank;
   private TextField taxBase;
   private TextField vatAmount;
   private TextField surchargeRate;
   private TextField surchargeAmount;
   private TextField invoiceTotal;
   private TextField withholdingBase;
   private TextField withholdingRate;
   private TextField withholdingAmount;
   private TextField totalPayable;
   /**
    * Each "Sí" box binds to the column made by prefixing X to the column of the caption beside it;
    * for example taxIdCheck binds to XDNICIF next to DNICIF, and bankCheck to XBANCO next to
    * BANCO.
    */
   private CheckBox taxIdCheck;
   private CheckBox referenceCheck;
   private CheckBox unitsCheck;
   private CheckBox priceCheck;
   private CheckBox vatRateCheck;
   private CheckBox dueDateCheck;
   private CheckBox paymentMethodCheck;
   private CheckBox fixedDaysCheck;
   private CheckBox bankCheck;
   /**
    * Patterns stored in FFECHA and FFECHAVTO and shown in the date-formats section.
    */
   private TextField invoiceDateFormat;
   private TextField dueDateFormat;
   private TextField printer;
   /**
    * Margin values in millimetres, defaulted from PageMetrics in setupLabels.
    */
   private TextField marginTop;
   private TextField marginLeft;
   private TextField marginBottom;
   private TextField marginRight;
   private CheckBox duplex;
   /**
    * Colour options for originals (COLORORG) and copies (COLORCOP), both initially ticked.
    */
   private CheckBox colorOriginals;
   private CheckBox colorCopies;
   /**
    * Typed as OutputVatFormatForm rather than the base host so buildMainPanel can read veriFactu.
    */
   final OutputVatFormatForm owner;

   OutputVatDetailForm(OutputVatFormatForm ownerForm) {
      // FORIVAREP is the same identifier OutputVatFormatForm.createDescriptor passes to its list
      // definition.
      super(ownerForm, "FORIVAREP");
      // Every caption field is a TextField built with 30.
      this.qrVerification = new TextField(30);
      this.invoice = new TextField(30);
      this.invoiceDate = new TextField(30);
      this.taxId = new TextField(30);
      this.page = new TextField(30);
      this.rectifiedInvoices = new TextField(30);
      this.rectifyReason = new TextField(30);
      this.reference = new TextField(30);
      this.concept = new TextField(30);
      this.units = new TextField(30);
      this.price = new TextField(30);
      this.amount = new TextField(30);
      this.vatRate = new TextField(30);
      this.supplied = new TextField(30);
      this.dueDate = new TextField(30);
      this.grossTotal = new TextField(30);
      this.earlyDiscount = new TextField(30);
      this.financialCosts = new TextField(30);
      this.paymentMethod = new TextField(30);
      this.fixedPaymentDays = new TextField(30);
      this.bank = new TextField(30);
      this.taxBase = new TextField(30);
      this.vatAmount = new TextField(30);
      this.surchargeRate = new TextField(30);
      this.surchargeAmount = new TextField(30);
      this.invoiceTotal = new TextField(30);
      this.withholdingBase = new TextField(30);
      this.withholdingRate = new TextField(30);
      this.withholdingAmount = new TextField(30);
      this.totalPayable = new TextField(30);
      this.taxIdCheck = new CheckBox("Sí");
      this.referenceCheck = new CheckBox("Sí");
      this.unitsCheck = new CheckBox("Sí");
      this.priceCheck = new CheckBox("Sí");
      this.vatRateCheck = new CheckBox("Sí");
      this.dueDateCheck = new CheckBox("Sí");
      this.paymentMethodCheck = new CheckBox("Sí");
      this.fixedDaysCheck = new CheckBox("Sí");
      this.bankCheck = new CheckBox("Sí");
      this.invoiceDateFormat = new TextField(30);
      this.dueDateFormat = new TextField(30);
      this.printer = new TextField(30);
      this.marginTop = new NumberField(3, false);
      this.marginLeft = new NumberField(3, false);
      this.marginBottom = new NumberField(3, false);
      this.marginRight = new NumberField(3, false);
      this.duplex = new CheckBox("Dúplex");
      this.colorOriginals = new CheckBox("Originales en color");
      this.colorCopies = new CheckBox("Copias en color");
      // Set before initialize() because buildMainPanel reads owner.veriFactu; a null owner there
      // would throw NullPointerException.
      this.owner = ownerForm;
      // Both inherited fields are set to null before initialize() runs.
      this.extraHeader = null;
      this.extraFooter = null;
      // Called last, once every widget and the owner are in place, since the overridden hooks use
      // them.
      this.initialize();
   }

   /**
    * Calls the base bindings first, then binds all 49 widgets declared here; the caption and check
    * column names pair as plain and X-prefixed names.
    */
   @Override
   protected void addFields(Record fields) {
      super.addFields(fields);
      fields.bind("VRFTQR", this.qrVerification);
      fields.bind("FACTURA", this.invoice);
      fields.bind("FECHA", this.invoiceDate);
      fields.bind("DNICIF", this.taxId);
      fields.bind("PAGINA", this.page);
      fields.bind("RECTIFD", this.rectifiedInvoices);
      fields.bind("RECTIFM", this.rectifyReason);
      fields.bind("REFERENCIA", this.reference);
      fields.bind("CONCEPTO", this.concept);
      fields.bind("UNIDADES", this.units);
      fields.bind("PRECIO", this.price);
      fields.bind("IMPORTE", this.amount);
      fields.bind("SUPLIDOS", this.supplied);
      fields.bind("VENCIMIENTO", this.dueDate);
      fields.bind("BRUTO", this.grossTotal);
      fields.bind("DTOPPAG", this.earlyDiscount);
      fields.bind("GASTOSF", this.financialCosts);
      fields.bind("FORMAPAGO", this.paymentMethod);
      fields.bind("DFPAGO", this.fixedPaymentDays);
      fields.bind("BANCO", this.bank);
      fields.bind("BASE", this.taxBase);
      fields.bind("IVAPOR", this.vatRate);
      fields.bind("IVAIMP", this.vatAmount);
      fields.bind("RECPOR", this.surchargeRate);
      fields.bind("RECIMP", this.surchargeAmount);
      fields.bind("TOTALF", this.invoiceTotal);
      fields.bind("RETBASE", this.withholdingBase);
      fields.bind("RETPOR", this.withholdingRate);
      fields.bind("RETIMP", this.withholdingAmount);
      fields.bind("TOTPAG", this.totalPayable);
      fields.bind("XDNICIF", this.taxIdCheck);
      fields.bind("XREFERENCIA", this.referenceCheck);
      fields.bind("XUNIDADES", this.unitsCheck);
      fields.bind("XPRECIO", this.priceCheck);
      fields.bind("XIVAPOR", this.vatRateCheck);
      fields.bind("XVENCIMIENTO", this.dueDateCheck);
      fields.bind("XFORMAPAGO", this.paymentMethodCheck);
      fields.bind("XDFPAGO", this.fixedDaysCheck);
      fields.bind("XBANCO", this.bankCheck);
      fields.bind("FFECHA", this.invoiceDateFormat);
      fields.bind("FFECHAVTO", this.dueDateFormat);
      fields.bind("IMPRESORA", this.printer);
      fields.bind("DUPLEX", this.duplex);
      fields.bind("PAGMARSUP", this.marginTop);
      fields.bind("PAGMARIZQ", this.marginLeft);
      fields.bind("PAGMARINF", this.marginBottom);
      fields.bind("PAGMARDER", this.marginRight);
      fields.bind("COLORORG", this.colorOriginals);
      fields.bind("COLORCOP", this.colorCopies);
   }

   /**
    * Runs after super.setupLabels(), so its default for the inherited titleField, "FACTURA", is
    * set after any base default.
    */
   @Override
   protected void setupLabels() {
      super.setupLabels();
      this.setDefault(this.qrVerification, "QR tributario");
      this.setDefault(super.titleField, "FACTURA");
      this.setDefault(this.invoice, "Nº factura");
      this.setDefault(this.invoiceDate, "Fecha factura");
      this.setDefault(this.taxId, "DNI o CIF");
      this.setDefault(this.page, "Página");
      this.setDefault(this.rectifiedInvoices, "Facturas rectificadas");
      this.setDefault(this.rectifyReason, "Motivo de la rectificación");
      this.setDefault(this.reference, "Referencia");
      this.setDefault(this.concept, "Concepto");
      this.setDefault(this.units, "Unidades");
      this.setDefault(this.price, "Precio");
      this.setDefault(this.amount, "Importe");
      this.setDefault(this.vatRate, "% IVA");
      this.setDefault(this.supplied, "Suplidos");
      this.setDefault(this.dueDate, "Vencimiento");
      this.setDefault(this.grossTotal, "Total bruto");
      this.setDefault(this.earlyDiscount, "Descuento por pronto pago");
      this.setDefault(this.financialCosts, "Gastos financieros");
      this.setDefault(this.paymentMethod, "Forma de pago");
      this.setDefault(this.fixedPaymentDays, "Días fijos de pago");
      this.setDefault(this.bank, "Domiciliación bancaria");
      this.setDefault(this.taxBase, "Base imponible");
      this.setDefault(this.vatAmount, "Importe IVA");
      this.setDefault(this.surchargeRate, "% Rec");
      this.setDefault(this.surchargeAmount, "Importe Rec");
      this.setDefault(this.invoiceTotal, "Total factura");
      this.setDefault(this.withholdingBase, "Base retención");
      this.setDefault(this.withholdingRate, "% Ret");
      this.setDefault(this.withholdingAmount, "Importe Ret");
      this.setDefault(this.totalPayable, "Total a pagar");
      // Only the tax-ID, due-date, payment-method, fixed-days and bank boxes default to true;
      // reference, units, price and VAT-rate boxes get no default here.
      this.setDefault(this.taxIdCheck, true);
      this.setDefault(this.dueDateCheck, true);
      this.setDefault(this.paymentMethodCheck, true);
      this.setDefault(this.fixedDaysCheck, true);
      this.setDefault(this.bankCheck, true);
      // Same patterns as the collection-letter form: full month name between literal "de" words
      // for the invoice date, and dd-MM-yyyy for the due date.
      this.setDefault(this.invoiceDateFormat, "d 'de' MMMMMMMMMM 'de' yyyy");
      this.setDefault(this.dueDateFormat, "dd-MM-yyyy");
      // Margin insets are converted to millimetres, matching the "(milímetros)" section caption.
      Insets margins = PageMetrics.getMargins();
      this.setDefault(this.marginTop, PageMetrics.toMillimetres(margins.top));
      this.setDefault(this.marginLeft, PageMetrics.toMillimetres(margins.left));
      this.setDefault(this.marginBottom, PageMetrics.toMillimetres(margins.bottom));
      this.setDefault(this.marginRight, PageMetrics.toMillimetres(margins.right));
      // The colour options use setInitialValue rather than setDefault, both starting as true.
      this.setInitialValue(this.colorOriginals, true);
      this.setInitialValue(this.colorCopies, true);
   }

   /**
    * Printer name row followed by the duplex box on its own line.
    */
   private FormPanel2 buildPrinterPanel() {
      FormPanel2 panel = new FormPanel2();
      panel.setBorder(new SectionBorder());
      panel.addRow("Impresora por defecto:", this.printer);
      panel.append(this.duplex);
      return panel;
   }

   /**
    * Inline order is top, bottom, left, right.
    */
   private FormPanel2 buildMarginsPanel() {
      FormPanel2 panel = new FormPanel2();
      panel.setBorder(new SectionBorder("Márgenes (milímetros)"));
      panel.addInline("Superior:", this.marginTop);
      panel.addInline(" Inferior:", this.marginBottom);
      panel.addInline(" Izquierdo:", this.marginLeft);
      panel.addInline(" Derecho:", this.marginRight);
      return panel;
   }

   /**
    * Takes the base date-formats section and appends the invoice-date and due-date pattern rows.
    */
   @Override
   protected FormPanel2 buildDateFormatsPanel() {
      FormPanel2 panel = super.buildDateFormatsPanel();
      panel.addRow("Formato de fecha factura:", this.invoiceDateFormat);
      panel.addRow("Formato de fecha vencimiento:", this.dueDateFormat);
      return panel;
   }

   private JPanel buildColorPanel() {
      FormPanel2 panel = new FormPanel2();
      panel.setBorder(new SectionBorder());
      panel.addRow(this.colorOriginals);
      panel.addRow(this.colorCopies);
      return panel;
   }

   /**
    * Column for the "Márgenes y localización" tab: printer, margins, date formats and colour
    * sections; only the colour section is added with the extra argument 1.
    */
   private JPanel buildTabsPanel() {
      BoxPanel column = new BoxPanel(true);
      column.add(this.buildPrinterPanel());
      column.add(this.buildMarginsPanel());
      column.add(this.buildDateFormatsPanel());
      column.add(this.buildColorPanel(), 1);
      return column;
   }

   /**
    * Nests tabs three levels deep: header tabs (data, margins and localization), the body panel,
    * footer tabs (VAT, other, texts), and notes, with the base title panel above them all.
    */
   @Override
   protected JComponent buildMainPanel() {
      FormPanel2 headerPanel = new FormPanel2();
      headerPanel.setBorder(new SectionBorder());
      // In VERI*FACTU mode the QR caption row is added first, with "(VERI*FACTU)" as its companion
      // text.
      if (this.owner.veriFactu) {
         headerPanel.addCompositeRow("QR tributario:", this.qrVerification, "(VERI*FACTU)");
      }

      // Title, logo and letterhead rows reuse the inherited fields, each paired with its option or
      // name field.
      headerPanel.addCompositeRow("Título:", super.titleField, super.titleOption);
      headerPanel.addCompositeRow("Logotipo:", super.logoField, super.logoNameField);
      headerPanel.addCompositeRow("Membrete:", super.letterheadField, super.letterheadNameField);
      headerPanel.addSeparator(4);
      headerPanel.addRow("Factura:", this.invoice);
      headerPanel.addRow("Fecha:", this.invoiceDate);
      // Tax ID is the only header caption with a "Sí" box beside it.
      headerPanel.addCompositeRow("DNI o CIF:", this.taxId, this.taxIdCheck);
      headerPanel.addRow("Página:", this.page);
      FormPanel2 rectificationPanel = new FormPanel2();
      rectificationPanel.setBorder(new SectionBorder());
      rectificationPanel.addRow("Facturas rectificadas:", this.rectifiedInvoices);
      rectificationPanel.addRow("Motivo de la rectificación:", this.rectifyReason);
      // Header rows go North and the rectification captions fill the Center below them.
      JPanel dataPanel = new JPanel(new BorderLayout());
      dataPanel.add(headerPanel, "North");
      dataPanel.add(rectificationPanel, "Center");
      TabbedPane headerTabs = new TabbedPane();
      headerTabs.addTab("Datos", dataPanel);
      headerTabs.addTab("Márgenes y localización", this.buildTabsPanel());
      // Body captions in three groups split by separators: line columns, supplied amounts with due
      // date, and totals.
      FormPanel2 bodyPanel = new FormPanel2();
      bodyPanel.setBorder(new SectionBorder());
      bodyPanel.addCompositeRow("Referencia:", this.reference, this.referenceCheck);
      bodyPanel.addRow("Concepto:", this.concept);
      bodyPanel.addCompositeRow("Unidades:", this.units, this.unitsCheck);
      bodyPanel.addCompositeRow("Precio:", this.price, this.priceCheck);
      bodyPanel.addRow("Importe:", this.amount);
      bodyPanel.addCompositeRow("% IVA:", this.vatRate, this.vatRateCheck);
      bodyPanel.addSeparator(6);
      bodyPanel.addRow("Suplidos:", this.supplied);
      bodyPanel.addCompositeRow("Vencimiento:", this.dueDate, this.dueDateCheck);
      bodyPanel.addSeparator(6);
      bodyPanel.addRow("Total bruto:", this.grossTotal);
      bodyPanel.addRow("Gastos financieros:", this.financialCosts);
      bodyPanel.addRow("Descuento pronto pago:", this.earlyDiscount);
      // Withholding captions, then payment method, fixed days and bank, each of the last three
      // with its "Sí" box.
      FormPanel2 otherPanel = new FormPanel2();
      otherPanel.setBorder(new SectionBorder());
      otherPanel.addRow("Base retención:", this.withholdingBase);
      otherPanel.addRow("Porcentaje retención:", this.withholdingRate);
      otherPanel.addRow("Importe retención:", this.withholdingAmount);
      otherPanel.addRow("Total a pagar:", this.totalPayable);
      otherPanel.addSeparator(6);
      otherPanel.addCompositeRow("Forma de pago:", this.paymentMethod, this.paymentMethodCheck);
      otherPanel.addCompositeRow("Días fijos de pago:", this.fixedPaymentDays, this.fixedDaysCheck);
      otherPanel.addCompositeRow("Domiciliación bancaria:", this.bank, this.bankCheck);
      // VAT base, VAT amount, surcharge rate and amount, and invoice total.
      FormPanel2 vatPanel = new FormPanel2();
      vatPanel.setBorder(new SectionBorder());
      vatPanel.addRow("Base imponible:", this.taxBase);
      vatPanel.addRow("Importe de IVA:", this.vatAmount);
      vatPanel.addRow("% recargo:", this.surchargeRate);
      vatPanel.addRow("Importe de recargo:", this.surchargeAmount);
      vatPanel.addRow("Total factura:", this.invoiceTotal);
      TabbedPane footerTabs = new TabbedPane();
      footerTabs.addTab("IVA y recargo", vatPanel);
      footerTabs.addTab("Otros datos", otherPanel);
      // buildTextsPanel, buildNotesPanel and buildTitlePanel are inherited from DetailFormBase.
      footerTabs.addTab("Textos", this.buildTextsPanel());
      TabbedPane mainTabs = new TabbedPane();
      mainTabs.addTab("Cabecera", headerTabs);
      mainTabs.addTab("Cuerpo", bodyPanel);
      mainTabs.addTab(" Pie ", footerTabs);
      mainTabs.addTab("Observaciones", this.buildNotesPanel());
      // Title panel goes North and the main tabs fill the Center.
      JPanel mainPanel = new JPanel(new BorderLayout());
      mainPanel.add(this.buildTitlePanel(), "North");
      mainPanel.add(mainTabs, "Center");
      return mainPanel;
   }
}
