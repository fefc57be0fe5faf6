/*
 * Draws a label made of an optional header, a one- or two-line caption and a QR code scaled into
 * the space the text leaves. The code's module matrix is derived from qrContent by buildMatrix,
 * both in the constructors and in readExternal, so it is never serialized. An empty qrContent
 * leaves the matrix null, and only the text is painted. The caption "BORRADOR" is a special case:
 * header and code content are cleared, a fixed 13-by-13 pattern replaces the code, and the word is
 * drawn as a watermark.
 */
package accounting;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitArray;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Map;
import lib.util.SystemInfo;

/**
 Esta clase modela etiquetas conteniendo un código QR.
 */
public class QrCodeLabel extends Graphic implements Externalizable
{
  private String header ;
  private String text ;
  private String qrContent ;
  /**
   * Null when qrContent is empty and the text is not BORRADOR.
   */
  private BitMatrix matrix ;
  /**
   * Unframed labels pull text and code into the margins; see centerPieceSize and the 8.5 and 2.3
   * corrections in paint.
   */
  private boolean framed = true ;

  public QrCodeLabel()
  {
    // With an empty qrContent no matrix is built, which keeps matrix null for readExternal and the
    // assertion in buildMatrix.
    this(0, 0, 0, 0, true, "", "", "") ;
  }

  public QrCodeLabel(int x, int y, int width, int height, 
    String content, String codifiedContent)
  {
    this(x, y, width, height, true, content, "", codifiedContent) ;
  }

  public QrCodeLabel(int x, int y, int width, int height, 
    boolean framed, String content, String header, String codifiedContent) 
  {
    super(new java.awt.Rectangle(x, y, width, height)) ;
    this.framed = framed ;
    this.text = content ;
    this.header = header ;
    this.qrContent = codifiedContent ;
    this.buildMatrix() ;
  }

  private void buildMatrix()
  {
    // Relies on being called only while no matrix exists, as in the constructors and in
    // readExternal on an object made by the no-arg constructor.
    assert matrix == null ;

    if ("BORRADOR".equals(text))
      {
      this.buildDraftMatrix() ;
      this.header = "" ;
      this.qrContent = "" ;
      }
    else if (qrContent.isEmpty())
      return ;
    else try
      {
      QRCodeWriter qrcw = new QRCodeWriter() ;
      Map<EncodeHintType,Object> hints = new HashMap<>() ;
      hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M) ;
      // Width and height 0 make ZXing return the code at its natural size, one cell per module
      // plus its quiet-zone margin, so paint does all the scaling.
      matrix = qrcw.encode(qrContent, BarcodeFormat.QR_CODE, 0, 0, hints) ;
      }
    catch (WriterException ex)
      {
      throw SystemInfo.unchecked(ex) ;
      }
  }

  /* Crea una matriz para el caso especial BORRADOR. */
  private void buildDraftMatrix()
  {
    // A fixed pattern on a 13-cell square, set by x (column) and y (row), used whatever qrContent
    // held.
    matrix = new BitMatrix(13) ;
    for (int i = 2 ; i <= 4 ; i ++)
      {
      matrix.set(i,1) ;
      matrix.set(11,12 - i) ;
      }
    for (int i = 2 ; i <= 10 ; i ++)
      {
      matrix.set(1,i) ;
      matrix.set(i,11) ;
      }
    for (int i = 0 ; i < 3 ; i ++)
      {
      matrix.set(4,6 + i) ;
      matrix.set(4 + i,8) ;
      matrix.set(7 + i,3 + i) ;
      matrix.set(9 + i,1 + i) ;
      }
    for (int i = 0 ; i < 6 ; i ++)
      {
      matrix.set(4 + i,6 - i) ;
      matrix.set(6 + i,8 - i) ;
      }
  }

  @Override public void paint(Priority priority,Graphics2D g)
  {
    // On PDF output a link to qrContent is added in addition to the drawn code.
    if ((g instanceof PdfGraphics)
      && ! this.qrContent.isEmpty())
        ((PdfGraphics)g).addLink(qrContent) ;
    FontStyle fontStyle = FontStyle.LABEL ;
    g.setFont(fontStyle.getFont()) ;
    g.setColor(Color.black) ;
    final int fontSize = fontStyle.getSize() ;
    int centerPieceSize = 0 ;
    double top = 0 ;
    double bottom = 0 ;
    Rectangle r = getBounds() ;
    if (! this.framed)
      {
      // With a font size of 10, centerPieceSize is 5 (integer division) and top and bottom start
      // at -5. This shrinks the space reserved for text and moves the text baselines by the same
      // amount.
      centerPieceSize = fontSize/2 ;
      top = bottom = - centerPieceSize ;
      }
    if ("BORRADOR".equals(this.text))
      {
      top = top + 2 * fontSize + 1 ;
      this.drawDraftWatermark(g) ;
      }
    else
      {
      // Leyenda para la cabecera.
      if (! this.header.isEmpty())
        {
        // The header is drawn near the bottom edge, and its line height is reserved in bottom.
        bottom = bottom + fontSize ;
        this.drawText(priority,g,r.height - fontSize + fontStyle.getDescent() + centerPieceSize,
          this.header) ;
        }
      // Texto para el cuerpo.
      final int maxCharsPerRow = 22 ;
      // Only a portrait label splits a caption longer than 22 characters: the first 22 go on one
      // line and all the rest on a second, with no further wrapping, and top reserves two lines.
      if ((r.width < r.height)
        && (this.text.length() > maxCharsPerRow))
        {
        top = top + 2 * fontSize + 1 ;
        this.drawText(priority,g,
          fontSize - centerPieceSize,
          this.text.substring(0,maxCharsPerRow)) ;
        this.drawText(priority,g,
          2 * fontSize - centerPieceSize,
          this.text.substring(maxCharsPerRow)) ;
        }
      else
        {
        top = top + fontSize + 1 ;
        this.drawText(priority,g,
          fontSize - centerPieceSize,
          this.text) ;
        }
      }
    // Tamaño del código QR.
    if (matrix == null)
      return ;
    final int qrSize = matrix.getWidth() ;
    final int qrSizeCorrection = 3 ;
    assert qrSize == matrix.getHeight() ;
    final double w = r.width ;
    // Framed, 200 by 100, font size 10, no header, short caption: top is 11 and bottom 0, so w is
    // 200 and h is 89. A 29-module code then takes the horizontal branch with s about 3.07, is
    // about 89 wide, and is centred with xoffset about 55.5 and yoffset 11.
    final double h = r.height - top - bottom ;
    double s ;
    final boolean draft = "BORRADOR".equals(this.text) ;
    if (w < h) // vertical comprimido
      {
      // Portrait codes fill the width and sit on the bottom of the free area. Unframed ones are
      // scaled as if 8.5 modules narrower, so part of the margin spills past the bounds; they are
      // shifted by -7.75 horizontally and 1.25 vertically in unscaled units.
      s = ((this.framed) || (draft)) ? w / qrSize : w / (qrSize - 8.5) ;
      final double xoffset ;
      final double yoffset ;
      if (this.framed || draft)
        {
        xoffset = 0.0 ;
        yoffset = top + h - s * qrSize ;
        }
      else
        {
        xoffset = -8.5/2 - 3.5 ;
        yoffset = 8.5/2 - qrSizeCorrection + top + h - s * qrSize ;
        }
      g.translate(xoffset,yoffset) ;
      }
    else // horizontal
      {
      // Landscape codes fill the free height and are centred horizontally; unframed ones are
      // scaled as if 2.3 modules smaller and raised by 3 units.
      s = ((this.framed) || (draft)) ? h / qrSize : h / (qrSize - 2.3) ;
      final double xoffset ;
      final double yoffset ;
      if (this.framed || draft)
        {
        xoffset = (w - s * qrSize) / 2 ;
        yoffset = top ;
        }
      else
        {
        xoffset = (w - s * qrSize) / 2 ;
        yoffset = top - qrSizeCorrection ;
        }
      g.translate(xoffset,yoffset) ;
      }
    // Fijamos la escala y pintamos la matriz de píxeles.
    g.scale(s,s) ;
    // The translate and scale above stay on g, so each set cell is a 1 by 1 unit square; the
    // BitArray is reused for every row.
    BitArray row = new BitArray(qrSize) ;
    for (int y = 0 ; y < qrSize ; y ++)
      {
      row = matrix.getRow(y,row) ;
      for (int x = 0 ; x < qrSize ; x ++)
        {
        if (row.get(x))
          g.fillRect(x,y,1,1) ;
        }
      }
  }

  /* Pinta el texto corto, si hiciera falta con fuente reducida. */
  private void drawText(Priority priority,Graphics2D g,int y,String text)
  {
    final FontStyle fontStyle = FontStyle.LABEL ;
    Font font = fontStyle.getFont() ;
    final Rectangle r = getBounds() ;
    float textWidth = fontStyle.stringWidth(text) ;
    float allowedWidth = r.width ;
    // In portrait with a code present, the width of 8 modules is kept free. The expression uses
    // integer division, so width 100 with 29 modules removes 27, not 27.6.
    if ((r.width < r.height) && (matrix != null))
      allowedWidth = allowedWidth - (float)(8 * r.width / matrix.getWidth()) ;
    // Too-wide text is condensed horizontally only. With text 150 wide and 100 allowed, the x
    // scale is about 0.67, combined with any transform the font already has, and the text then
    // counts as exactly the allowed width for centring.
    if (allowedWidth < textWidth)
      {
      final AffineTransform transform = AffineTransform.getScaleInstance(
        allowedWidth/textWidth,1.0) ;
      if (font.isTransformed())
        transform.concatenate(font.getTransform()) ;
      font = font.deriveFont(transform) ;
      textWidth = allowedWidth ;
      }
    // y is the baseline. Low priority turns on antialiasing; high priority draws the string
    // directly, and any other priority draws a FontStyle glyph vector.
    if (priority.isLow())
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
        RenderingHints.VALUE_ANTIALIAS_ON) ;
    g.setFont(font) ;
    final float x = (r.width - textWidth) / 2 ;
    if (priority.isHigh())
      g.drawString(text,x,y) ;
      else g.drawGlyphVector(FontStyle.createGlyphVector(g,text),x,y) ;
    }

  /* Pinta la palabra BORRADOR */
  private void drawDraftWatermark(Graphics2D g)
  {
    FontStyle fontStyle = FontStyle.WATERMARK ;
    Font font = fontStyle.getFont() ;
    final Rectangle r = this.getBounds() ;
    final String text = "BORRADOR" ;
    float textWidth = fontStyle.stringWidth(text) ;
    float allowedWidth = r.width ;
    // Same condensing as drawText, but keeping 2 modules free. matrix is never null here, because
    // a BORRADOR text always gets the draft matrix.
    if (r.width < r.height)
      allowedWidth = allowedWidth - (float)(2 * r.width / matrix.getWidth()) ;
    if (allowedWidth < textWidth)
      {
      final AffineTransform transform = AffineTransform.getScaleInstance(
        allowedWidth/textWidth,1) ;
      if (font.isTransformed())
        transform.concatenate(font.getTransform()) ;
      font = font.deriveFont(transform) ;
      textWidth = allowedWidth ;
      }
    g.setFont(font) ;
    // The word's baseline is one font size below the top edge.
    g.drawString(text,(r.width - textWidth)/2,fontStyle.getSize()) ;
    }

  @Override public void writeExternal(ObjectOutput out) throws IOException
  {
    super.writeExternal(out) ;
    // The field order must match readExternal. The matrix is not written, and for BORRADOR the
    // header and qrContent are already empty.
    out.writeBoolean(framed) ;
    out.writeUTF(text) ;
    out.writeUTF(header) ;
    out.writeUTF(qrContent) ;
  }

  @Override public void readExternal(ObjectInput in)
    throws IOException, ClassNotFoundException
  {
    super.readExternal(in) ;
    framed = in.readBoolean() ;
    text = in.readUTF() ;
    header = in.readUTF() ;
    qrContent = in.readUTF() ;
    // Rebuilds the matrix from the restored fields; see the assertion in buildMatrix.
    this.buildMatrix() ;
  }

}
