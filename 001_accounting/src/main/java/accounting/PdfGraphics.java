/*
 * Implements Graphics2D by turning drawing calls into PDF content-stream operators, which are
 * compressed through a deflater into an in-memory buffer and handed to the page when the root
 * object is disposed. The public constructor flips the y axis so callers draw with a top-left
 * origin, then records that flip as the saved base state. Every later transform pushes a q level
 * counted in stateDepth, and restoreState pops those levels with Q. Objects from create share the
 * parent's deflater, clip to their own rectangle and pop only their own levels on dispose. A text
 * run stays inside one BT…ET object until a non-text operation, a font change or a state restore
 * calls endText.
 */
package accounting;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.text.AttributedCharacterIterator;
import java.util.Map;
import java.util.function.Consumer;
import java.util.zip.DeflaterOutputStream;
import lib.util.SystemInfo;

public final class PdfGraphics extends Graphics2D {
  private static final Charset WIN_ANSI = Charset.forName("windows-1252"); // /Encoding /WinAnsiEncoding de las letras
  /**
   * Holds the PdfWriter that provides shared resources such as ExtGState and image references; it
   * is read through resources() and passed by reference to child objects.
   */
  private final WeakReference resourcesRef;
  private final PdfPage page;
  private final PdfWriter2 writer;
  private final ByteArrayOutputStream buffer; // null if child Graphics
  /**
   * Receives every operator. dispose sets it to null, which makes later dispose calls return
   * early. Children use the parent's instance, so their output lands in the parent's stream at the
   * point where they draw.
   */
  private DeflaterOutputStream deflater;
  /**
   * Called at the start of dispose, before the graphics state is unwound, so the callback can
   * still write to the stream; null for child objects.
   */
  private final Consumer onDispose;
  private final int width, height;
  /**
   * stateDepth counts the q operators written by transform and not yet matched by Q; savedDepth is
   * the depth at the last saveState, the floor that setTransform unwinds to.
   */
  private int savedDepth, stateDepth = 0;

  // currentTransform is transform since last saveState()
  // savedTransform is the transform in effect at the last saveState()
  private AffineTransform savedTransform, currentTransform;

  private Color color, background;
  private BasicStroke stroke = new BasicStroke(1);
  private Rectangle clipBounds; // does not include savedTransform
  /**
   * True between a written BT and its ET; showText opens a text object when it is needed and
   * endText closes it.
   */
  private boolean inText = false;
  private Font font;

  /**
   * Reference fonts at size 10, used only by fontTransform to compute the plain-to-bold width
   * ratio.
   */
  private static final Font plainFont = FontStyle.latin(Font.PLAIN, 10).font();
  private static final Font boldFont = FontStyle.latin(Font.BOLD, 10).font();
  private static final Font monoPlainFont = FontStyle.mono(Font.PLAIN, 10).font();
  private static final Font monoBoldFont = FontStyle.mono(Font.BOLD, 10).font();

  public PdfGraphics(int width, int height, PdfWriter resources, PdfPage page, PdfWriter2 writer,
      Consumer<PdfGraphics> onDispose) {
    currentTransform = new AffineTransform();
    this.width = width;
    this.height = height;
    resourcesRef = new WeakReference(resources);
    this.page = page;
    this.clipBounds = new Rectangle(0, 0, width, height);
    this.writer = writer;
    this.buffer = new ByteArrayOutputStream();
    this.deflater = new DeflaterOutputStream(this.buffer);
    this.color = Color.black;
    this.background = Color.white;
    this.onDispose = onDispose;
    // Maps top-left, y-down user space onto PDF's bottom-left, y-up space: with a height of 800,
    // user (0,0) lands at PDF (0,800). This writes the first q, so stateDepth becomes 1.
    transform(new AffineTransform(1, 0, 0, -1, 0, height));
    // Makes the flip the saved base: savedDepth becomes 1 and currentTransform resets to identity,
    // so getTransform and setTransform never expose or undo the flip.
    saveState();
  }

  private PdfGraphics(int x, int y, int width, int height, PdfGraphics parent) {
    // The child's starting matrix is the parent's full matrix, saved times current, so the child
    // draws exactly where the parent would at this moment.
    currentTransform = new AffineTransform(parent.savedTransform);
    currentTransform.concatenate(parent.currentTransform);
    this.width = width;
    this.height = height;
    resourcesRef = parent.resourcesRef;
    page = parent.page;
    clipBounds = new Rectangle(0, 0, width, height);
    writer = parent.writer;
    buffer = null;
    deflater = parent.deflater;
    color = parent.color;
    background = parent.background;
    font = parent.font;
    onDispose = null;
    // The translation writes a q that the child's own stateDepth counts, so the child's dispose
    // pops back to the parent's graphics state.
    translate(x, y);
    // Clips to the child's rectangle in its own translated coordinates; W n sets the clip without
    // painting the path.
    write("0 0 " + width + " " + height + " re W n\n"); // "re" does not adjust currentPoint
    saveState();
  }

  /**
   * Folds currentTransform into savedTransform and resets it to identity, so later getTransform
   * results are relative to this point.
   */
  private void saveState() {
    savedDepth = stateDepth;
    savedTransform = new AffineTransform(currentTransform);
    currentTransform = new AffineTransform();
  }

  private void endText() {
    if (inText) {
      inText = false;
      write("ET\n");
    }
  }

  private void write(String string) {
    PdfWriter2.writeString(deflater, string);
  }

  private static String formatNumber(double value) {
    // Rounds to three decimal places; the result ends with a space
    int denom = 1000;
    long round = Math.round(value * denom);
    StringBuilder result = new StringBuilder();
    if (round < 0) {
      result.append('-');
      round = -round;
    }
    // Adding denom keeps the leading zeros of the fraction: 0.05 gives round 50 and frac 1050.
    int frac = denom + (int)(round % denom);
    result.append(round / denom);
    if (frac != denom) {
      // There's a non-zero fraction
      while (frac % 10 == 0) frac = frac / 10;
      int period = result.length();
      result.append(frac);
      // The leading 1 of frac is overwritten by the decimal point. 1.5 builds "1", then "115",
      // then "1.5". -0.25 builds "-0125", then "-0.25". A whole value such as 2.0 skips this
      // branch and gives "2 ".
      result.setCharAt(period, '.');
    }
    result.append(' ');
    return result.toString();
  }

  private void restoreState(int depth) {
    // Closes any open text object first, because graphics-state operators belong outside BT…ET;
    // then writes one Q per level above depth.
    endText();
    while (stateDepth > depth) {
      write("Q\n");
      --stateDepth;
    }
  }

  @Override
  public void dispose() {
    if (deflater == null) return;
    if (onDispose != null) onDispose.accept(this);
    // Depth 0 pops every level this object pushed, including the y-axis flip for the root, so the
    // stream ends balanced.
    restoreState(0);
    if (buffer != null) {
      try {
        // Closing the deflater finishes the compressed data. Only the root owns a buffer, so
        // children leave the shared deflater open.
        deflater.close();
        page.addContentStream(writer, buffer.toByteArray());
      } catch (IOException e) {
        throw SystemInfo.unchecked(e);
      }
    }
    deflater = null;
  }

  @Override
  public Graphics create() {
    return create(0, 0, width, height);
  }

  @Override
  public Graphics create(int x, int y, int w, int h) {
    return new PdfGraphics(x, y, w, h, this);
  }

  @Override
  public void translate(int x, int y) {
    translate((double)x, (double)y);
  }

  @Override
  public void translate(double x, double y) {
    transform(AffineTransform.getTranslateInstance(x, y));
  }

  @Override
  public Color getColor() {
    return color;
  }

  @Override
  public void setColor(Color value) {
    // An equal color writes nothing, so repeated calls add no operators. value must be non-null
    // because its alpha is read.
    if (!this.color.equals(value)) {
      int oldAlpha = this.color.getAlpha();
      int newAlpha = value.getAlpha();
      this.color = value;
      String rgb = formatColor(value); // e.g. "1 0 0 "
      write(rgb + "RG\n"); // stroking
      write(rgb + "rg\n"); // nonstroking
      // Opacity is carried by an ExtGState rather than by the color operators, so it is written
      // only when alpha changes.
      if (oldAlpha != newAlpha) {
        applyAlpha(newAlpha);
      }
    }
  }

  private void applyAlpha(int alpha) {
    // Alpha 128 formats as "0.502 "; the writer turns that string into a named ExtGState, which
    // the gs operator selects.
    String opacity = formatComponent(alpha);
    write(resources().extGStateRef(opacity) + " gs\n");
  }

  private static String formatColor(Color color) {
    return formatComponent(color.getRed()) + formatComponent(color.getGreen())
        + formatComponent(color.getBlue());
  }

  private static String formatComponent(int component) {
    // 0 and 255 map directly to "0 " and "1 "; other values are scaled to the 0..1 range, so 51
    // gives "0.2 ".
    if (component == 0) {
      return "0 ";
    } else if (component == 255) {
      return "1 ";
    } else {
      return formatNumber(component / 255.0);
    }
  }

  @Override
  public void setPaintMode() {}

  @Override
  public void setXORMode(Color c) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Font getFont() {
    return font;
  }

  @Override
  public void setFont(Font value) {
    // Compares references, so an equal but distinct Font still closes the text object and forces a
    // new Tf on the next string.
    if (this.font != value) {
      endText(); // so it doesn't have to change fonts mid-text.
      this.font = value;
    }
  }

  @Override
  public FontMetrics getFontMetrics(Font f) {
    return new AwtFontMetrics(f);
  }

  @Override
  public boolean hitClip(int x, int y, int width, int height) {
    // Always true, so callers never skip drawing because of the clip.
    return true;
  }

  @Override
  public Rectangle getClipBounds() {
    try {
      // Maps clipBounds back through the inverse of currentTransform to give the rectangle in the
      // caller's current coordinates. With a noninvertible transform, the stored bounds are
      // returned unchanged.
      return currentTransform.createInverse().createTransformedShape(clipBounds).getBounds();
    } catch (NoninvertibleTransformException e) {
      return new Rectangle(clipBounds);
    }
  }

  @Override
  public void clipRect(int x, int y, int width, int height) {
    endText();
    // clipBounds is kept in the coordinate space without currentTransform.
    clipBounds = clipBounds.intersection(
        currentTransform.createTransformedShape(new Rectangle(x, y, width, height)).getBounds());
    // The PDF clip is written in current user coordinates because the stream's CTM already
    // includes currentTransform. It stays in effect until the enclosing Q.
    write(x + " ");
    write(y + " ");
    write(width + " ");
    write(height + " re W n\n");
  }

  @Override
  public void setClip(int x, int y, int width, int height) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Shape getClip() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setClip(Shape clip) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void copyArea(int x, int y, int width, int height, int dx, int dy) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void drawLine(int x1, int y1, int x2, int y2) {
    endText();
    write(x1 + " " + y1 + " m\n");
    write(x2 + " " + y2 + " l\n");
    write("S\n");
  }

  @Override
  public void fillRect(int x, int y, int width, int height) {
    endText();
    write(x + " " + y + " " + width + " " + height + " re f\n");
  }

  @Override
  public void drawRect(int x, int y, int width, int height) {
    endText();
    // re s closes and strokes the rectangle without filling it.
    write(x + " " + y + " " + width + " " + height + " re s\n");
  }

  @Override
  public void clearRect(int x, int y, int width, int height) {
    endText();
    // Uses the background only for this fill, then rewrites the current nonstroking color.
    // Stroking color and opacity are left untouched.
    write(formatColor(background) + "rg\n");
    write(x + " " + y + " " + width + " " + height + " re f\n");
    write(formatColor(color) + "rg\n");
  }

  @Override
  public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
    endText();
    write(roundRectPath(x, y, width, height, arcWidth, arcHeight));
    write("s\n");
  }

  @Override
  public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
    endText();
    write(roundRectPath(x, y, width, height, arcWidth, arcHeight));
    write("f\n");
  }

  /**
   * Builds the outline clockwise from the top edge. Each corner is a cubic whose two control
   * points both sit at the rectangle's corner, and arcWidth and arcHeight act as the full inset.
   * With x 0, width 100 and arcWidth 10, the top straight edge runs between 10 and 90 and comes
   * from closing the path.
   */
  private String roundRectPath(int x, int y, int width, int height, int arcWidth, int arcHeight) {
    String left = x + " ";
    String leftArc = (x + arcWidth) + " ";
    String rightArc = (x + width - arcWidth) + " ";
    String right = (x + width) + " ";
    String top = y + " ";
    String topArc = (y + arcHeight) + " ";
    String bottomArc = (y + height - arcHeight) + " ";
    String bottom = (y + height) + " ";

    StringBuilder result = new StringBuilder();
    result.append(rightArc + top + " m\n");
    result.append(right + top + right + top + right + topArc + " c\n");
    result.append(right + bottomArc + " l\n");
    result.append(right + bottom + right + bottom + rightArc + bottom + " c\n");
    result.append(leftArc + bottom + " l\n");
    result.append(left + bottom + left + bottom + left + bottomArc + " c\n");
    result.append(left + topArc + " l\n");
    result.append(left + top + left + top + leftArc + top + " c\n");
    return result.toString();
  }

  @Override
  public void drawOval(int x, int y, int width, int height) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void fillOval(int x, int y, int width, int height) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
    // writePath converts the arc to Bézier segments, so it follows the current transform like any
    // other shape. fillArc's PIE closure adds the two radii to the center.
    draw(new Arc2D.Float(x, y, width, height, startAngle, arcAngle, Arc2D.OPEN));
  }

  @Override
  public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
    fill(new Arc2D.Float(x, y, width, height, startAngle, arcAngle, Arc2D.PIE));
  }

  private void polyPath(int[] xPoints, int[] yPoints, int nPoints) {
    // Writes only the path; the caller appends S, s or f. Points are user coordinates, mapped by
    // the CTM already in the stream.
    endText();
    for (int i = 0; i < nPoints; i++) {
      String s = i == 0 ? " m\n" : " l\n";
      write(xPoints[i] + " " + yPoints[i] + s);
    }
  }

  @Override
  public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
    polyPath(xPoints, yPoints, nPoints);
    write("S\n");
  }

  @Override
  public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
    polyPath(xPoints, yPoints, nPoints);
    write("s\n");
  }

  @Override
  public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
    polyPath(xPoints, yPoints, nPoints);
    write("f\n");
  }

  @Override
  public void drawString(String str, int x, int y) {
    showText(str, x + " ", y + " ");
  }

  @Override
  public void drawString(AttributedCharacterIterator iterator, int x, int y) {
    throw new UnsupportedOperationException();
  }

  private void showText(String str, String xString, String yString) {
    // An empty string writes nothing, not even BT.
    if (str.length() == 0) return;
    if (!inText) {
      inText = true;
      write("BT\n");
      // Tf is written only when the text object opens. Because setFont ends the object, a font
      // change always leads to a fresh BT and Tf.
      write(fontResourceName() + " " + font.getSize() + " Tf\n");
    }

    // Tm replaces the text matrix for every string, so each string is positioned absolutely.
    // Negating the y scale cancels the page flip so glyphs stand upright.
    AffineTransform ctm = fontTransform();
    write(formatNumber(ctm.getScaleX()));
    write("0 0 ");
    write(formatNumber(-ctm.getScaleY()));
    write(xString + yString + "Tm\n");

    try {
      write("(");
      int length = str.length();
      for (int i = 0; i < length; ++i) {
        char c = str.charAt(i);
        // Parentheses and backslash are escaped because they delimit or escape a PDF literal
        // string.
        if (c == '(' || c == ')' || c == '\\') {
          deflater.write('\\');
          deflater.write(c);
        } else {
          // Other characters are encoded one at a time as windows-1252. A character outside that
          // set becomes the charset's replacement bytes.
          deflater.write(String.valueOf(c).getBytes(WIN_ANSI));
        }
      }
      write(") Tj\n");
    } catch (IOException e) {
      throw SystemInfo.unchecked(e);
    }
  }

  private boolean isMonoFont() {
    return FontStyle.isMonospaced(font);
  }

  private String fontResourceName() {
    // Yields /F1, /F1B, /F2 or /F2B, the resource names that the Tf operator refers to.
    String result = isMonoFont() ? "/F2" : "/F1";
    if (font.isBold()) {
      result = result + "B";
    }
    return result;
  }

  // Bold fonts are scaled horizontally by the plain-to-bold width ratio
  private AffineTransform fontTransform() {
    // Font.getTransform returns a copy, so scaling the result leaves the font itself unchanged.
    AffineTransform result = font.getTransform();
    if (font.isBold()) {
      Font plain, bold;
      if (isMonoFont()) {
        plain = monoPlainFont;
        bold = monoBoldFont;
      } else {
        plain = plainFont;
        bold = boldFont;
      }
      // A plain scale of 1 over a bold scale of 0.8, for example, stretches bold text horizontally
      // by 1.25.
      result.scale(plain.getTransform().getScaleX() / bold.getTransform().getScaleX(), 1);
    }
    return result;
  }

  @Override
  public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
    int width = img.getWidth(observer), height = img.getHeight(observer);
    endText();
    // This q…Q pair is local, so the opacity and cm below are undone after Do, and stateDepth is
    // not touched.
    write("q\n");
    if (color.getAlpha() != 255) {
      applyAlpha(255); // images are drawn fully opaque
    }
    // Translate and scale to 1:1. Transforms in PDF are in row-major order.
    String matrix = width + " 0 0 " + (-height) + " " + x + " " + (y + height);
    write(matrix + " cm\n"); // [ horizontal scale, skew, skew, vertical scale, x, y ]
    write(resources().imageRef(img, observer) + " Do\n");
    write("Q\n");
    // Always reports completion; the width and height read through the observer are used as given.
    return true;
  }

  @Override
  public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean drawImage(
      Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2,
      int sy2, ImageObserver observer) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2,
      int sy2, Color bgcolor, ImageObserver observer) {
    throw new UnsupportedOperationException();
  }

  private void writePath(Shape shape) {
    float[] coords = new float[6];
    // A null transform yields coordinates in the caller's space; the CTM already in the stream
    // applies currentTransform.
    PathIterator i = shape.getPathIterator(null);
    while (!i.isDone()) {
      switch (i.currentSegment(coords)) {
        case PathIterator.SEG_CLOSE:
          write("h\n");
          break;
        case PathIterator.SEG_CUBICTO:
          write(coords[0] + " " + coords[1] + " " + coords[2] + " " + coords[3]);
          write(" " + coords[4] + " " + coords[5] + " c\n");
          break;
        case PathIterator.SEG_LINETO:
          write(coords[0] + " " + coords[1] + " l\n");
          break;
        case PathIterator.SEG_MOVETO:
          write(coords[0] + " " + coords[1] + " m\n");
          break;
        case PathIterator.SEG_QUADTO:
          // The quadratic control point is used as both cubic control points.
          write(coords[0] + " " + coords[1] + " " + coords[0] + " " + coords[1]);
          write(" " + coords[2] + " " + coords[3] + " c\n");
          break;
        // PathIterator defines no other segment types.
        default:
          break;
      }
      i.next();
    }
  }

  @Override
  public void draw(Shape shape) {
    endText();
    writePath(shape);
    write("S\n");
  }

  @Override
  public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void drawRenderedImage(RenderedImage img, AffineTransform xform) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void drawRenderableImage(RenderableImage img, AffineTransform xform) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void drawString(String str, float x, float y) {
    // Float coordinates pass through formatNumber and are rounded to three decimals; the int
    // overload writes them exactly.
    showText(str, formatNumber(x), formatNumber(y));
  }

  @Override
  public void drawString(AttributedCharacterIterator iterator, float x, float y) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void drawGlyphVector(GlyphVector g, float x, float y) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void fill(Shape shape) {
    endText();
    writePath(shape);
    // f fills with the nonzero winding rule.
    write("f\n");
  }

  @Override
  public boolean hit(Rectangle rect, Shape text, boolean onStroke) {
    throw new UnsupportedOperationException();
  }

  @Override
  public GraphicsConfiguration getDeviceConfiguration() {
    // Reports the local screen's configuration; in a headless environment, getDefaultScreenDevice
    // throws HeadlessException.
    return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
        .getDefaultConfiguration();
  }

  @Override
  public void setComposite(Composite value) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setPaint(Paint value) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setStroke(Stroke value) {
    // Only BasicStroke is accepted; the cast fails for any other Stroke.
    this.stroke = (BasicStroke)value;
    // Cap and join constants map to PDF codes 0, 1 and 2; any other value throws.
    switch (stroke.getEndCap()) {
      case BasicStroke.CAP_BUTT:
        write("0 J\n");
        break;
      case BasicStroke.CAP_ROUND:
        write("1 J\n");
        break;
      case BasicStroke.CAP_SQUARE:
        write("2 J\n");
        break;
      default:
        throw new IllegalArgumentException();
    }
    switch (stroke.getLineJoin()) {
      case BasicStroke.JOIN_MITER:
        write("0 j\n");
        break;
      case BasicStroke.JOIN_ROUND:
        write("1 j\n");
        break;
      case BasicStroke.JOIN_BEVEL:
        write("2 j\n");
        break;
      default:
        throw new IllegalArgumentException();
    }
    write(formatNumber(stroke.getLineWidth()) + "w\n");
    write(formatNumber(stroke.getMiterLimit()) + "M\n");

    StringBuilder dashes = new StringBuilder();
    dashes.append("[");
    float[] dashArray = stroke.getDashArray();
    // A null dash array writes "[] " for a solid line. The array {3, 2} with phase 0 writes "[3 2]
    // 0 d", with the last entry's trailing space trimmed.
    if (dashArray != null) {
      final int last = dashArray.length - 1;
      for (int i = 0; i < last; ++i) {
        dashes.append(formatNumber(dashArray[i]));
      }
      dashes.append(formatNumber(dashArray[last]).trim());
    }
    dashes.append("] ");
    write(dashes + formatNumber(stroke.getDashPhase()) + "d\n");
  }

  @Override
  public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Object getRenderingHint(RenderingHints.Key hintKey) {
    // Only antialiasing is answered, always as off; any other key throws.
    if (hintKey == RenderingHints.KEY_ANTIALIASING) {
      return RenderingHints.VALUE_ANTIALIAS_OFF;
    }
    throw new UnsupportedOperationException();
  }

  @Override
  public void setRenderingHints(Map hints) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void addRenderingHints(Map hints) {
    throw new UnsupportedOperationException();
  }

  @Override
  public RenderingHints getRenderingHints() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void rotate(double theta) {
    transform(AffineTransform.getRotateInstance(theta));
  }

  @Override
  public void rotate(double theta, double x, double y) {
    transform(AffineTransform.getRotateInstance(theta, x, y));
  }

  @Override
  public void scale(double sx, double sy) {
    transform(AffineTransform.getScaleInstance(sx, sy));
  }

  @Override
  public void shear(double shx, double shy) {
    transform(AffineTransform.getShearInstance(shx, shy));
  }

  @Override
  public void transform(AffineTransform t) {
    endText();
    // Each call nests one more q and increments stateDepth, so restoreState can unwind transforms
    // level by level.
    write("q\n");
    stateDepth++;
    // Transforms in PDF are in row-major order
    double scaleX = t.getScaleX();
    double shearY = t.getShearY();
    double shearX = t.getShearX();
    double scaleY = t.getScaleY();
    double translateX = t.getTranslateX();
    double translateY = t.getTranslateY();
    StringBuilder matrix = new StringBuilder();
    matrix.append(formatNumber(scaleX)).append(' ');
    matrix.append(formatNumber(shearY)).append(' ');
    matrix.append(formatNumber(shearX)).append(' ');
    matrix.append(formatNumber(scaleY)).append(' ');
    matrix.append(formatNumber(translateX)).append(' ');
    matrix.append(formatNumber(translateY)).append(" cm\n");
    write(matrix.toString()); // [ horizontal scale, skew, skew, vertical scale, x, y ]
    // concatenate applies t before the existing transform, which is what cm does to the PDF CTM,
    // so the Java and PDF matrices stay in step.
    currentTransform.concatenate(t);
  }

  @Override
  public void setTransform(AffineTransform transform) {
    // Pops every level pushed since the last saveState, which also drops any clips set after it.
    // The new matrix is then applied relative to the saved base, which for the root is the page
    // flip.
    restoreState(savedDepth);
    currentTransform = new AffineTransform();
    transform(transform);
  }

  @Override
  public AffineTransform getTransform() {
    // Returns a copy relative to the saved base, so the page flip and a child's offset are not
    // included.
    return new AffineTransform(currentTransform);
  }

  @Override
  public Paint getPaint() {
    throw new UnsupportedOperationException();
  }

  @Override
  public Composite getComposite() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setBackground(Color color) {
    this.background = color;
  }

  @Override
  public Color getBackground() {
    return background;
  }

  @Override
  public Stroke getStroke() {
    return stroke;
  }

  @Override
  public void clip(Shape s) {
    throw new UnsupportedOperationException();
  }

  @Override
  public FontRenderContext getFontRenderContext() {
    return FontStyle.fontRenderContext();
  }

  private PdfWriter resources() {
    // The writer is held weakly and read on each use.
    return (PdfWriter)resourcesRef.get();
  }

  public void addLink(String url) {
    page.addLink(this, url);
  }

  // Escapes the characters that would end or break a PDF literal string
  private static String escapePdfString(String value) {
    if (value == null) return null;
    // Backslashes are doubled first so that the escapes added for parentheses are not doubled
    // again. A null URL passes through as null.
    return value.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
  }

  protected int addLinkAnnotation(String linkUrl) {
    // Create a URI Action
    int uri = writer.startObject();
    writer.print("(" + escapePdfString(linkUrl) + ")\n");
    writer.endObject();

    int action = writer.startObject();
    writer.print("<< /Type /Action /S /URI /URI " + uri + " 0 R\n");
    writer.print(">>\n");
    writer.endObject();

    // Create a rectangle that represents the active link area
    double translateX = savedTransform.getTranslateX();
    double translateY = savedTransform.getTranslateY();

    // Only savedTransform's scale and translation are used. For a child created at (50,100) with
    // size 102×22 on an 800-high root, scaleY is -1 and translateY is 700, so w is 100, h is -20,
    // and the Rect is [50 680 150 700].
    double w = (width - 2) * savedTransform.getScaleX();
    double h = (height - 2) * savedTransform.getScaleY();
    double x1 = translateX;
    double y1 = translateY + h;
    double x2 = translateX + w;
    double y2 = translateY;

    // Create the annotation
    int annotation = writer.startObject(); // mark
    // A border of [0 0 0] hides the link's outline.
    writer.print("<< /A " + action + " 0 R /Border [ 0 0 0 ] ");
    writer.print("/Type /Annot /Subtype /Link /Rect [");
    writer.print(formatNumber(x1) + " " + formatNumber(y1) + " ");
    writer.print(formatNumber(x2) + " " + formatNumber(y2) + "]\n");
    writer.print(">>\n");
    writer.endObject();
    return annotation;
  }
}
