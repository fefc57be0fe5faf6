/*
 * Builds a panel for a TicketBAI send result: the constructor puts the context's field values, an
 * optional identifier field and two XML holders into a Record, and passes it to context.run with
 * the field names joined as CSV. The toolbar buttons then save the sent or response XML from those
 * holders to a chosen file, named from the invoice id in the sent XML, gunzipping content that
 * starts with the gzip header.
 */
package accounting;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.xml.parsers.DocumentBuilder;

import lib.util.CurrentSupplier;
import lib.util.ObjectHolder;
import lib.util.SystemInfo;
import lib.util.TextUtil;

/**
 * Panel con el resultado de un envío TicketBAI.
 * Tiene botones para guardar el XML enviado y el XML de respuesta.
 */
public class XmlViewPanel extends JPanel {

  private TextField tbaiId;

  TextArea display= new TextArea(9, 9);

  DocumentBuilder documentBuilder= XmlResponse.newDocumentBuilder();

  private ObjectHolder sentXmlHolder;
  private ObjectHolder responseXmlHolder;

  public XmlViewPanel(ReportContext context, String agente) {
    this(context, agente, true);
  }

  public XmlViewPanel(ReportContext context, String agente, boolean hasIdentifier) {
    super(new BorderLayout());
    sentXmlHolder= new ObjectHolder();
    // The response holder is a ReportCallback bound to this panel, unlike the plain sent holder.
    responseXmlHolder= new ReportCallback(this);
    if (hasIdentifier) {
      tbaiId= new TextField(39);
      // When hasIdentifier is false, tbaiId stays null, so fillTemplate adds no TBAI entry and
      // buildToolbar adds no identifier field.
      context.addField(tbaiId, false);
    }
    fillTemplate(context, agente);
    buildToolbar();
  }

  private void fillTemplate(ReportContext context, String agente) {
    // The display is registered as the context's supplier before the report runs.
    context.setSupplier(display, null);
    Record rcont= new Record();
    String[] nombres= context.getFieldNames();
    // Copies each context value into the record under its field name.
    for (String nombre: nombres) {
      rcont.put(nombre, context.getValues().get(nombre));
    }
    if (tbaiId != null) {
      rcont.put("TBAI", tbaiId);
    }
    // The XMLENV and XMLRES keys give the report access to the two holders.
    rcont.put("XMLENV", sentXmlHolder);
    rcont.put("XMLRES", responseXmlHolder);
    context.run(TextUtil.joinCsv(nombres), rcont, agente);
  }

  /** La toolbar en la parte superior con los botones de guardado de los XML. */
  private void buildToolbar() {
    display.setEditable(false);
    final ActionButton saveSent= new ActionButton("Envío XML", Icons.SAVE, false);
    final ActionButton saveReceived= new ActionButton("Respuesta", Icons.SAVE, false);
    saveSent.addActionListener((evt) -> {
      saveXml(sentXmlHolder);
    });
    saveReceived.addActionListener((evt) -> {
      saveXml(responseXmlHolder);
    });
    JPanel toolBar= new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 4));
    toolBar.add(saveSent);
    toolBar.add(saveReceived);
    if (tbaiId != null) {
      FormPanel2 fp= new FormPanel2();
      fp.setBorder(new EmptyBorder(1, 0, 0, 0));
      fp.addLabeled("  Identificador:", tbaiId);
      toolBar.add(fp);
    }
    add(toolBar, BorderLayout.NORTH);
    add(display, BorderLayout.CENTER);
  }

  private void saveXml(CurrentSupplier fld) {
    // Both holders must hold byte arrays; nothing is saved unless the sent XML exists too, because
    // the file name is built from it.
    final byte[] xres= (byte[]) fld.getObject();
    byte[] xsent= (byte[]) sentXmlHolder.getObject();
    if (xres == null || xsent == null) {
      return;
    }
    try {
      XmlResponse xrDoc= new XmlResponse(documentBuilder, xsent);
      // An identity check picks the label, giving for example "TBAI_envío_<invoice id>.xml" for
      // the sent XML.
      String type= fld == sentXmlHolder ? "envío" : "respuesta";
      EmailMessage infoPanel= new EmailMessage();
      infoPanel.setTitle("Guardar " + type + " XML");
      infoPanel.setFilter("xml");
      infoPanel.setFileName("TBAI_" + type + "_" + TicketBaiConfig.getInvoiceId(xrDoc) + ".xml");
      if (infoPanel.showSave(this)) {
        InputStream src= gunzipIfNeeded(xres); // Puede venir comprimido con gzip
        try (OutputStream dst= new FileOutputStream(infoPanel.getSelectedFile())) {
          byte[] buffer= new byte[4096];
          int len;
          // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
          while ((len= src.read(buffer)) != -1) {
            dst.write(buffer, 0, len);
          }
        }
        finally {
          // Closes the source even when writing fails; the output stream is closed by
          // try-with-resources.
          src.close();
        }
      }
    }
    catch (Exception ex) {
      SystemInfo.showError(ex);
    }
  }

  /** Devuelve un stream con el contenido, descomprimiéndolo si está en gzip. */
  private static InputStream gunzipIfNeeded(byte[] input) throws IOException {
    InputStream result= new ByteArrayInputStream(input);
    // Header magic de gzip
    if ((input[0] & 0xFF) == 0x1f && (input[1] & 0xFF) == 0x8b) {
      result= new GZIPInputStream(result);
    }
    return result;
  }

}
