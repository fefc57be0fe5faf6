/*
 * Builds the editing form for collection-letter formats ("Formatos de cartas de cobros") stored
 * under FORCOBROSCARTA. The constructor creates every widget, binds each to a column of the base
 * record, declares key, index, lookup, required and default rules, then lays out a header over
 * four tabs. Caption defaults are Spanish words and date patterns, and margin defaults come from
 * PageMetrics converted to millimetres. Widgets must exist before addFields and the layout
 * builders run, because both read the same field instances.
 */
package accounting;

import java.awt.BorderLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * The constructor passes the host, the record identifier and the window title to PanelBaseAlt;
 * every widget is a private field so the bindings and the layout builders share one instance of
 * each.
 */
class CollectionLetterForm extends PanelBaseAlt {
   private TextField code;
   private TextField name;
   /**
    * Numeric logo code paired through setLookup with logoName; logoName is never bound to a record
    * column and is only handed to setLookup.
    */
   private TextField logo;
   private TextField logoName;
   /**
    * Same pairing as logo, but against MEMBRETES, with letterheadName left unbound.
    */
   private TextField letterhead;
   private TextField letterheadName;
   /**
    * date through status hold caption texts, not values; their defaults are Spanish words such as
    * Fecha and Importe.
    */
   private TextField date;
   private TextField locality;
   private TextField total;
   private TextField page;
   private TextField document;
   private TextField documentDate;
   private TextField dueDate;
   private TextField amount;
   private TextField status;
   private TextField language;
   /**
    * Date patterns stored in FFECHA and FFECHAEF; the defaults set below are
    * SimpleDateFormat-style patterns.
    */
   private TextField dateFormat;
   private TextField effectDateFormat;
   private TextField subject;
   private TextArea text;
   private TextArea footer1;
   private TextArea footer2;
   /**
    * Two-option combo whose items map Coma to true and Punto to false, stored in COMADECIMAL.
    */
   private ComboField commaDecimal;
   private TextField printer;
   private TextField marginTop;
   private TextField marginLeft;
   private TextField marginBottom;
   private TextField marginRight;
   private CheckBox duplex;
   private CheckBox colorOriginal;
   /**
    * Host given to the constructor, also passed to the superclass constructor.
    */
   final FormsHost owner;

   CollectionLetterForm(FormsHost ownerIn) {
      super(ownerIn, "FORCOBROSCARTA", "Formatos de cartas de cobros");
      // code, logo and letterhead are NumberFields built with 2, the margins are NumberFields
      // built with 3 and false, subject takes 40 and 80, and the rest are plain TextFields.
      this.code = new NumberField(2);
      this.name = new TextField(40);
      this.logo = new NumberField(2);
      this.logoName = new TextField(40);
      this.letterhead = new NumberField(2);
      this.letterheadName = new TextField(40);
      this.date = new TextField(30);
      this.locality = new TextField(30);
      this.total = new TextField(30);
      this.page = new TextField(30);
      this.document = new TextField(30);
      this.documentDate = new TextField(30);
      this.dueDate = new TextField(30);
      this.amount = new TextField(30);
      this.status = new TextField(30);
      this.language = new TextField(2);
      this.dateFormat = new TextField(30);
      this.effectDateFormat = new TextField(30);
      this.subject = new TextField(40, 80);
      this.text = new TextArea();
      this.footer1 = new TextArea();
      this.footer2 = new TextArea();
      this.commaDecimal = new ComboField(false);
      this.printer = new TextField(30);
      this.marginTop = new NumberField(3, false);
      this.marginLeft = new NumberField(3, false);
      this.marginBottom = new NumberField(3, false);
      this.marginRight = new NumberField(3, false);
      this.duplex = new CheckBox("Dúplex");
      this.colorOriginal = new CheckBox("Logotipo en color");
      this.owner = ownerIn;
      // Cleared first so the combo ends up with exactly these two options and no base-class items.
      this.commaDecimal.clearItems();
      this.commaDecimal.addItem("Coma", true);
      this.commaDecimal.addItem("Punto", false);
      // setKeyField and addIndexField below name CODIGO and NOMBRE, columns that addFields binds
      // here first.
      Record record = this.getRecord();
      this.addFields(record);
      this.setKeyField("CODIGO");
      this.addIndexField("CODIGO");
      this.addIndexField("NOMBRE");
      // Each lookup links a code field to its name field and the named table, with a Spanish
      // caption as the last argument.
      this.setLookup(this.logo, this.logoName, "LOGOTIPOS", "Logotipo");
      this.setLookup(this.letterhead, this.letterheadName, "MEMBRETES", "Membrete");
      // name, locality and text are required; the second argument is the field's Spanish caption.
      this.setRequired(this.name, "Nombre");
      this.setRequired(this.locality, "Localidad");
      this.setDefault(this.subject, "Información sobre cobros pendientes");
      this.setRequired(this.text, "Texto");
      this.setDefault(this.date, "Fecha");
      this.setDefault(this.total, "Total");
      this.setDefault(this.page, "Página");
      this.setDefault(this.document, "Documento");
      this.setDefault(this.documentDate, "Fecha de documento");
      this.setDefault(this.dueDate, "Fecha de vencimiento");
      this.setDefault(this.amount, "Importe");
      this.setDefault(this.status, "Situación");
      this.setDefault(this.language, "es");
      // Quoted 'de' is literal text and a run of four or more M letters gives the full month name,
      // so dates read as day, "de", month name, "de", year; "dd-MM-yyyy" below gives two-digit day
      // and month joined by hyphens.
      this.setDefault(this.dateFormat, "d 'de' MMMMMMMMMM 'de' yyyy");
      this.setDefault(this.effectDateFormat, "dd-MM-yyyy");
      // Initial value true selects the Coma item, since that item carries true.
      this.setInitialValue(this.commaDecimal, true);
      // Each printer margin inset is converted to millimetres to match the margin section's
      // "(milímetros)" caption.
      Insets margins = PageMetrics.getMargins();
      this.setDefault(this.marginTop, PageMetrics.toMillimetres(margins.top));
      this.setDefault(this.marginLeft, PageMetrics.toMillimetres(margins.left));
      this.setDefault(this.marginBottom, PageMetrics.toMillimetres(margins.bottom));
      this.setDefault(this.marginRight, PageMetrics.toMillimetres(margins.right));
      this.setInitialValue(this.colorOriginal, true);
      // Layout is built last, after every widget and default exists, because the builders place
      // the same field instances.
      this.getBody().add(this.buildMainPanel());
   }

   /**
    * Binds 28 widgets, every one except logoName and letterheadName, each to its record column.
    */
   private void addFields(Record fields) {
      fields.bind("CODIGO", this.code);
      fields.bind("NOMBRE", this.name);
      fields.bind("FECHA", this.date);
      fields.bind("LOCALIDAD", this.locality);
      fields.bind("TOTAL", this.total);
      fields.bind("PAGINA", this.page);
      fields.bind("ASUNTO", this.subject);
      fields.bind("TEXTO", this.text);
      fields.bind("DOCUMENTO", this.document);
      fields.bind("FECHADOC", this.documentDate);
      fields.bind("FECHAVEN", this.dueDate);
      fields.bind("IMPORTE", this.amount);
      fields.bind("SITUACION", this.status);
      fields.bind("LOGOTIPO", this.logo);
      fields.bind("MEMBRETE", this.letterhead);
      fields.bind("LENGUAJE", this.language);
      fields.bind("FFECHA", this.dateFormat);
      fields.bind("FFECHAEF", this.effectDateFormat);
      fields.bind("COMADECIMAL", this.commaDecimal);
      fields.bind("PIE1", this.footer1);
      fields.bind("PIE2", this.footer2);
      fields.bind("IMPRESORA", this.printer);
      fields.bind("DUPLEX", this.duplex);
      fields.bind("PAGMARSUP", this.marginTop);
      fields.bind("PAGMARIZQ", this.marginLeft);
      fields.bind("PAGMARINF", this.marginBottom);
      fields.bind("PAGMARDER", this.marginRight);
      fields.bind("COLORORG", this.colorOriginal);
   }

   /**
    * Code and name share one inline row; the leading spaces in "  Nombre:" give the gap after the
    * code field.
    */
   private FormPanel2 buildHeaderPanel() {
      FormPanel2 panel = new FormPanel2();
      panel.setBorder(new SectionBorder());
      panel.addInline("Código:", this.code);
      panel.addInline("  Nombre:", this.name);
      return panel;
   }

   /**
    * Logo and letterhead each show code and name side by side; the separators split the captions
    * into groups of two lookups, four page captions and five document-line captions.
    */
   private FormPanel2 buildDataPanel() {
      FormPanel2 panel = new FormPanel2();
      panel.setBorder(new SectionBorder());
      panel.addCompositeRow("Logotipo:", this.logo, this.logoName);
      panel.addCompositeRow("Membrete:", this.letterhead, this.letterheadName);
      panel.addSeparator(4);
      panel.addRow("Fecha:", this.date);
      panel.addRow("Localidad:", this.locality);
      panel.addRow("Total:", this.total);
      panel.addRow("Página:", this.page);
      panel.addSeparator(4);
      panel.addRow("Documento:", this.document);
      panel.addRow("Fecha de documento:", this.documentDate);
      panel.addRow("Fecha de vencimiento:", this.dueDate);
      panel.addRow("Importe:", this.amount);
      panel.addRow("Situación:", this.status);
      return panel;
   }

   /**
    * Stacks four bordered sections in one column: printer with duplex, margins, localization and
    * the colour option.
    */
   private JPanel buildMarginsPanel() {
      FormPanel2 printerPanel = new FormPanel2();
      printerPanel.setBorder(new SectionBorder());
      printerPanel.addRow("Impresora por defecto:", this.printer);
      printerPanel.append(this.duplex);
      FormPanel2 marginsPanel = new FormPanel2();
      marginsPanel.setBorder(new SectionBorder("Márgenes (milímetros)"));
      // Margins appear in the order top, bottom, left, right, not in the order the fields are
      // declared.
      marginsPanel.addInline("Superior:", this.marginTop);
      marginsPanel.addInline(" Inferior:", this.marginBottom);
      marginsPanel.addInline(" Izquierdo:", this.marginLeft);
      marginsPanel.addInline(" Derecho:", this.marginRight);
      FormPanel2 localePanel = new FormPanel2();
      localePanel.setBorder(new SectionBorder("Localización"));
      localePanel.addRow("Lenguaje:", this.language);
      localePanel.addRow("Formato de fecha:", this.dateFormat);
      localePanel.addRow("Formato de fecha de efectos:", this.effectDateFormat);
      localePanel.addRow("Coma decimal:", this.commaDecimal);
      FormPanel2 colorPanel = new FormPanel2();
      colorPanel.setBorder(new SectionBorder());
      colorPanel.addRow(this.colorOriginal);
      BoxPanel column = new BoxPanel(true);
      column.add(printerPanel);
      column.add(marginsPanel);
      column.add(localePanel);
      // Only this last section is added with the extra argument 1.
      column.add(colorPanel, 1);
      return column;
   }

   /**
    * Each footer TextArea sits under its caption in a BorderLayout; the two panels go into a
    * SplitPanel with resize weight 0.5.
    */
   private JComponent buildFootersPanel() {
      JPanel firstPanel = new JPanel(new BorderLayout());
      firstPanel.add(new JLabel(" Pie 1:"), "North");
      firstPanel.add(this.footer1, "Center");
      JPanel secondPanel = new JPanel(new BorderLayout());
      secondPanel.add(new JLabel(" Pie 2:"), "North");
      secondPanel.add(this.footer2, "Center");
      SplitPanel split = new SplitPanel(true, firstPanel, secondPanel);
      split.setResizeWeight(0.5);
      return split;
   }

   /**
    * Header with code and name goes North and the tabs fill the Center, in the order Datos,
    * Márgenes y localización, Pies, Textos.
    */
   private JComponent buildMainPanel() {
      JPanel mainPanel = new JPanel(new BorderLayout());
      JLabel textLabel = new JLabel(" Texto de la carta:");
      // EmptyBorder arguments are top, left, bottom, right, so this adds 4 pixels above the label
      // to separate it from the subject field.
      textLabel.setBorder(new EmptyBorder(4, 0, 0, 0));
      BoxPanel textsPanel = new BoxPanel(true);
      textsPanel.add(new JLabel(" Asunto para el e-mail:"));
      textsPanel.add(this.subject);
      textsPanel.add(textLabel);
      // The letter text is the only item in this column added with the extra argument 1.
      textsPanel.add(this.text, 1);
      TabbedPane tabs = new TabbedPane();
      tabs.addTab("Datos", this.buildDataPanel());
      tabs.addTab("Márgenes y localización", this.buildMarginsPanel());
      tabs.addTab(" Pies ", this.buildFootersPanel());
      tabs.addTab("Textos", textsPanel);
      mainPanel.add(this.buildHeaderPanel(), "North");
      mainPanel.add(tabs, "Center");
      return mainPanel;
   }
}
