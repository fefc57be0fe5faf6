package accounting;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * Panel con un formulario que se desplaza verticalmente.
 * El formulario se construye dinámicamente añadiéndole componentes.
 *
 * Consta de un panel con GridBagLayout que contiene todos los componentes (las filas del grid), con un ancho
 * fijado al ancho del viewport.
 * Se coloca en un panel cuyo layout es BorderLayout para que se ocupe todo el ancho 
 * independientemente de la altura del contenido.
 * Y a su vez, dicho panel es el contenido del ScrollPane.
 */
public class ScrollFormPanel extends JPanel {

  final FormOwner owner;
  final String title;

  final JPanel formPanel;
  private   final JPanel wrapper;
  private   final GridBagConstraints constraints;

  final ScrollPane scrollPane;
  boolean needsScrollReset = true;

  protected ScrollFormPanel(FormOwner owner, String title) {
    super(new BorderLayout());

    this.owner = owner;
    this.title = title;

    // gridx 0, weightx 1 and HORIZONTAL fill make every row span the full width. gridy is advanced
    // by addComponent.
    this.constraints = new GridBagConstraints(
      0, 0, 1, 1, 1.0d, 0.0d, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
      new Insets(0, 0, 0, 0), 0, 0
    );
    this.wrapper = new JPanel(new BorderLayout());
    this.formPanel = new JPanel(new GridBagLayout());
    // NORTH keeps the form at its preferred height while the wrapper fills the viewport width.
    wrapper.add(formPanel, BorderLayout.NORTH);

    scrollPane = new ScrollPane(wrapper);
    scrollPane.setBorder(null);
    // No horizontal scrolling; the resize listener keeps the form as wide as the viewport.
    scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    // An always-visible vertical bar keeps the viewport width fixed whether or not the content
    // overflows.
    scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
    final JScrollBar myScrollBar = scrollPane.getVerticalScrollBar();
    myScrollBar.setFocusable(false);
    // Scroll step of 30 pixels per unit.
    myScrollBar.setUnitIncrement(30);

    // Un listener para ajustar el ancho del formulario al ancho del viewport.
    ViewportResizeListener viewportListener= new ViewportResizeListener(this, owner);
    scrollPane.addComponentListener(viewportListener);
    formPanel.addComponentListener(viewportListener);

    // Un listener por si hay que hacer reset del scroll.
    addComponentListener(new ScrollResetListener(this, owner, myScrollBar));

    add(scrollPane, BorderLayout.CENTER);
  }

  /**
   * Añade el componente al panel grid en la siguiente fila.
   *
   * @param comp el componente a añadir.
   */
  protected void addComponent(JComponent comp) {
    formPanel.add(comp, constraints);
    // The same constraints object is reused for every row. This works because GridBagLayout copies
    // the constraints on add, so later gridy changes don't move earlier rows.
    ++constraints.gridy;
  }

  /** Añade el sub-formulario como panel (con espaciado antes y después). */
  protected void addSpacedPanel(FormPanel2 fp) {
    addSpacer();
    JPanel panel= new JPanel(new BorderLayout());
    panel.add(fp, BorderLayout.WEST);
    addComponent(panel);
    addSpacer();
  }

  protected void addSpacer() {
    addComponent(new JLabel(" "));
  }

  /** Añade un título en negrita al formulario. */
  protected void addHeading(String title) {
    JLabel jl= new JLabel(title);
    jl.setBorder(new EmptyBorder(12, 4, 6, 4));
    // The derived font is cached on owner.host and shared by every panel. It is bold at 1.1 times
    // the label size, so 12pt becomes 13.2pt.
    if (owner.host.headingFont == null) {
      Font font= jl.getFont();
      owner.host.headingFont= font.deriveFont(Font.BOLD, font.getSize2D() * 1.1f);
    }
    jl.setFont(owner.host.headingFont);
    addComponent(jl);
  }

  /** Añade al formulario un campo de texto con un título en negrita. */
  protected MemoField addLabeledTextArea(String id, String title, String text) {
    MemoField ta= owner.createMemoField(id, title, text);
    addHeading(title);
    addComponent(ta);
    return ta;
  }

  protected MemoField addSection(String id, String title, String text) {
    return addLabeledTextArea(id, title, text);
  }

  /** Crea un panel para un formulario ordenado por filas y columnas. */
  protected FormPanel2 newGrid() {
    FormPanel2 fp= new FormPanel2();
    fp.reset();
    return fp;
  }

  /** Añade un título en negrita al grid. */
  protected void addCellLabel(FormPanel2 fp, String title, int column) {
    JLabel lbl= new JLabel(title, SwingConstants.CENTER);
    // Cached on owner.host like the heading font, bold at the same size.
    if (owner.host.labelFont == null) {
      Font font= lbl.getFont();
      owner.host.labelFont= font.deriveFont(Font.BOLD, font.getSize2D());
    }
    lbl.setFont(owner.host.labelFont);
    fp.place(lbl, column, 2, 2);
  }

  /** Añade un título en negrita al grid. */
  protected void addBoldCellLabel(FormPanel2 fp, String title) {
    addCellLabel(fp, title, 1);
  }

  protected void addYearTotals(FormPanel2 fp, String title) {
    int year= owner.host.report.getYear();
    int previousYear= owner.host.report.getYear() - 1;
    addBoldCellLabel(fp, title);
    addBoldCellLabel(fp, "Importe " + year);
    addBoldCellLabel(fp, "Importe " + previousYear);
    fp.nextRow();
  }

  protected void addLabeledField(FormPanel2 fp, String title, AmountField field) {
    addRightLabel(fp, title);
    addCellComponent(fp, field);
    fp.nextRow();
  }

  protected void addLabeledPair(FormPanel2 fp, String title, AmountField fld1, AmountField fld2) {
    addRightLabel(fp, title);
    addCellComponent(fp, fld1);
    addCellComponent(fp, fld2);
    fp.nextRow();
  }

  /** Añade una etiqueta alineada a la derecha al grid. */
  protected void addRightLabel(FormPanel2 fp, String title) {
    fp.place(new JLabel(title, SwingConstants.RIGHT), 2, 2);
  }

  /** Añade el componente al grid. */
  protected void addCell(FormPanel2 fp, JComponent comp, int column) {
    fp.place(comp, column, 2, 2);
  }

  /** Añade el componente al grid. */
  protected void addCellComponent(FormPanel2 fp, JComponent comp) {
    addCell(fp, comp, 1);
  }

  /** Añade una fila con un espaciador al grid. */
  protected void addSpacerCell(FormPanel2 fp, int column) {
    // The spacer takes a row of its own, because the current row is closed both before and after
    // it.
    fp.nextRow();
    fp.placeText(" ", column, 0, 2);
    fp.nextRow();
  }

  @Override public Dimension getPreferredSize() {
    // Width is the form's minimum width plus the scroll bar width, so the bar never covers
    // content. Height is fixed at 500 and the rest scrolls.
    Dimension dim= formPanel.getMinimumSize();
    dim.width += scrollPane.getVerticalScrollBar().getWidth();
    dim.height= 500;
    return dim;
  }

}
