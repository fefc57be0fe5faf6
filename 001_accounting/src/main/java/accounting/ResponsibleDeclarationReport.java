/*
 * Builds a fixed declaration as a queue of rows at construction, then deals them out page by page.
 * The constructor defines a PageCanvas layout whose named fields (title, plain text, text beside
 * the QR code, bullet with description, spacer) also drive wrapText. It then fills the rows
 * through add helpers that wrap each paragraph to its field's width. createPage drains the rows
 * into a fresh canvas copied from that layout until the queue empties or the page fills. It places
 * the QR label once, beside the first QR-text row. Rows are removed as they are drawn, so each row
 * appears on exactly one page.
 */
package accounting;

import java.awt.Rectangle;
import java.text.SimpleDateFormat;
import java.util.LinkedList;

/**
 * Lays out the responsible declaration of the billing system, with a QR code
 * linking to the other versions of the declaration.
 */
public class ResponsibleDeclarationReport extends PageSource {

  /**
   * Side of the square QR label. The same value reserves the gap after the TEXTOQR field and
   * offsets the label from the canvas's right edge.
   */
  private static final int QR_SIZE = 80;

  /**
   * Template that holds every field name. Each row is a copy with one text field set, and a
   * description row may also set PUNTO, so an untouched copy means a blank row.
   */
  private Record rowFactory;
  /**
   * Queue of pending Record rows. The add helpers append to it and createPage removes from the
   * front; it is a raw type, so entries are cast back to Record.
   */
  private LinkedList rows;
  private PageCanvas layout;
  /**
   * Set to null once it has been added to a page, so later QR-text rows do not place it again.
   */
  private QrCodeLabel qrCode;

  public ResponsibleDeclarationReport() {
    super(ResponsibleDeclarationType.pageBounds());

    rowFactory = new Record("TITULO", "TEXTO", "TEXTOQR", "PUNTO", "DESCRIP");
    rows = new LinkedList();
    qrCode = new QrCodeLabel(0, 0, QR_SIZE, QR_SIZE, false, "Otras versiones:", "", "https://www.empresa.example/cont4/dr/");

    // Order matters: fillDeclaration wraps text through layout.wrapText, so the layout must exist
    // first.
    buildLayout();
    fillDeclaration();
  }

  private void buildLayout() {

    PageCanvas canvas = layout = new PageCanvas(getSize(), FontStyle.BODY);
    canvas.addField("TITULO", FontStyle.TITLE);
    canvas.newRow();
    canvas.addField("TEXTO");
    canvas.newRow();
    canvas.addField("PUNTO", new AccountFormat("-"));
    canvas.endColumn();
    canvas.addField("DESCRIP");
    canvas.newRow();
    canvas.addField("TEXTOQR");
    canvas.endColumn();
    canvas.addSpace(QR_SIZE);
    canvas.newRow();
    // ESPACIO is not a field of the row template; createPage draws it for each row whose fields
    // are all empty.
    canvas.addField("ESPACIO", FontStyle.SPACER);
    canvas.newRow();
  }

  private String formatDate() {
    // Uses the JVM default locale, so the month name follows that locale rather than being fixed.
    return new SimpleDateFormat("d 'de' MMMMMMMMMM 'de' yyyy").format(Messages.currentDate);
  }

  private void fillDeclaration() {

    addTitle("DECLARACIÓN RESPONSABLE DEL SISTEMA INFORMÁTICO DE FACTURACIÓN");

    // These TEXTOQR paragraphs are the only text beside the QR code; the first of their rows
    // triggers the label's placement in createPage.
    addQrText("En Villaejemplo, a " + formatDate() + ".");
    addQrText("Por medio de la presente, la entidad productora de software\nEJEMPLO SOFTWARE SA, con NIF nº B00000000 y domicilio en\ncalle Ejemplo, 1, 00000 Villaejemplo (Provincia), España,");

    addBlankRow();
    addBlankRow();
    addTitle("CERTIFICA:");
    addText("Que el sistema de facturación Cont4 ®, versión " + ResponsibleDeclarationType.VERSION
        + ", desarrollado por " + "EJEMPLO SOFTWARE SA"
        + ", cumple íntegramente con lo dispuesto en el artículo 29.2.j) de la Ley 58/2003, de 17 de diciembre, General Tributaria, en el Reglamento que establece los requisitos que deben adoptar los sistemas y programas informáticos que soporten los procesos de facturación de empresarios y profesionales, y la estandarización de formatos de los registros de facturación, aprobado por el Real Decreto 1007/2003, de 5 de diciembre, y la Orden HAC/1177/2024, de 17 de octubre.");

    addBlankRow();
    addBlankRow();
    addTitle("DATOS IDENTIFICATIVOS DE LA ENTIDAD PRODUCTORA:");
    addDescriptionItems("Razón social: EJEMPLO SOFTWARE SA");
    addDescriptionItems("NIF: B00000000");
    addDescriptionItems("Dirección: calle Ejemplo, 1, 00000 Villaejemplo (Provincia), España");
    addDescriptionItems("Teléfono de contacto: 000 000 000");
    addDescriptionItems("Correo electrónico: soft@empresa.example");
    addDescriptionItems("Sitio web: https://www.empresa.example");

    addBlankRow();
    addBlankRow();
    addTitle("DETALLES DEL SISTEMA INFORMÁTICO:");
    addDescriptionItems("Nombre del sistema informático: Cont4");
    addDescriptionItems("Sitio web: https://www.empresa.example/cont4/");
    addDescriptionItems("Código identificador del sistema informático: 00");
    addDescriptionItems("Versión: " + ResponsibleDeclarationType.VERSION);
    addDescriptionItems("Tipo de software: facturación");
    addDescriptionItems("Requisitos de instalación: sistema operativo de 64 bits Windows, MacOS, o Linux");
    addDescriptionItems("Declaraciones responsables anteriores: https://www.empresa.example/cont4/dr/");

    addBlankRow();
    addText("Cont4 puede funcionar en modo monousuario y también como cliente/servidor. En este último caso el sistema puede estar instalado en varios ordenadores (servidor y clientes).");
    addText(
        "Cont4 puede ser usado por varios obligados tributarios, o por un mismo usuario para dar soporte a la facturación de varios obligados tributarios, pudiendo tener cada uno de de ellos una configuración de envío tributario distinta:");
    addDescriptionItems("VERI*FACTU");
    addDescriptionItems("TicketBAI  (para las Haciendas Forales de Euskadi)");
    addDescriptionItems("SII  (Suministro Inmediato de Información)");
    addDescriptionItems("SII y TicketBAI");

    addBlankRow();
    addBlankRow();
    addTitle("Versiones de Cont4:");
    addText(
        "Cont4 se distribuye en tres versiones (contabilidad, facturación y gestión). Estas versiones sólo se diferencian en funcionalidades que no afectan ni alteran los requisitos obligatorios regulados en el Reglamento y la Orden Ministerial. Por ello, todas comparten esta misma declaración responsable.");
  }

  /**
   * A title is always followed by one blank row. Together with the closing blank of the previous
   * paragraph, two explicit addBlankRow calls give three spacer rows before each heading.
   */
  private void addTitle(String title) {

    Record row = rowFactory.copy();
    row.put("TITULO", title);
    rows.add(row);
    addBlankRow();
  }

  private void addText(String value) {
    addListItems("TEXTO", value);
  }

  private void addQrText(String value) {
    addListItems("TEXTOQR", value);
  }

  /**
   * Adds one row per line returned by wrapText, then one blank row to close the paragraph, so a
   * value wrapping to three lines yields four rows.
   */
  private void addListItems(String field, String value) {
    for (String item : (LinkedList<String>) layout.wrapText(field, value)) {
      Record row = rowFactory.copy();
      row.put(field, item);
      rows.add(row);
    }
    addBlankRow();
  }

  /**
   * Only the first wrapped line gets the "-" bullet, so continuation lines carry no mark. No blank
   * row follows, which keeps consecutive items adjacent.
   */
  private void addDescriptionItems(String value) {

    boolean first = true;
    for (String item : (LinkedList<String>) layout.wrapText("DESCRIP", value)) {
      Record row = rowFactory.copy();
      row.put("DESCRIP", item);
      if (first) {
        row.put("PUNTO", "-");
        first = false;
      }
      rows.add(row);
    }
  }

  /**
   * A copy with no field set, which createPage renders as the ESPACIO spacer.
   */
  private void addBlankRow() {
    rows.add(rowFactory.copy());
  }

  @Override
  public PageBox createPage(int i) {

    // The index is ignored: each call continues from where the previous call stopped in rows.
    PageBox box = newPage();
    PageCanvas canvas = new PageCanvas(layout);
    // Stays false when only spacer rows were drawn; such a page is returned as null rather than as
    // a box.
    boolean wrote = false;
    box.add(canvas);
    // The space check runs before each row, so a row is removed from the queue only while the
    // canvas still has room.
    while (!rows.isEmpty() && canvas.remainingSpace() > 0) {
      Record row = (Record) rows.removeFirst();
      if (!row.isEmpty("TITULO")) {
        canvas.addField("TITULO", row.get("TITULO"));
        wrote = true;
      } else if (!row.isEmpty("TEXTO")) {
        canvas.addField("TEXTO", row.get("TEXTO"));
        wrote = true;
      } else if (!row.isEmpty("TEXTOQR")) {
        if (qrCode != null) {
          // Puts the label's right edge at the canvas width and its top 10 units below the current
          // line, beside the QR-text lines that follow.
          Rectangle bounds = qrCode.getBounds();
          bounds.x = canvas.getSize().width - QR_SIZE;
          bounds.y = canvas.getCurrentY() + 10;
          box.add(qrCode);
          qrCode = null;
        }
        canvas.addField("TEXTOQR", row.get("TEXTOQR"));
        wrote = true;
      } else if (!row.isEmpty("DESCRIP")) {
        canvas.addField("PUNTO", row.get("PUNTO"));
        canvas.addField("DESCRIP", row.get("DESCRIP"));
        wrote = true;
      } else
        canvas.addSpacer("ESPACIO");
      canvas.endRow();
    }
    return wrote ? box : null;
  }

}
