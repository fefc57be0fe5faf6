/*
 * Options dialog for the journal listing. It lays out filter, print-option and page fields in
 * three bordered sections and adds the owner's own panel below them. It then binds each field to a
 * key of the parameter record, and JournalReport.queryEntries, JournalPage and JournalRowSource
 * read those same keys (FECHAINI, TOTALIZAR, OBSERV, DOCASIENTOS and the rest), so a key renamed
 * here must be renamed there as well. Page defaults come from the owner: its title, the current
 * date, page 1 and the configured left margin.
 */
package accounting;

import lib.util.ValueField;
import lib.util.XDate;

class JournalOptionsDialog extends JobFrame {
  final JournalReport owner;
  private TextField titleField = new TextField(40);
  private DateField dateField = new DateField();
  private NumberField startPageField = new NumberField(5);
  private NumberField marginField = new NumberField(3);
  private DateField dateFromField = new DateField();
  private DateField dateToField = new DateField();
  private TextField diaryTypeField = new NumberField(2);
  private TextField diaryNameField = new TextField(30);
  private CheckBox splitDaysCheck = new CheckBox("Separar páginas por días");
  private CheckBox totalizeCheck = new CheckBox("Totalizar asientos");
  private CheckBox observationsCheck = new CheckBox("Incluir observaciones apuntes");
  private CheckBox indicateDiaryCheck = new CheckBox("Indicar tipo de diario");
  private CheckBox documentNumberCheck = new CheckBox("Indicar nº de archivo");
  private CheckBox selectionCheck = new CheckBox("Incluir selección en listado");

  JournalOptionsDialog(JournalReport owner) {
    super(owner);
    this.owner = owner;
    buildLayout();
    storeParameters();
  }

  private void buildLayout() {
    FormPanel2 p7 = new FormPanel2();
    p7.setBorder(new SectionBorder());
    p7.addRow("Fecha inicio:", dateFromField, "  Fecha fin:");
    p7.append(dateToField);
    p7.addPairRow("Tipo diario:", diaryTypeField, diaryNameField);

    FormPanel2 p6 = new FormPanel2();
    p6.setBorder(new SectionBorder());
    p6.addFullRow(splitDaysCheck);
    p6.addFullRow(totalizeCheck);
    p6.addFullRow(observationsCheck);
    p6.addFullRow(indicateDiaryCheck);
    p6.addFullRow(documentNumberCheck);
    p6.addFullRow(selectionCheck);

    FormPanel2 p0 = new FormPanel2();
    p0.setBorder(new SectionBorder("Opciones de página"));
    p0.addLabeledRow("Título:", titleField);
    p0.addRow("Fecha:", dateField, "  Página inicio:");
    p0.append(startPageField);
    p0.addRow("Margen:", marginField, "milímetros a la izquierda");

    // Sections stack top to bottom: date and diary filter, print options, page options, then the
    // owner's panel.
    BoxPanel p = new BoxPanel(true);
    p.add(p7);
    p.add(p6);
    p.add(p0);
    p.add(owner.createPanel(true));
    getContentPane().add(p);
  }

  private void storeParameters() {
    Record pars = getParameters();
    pars.bind("FECHAINI", dateFromField);
    pars.bind("FECHAFIN", dateToField);
    pars.bind("DIARIO", diaryTypeField);
    pars.bind("NOMBRE", diaryNameField);
    pars.bind("SPAGDIAS", splitDaysCheck);
    pars.bind("TOTALIZAR", totalizeCheck);
    pars.bind("OBSERV", observationsCheck);
    pars.bind("INDICARIO", indicateDiaryCheck);
    pars.bind("DOCASIENTOS", documentNumberCheck);
    pars.bind("SELECCION", selectionCheck);
    pars.bind("TITULO", titleField);
    pars.bind("FECHAINF", dateField);
    pars.bind("PAGINI", startPageField);
    pars.bind("MARGENIZQ", marginField);
    // The diary type code and its name field are tied together through a lookup on the TDIARIOS
    // table.
    linkLookup(diaryTypeField, diaryNameField, "TDIARIOS", "Tipo Diario");
    setDefault(titleField, owner.getTitle());
    setDefault(dateField, XDate.CURRENT);
    setDefault(startPageField, Integer.valueOf(1));
    // The left margin, in millimetres per its label, defaults to the accounting parameters' value
    // and reaches HeaderedPage as MARGENIZQ.
    setDefault(marginField, Integer.valueOf(owner.params.getDefaultMargin()));
  }
}
