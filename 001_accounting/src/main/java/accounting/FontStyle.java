/*
 * Describes report text styles by kind (proportional or fixed width), boldness, point size and
 * colour, and measures text with fixed per-character widths instead of the platform font's
 * metrics. Named constants are built through latin and mono, which default to black, and getFont
 * lazily creates a matching logical AWT font. Width, ascent, descent and line height all come from
 * size arithmetic. createGlyphVector places each glyph at the running sum of measureChar, so drawn
 * text lines up with those measured widths.
 */
package accounting;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.Point2D;
import java.io.Serializable;
import java.text.Normalizer;

/**
 * Estilo de letra de los informes. Las medidas son las de las fuentes Type1
 * estándar del PDF (Helvetica y Courier, con sus negritas), así la página se
 * compone igual en pantalla, en la impresora y en el PDF.
 */
public final class FontStyle implements Serializable {
	// Anchos de Helvetica y Helvetica-Bold (milésimas del cuerpo) para los caracteres 32 a 126.
	private static final short[] HELVETICA = {278, 278, 355, 556, 556, 889, 667, 191, 333, 333, 389, 584, 278, 333, 278, 278,
		556, 556, 556, 556, 556, 556, 556, 556, 556, 556, 278, 278, 584, 584, 584, 556, 1015, 667, 667, 722, 722, 667, 611,
		778, 722, 278, 500, 667, 556, 833, 722, 778, 667, 778, 722, 667, 611, 722, 667, 944, 667, 667, 611, 278, 278, 278,
		469, 556, 333, 556, 556, 500, 556, 556, 278, 556, 556, 222, 222, 500, 222, 833, 556, 556, 556, 556, 333, 500, 278,
		556, 500, 722, 500, 500, 500, 334, 260, 334, 584};
	private static final short[] HELVETICA_BOLD = {278, 333, 474, 556, 556, 889, 722, 238, 333, 333, 389, 584, 278, 333, 278,
		278, 556, 556, 556, 556, 556, 556, 556, 556, 556, 556, 333, 333, 584, 584, 584, 611, 975, 722, 722, 722, 722, 667,
		611, 778, 722, 278, 556, 722, 611, 833, 722, 778, 667, 778, 722, 667, 611, 722, 667, 944, 667, 667, 611, 333, 278,
		333, 584, 556, 333, 556, 611, 556, 611, 556, 333, 611, 611, 278, 278, 556, 278, 889, 611, 611, 611, 611, 389, 556,
		333, 611, 556, 778, 556, 556, 500, 389, 280, 389, 584};
	/**
	 * Identity transform with antialiasing and fractional metrics; both accessor methods return
	 * this one shared instance.
	 */
	private static final FontRenderContext RENDER_CONTEXT = new FontRenderContext(null, true, true);

	/**
	 * Several names below alias the same instance, so DEFAULT, NORMAL, PLAIN, TEXT and LARGE are
	 * one object.
	 */
	public static final FontStyle DEFAULT = latin(Font.PLAIN, 9);
	public static final FontStyle NORMAL = DEFAULT;
	public static final FontStyle PLAIN = DEFAULT;
	public static final FontStyle TEXT = DEFAULT;
	public static final FontStyle LARGE = DEFAULT;
	public static final FontStyle BODY = latin(Font.PLAIN, 10);
	public static final FontStyle REGULAR = latin(Font.PLAIN, 8);
	public static final FontStyle TABLE = REGULAR;
	public static final FontStyle R = REGULAR;
	public static final FontStyle L = REGULAR;
	public static final FontStyle M = latin(Font.PLAIN, 7);
	public static final FontStyle SMALL = M;
	public static final FontStyle LABEL = M;
	public static final FontStyle FOOTER = M;
	public static final FontStyle SPACER = latin(Font.PLAIN, 4);
	public static final FontStyle CODE = mono(Font.PLAIN, 8);
	/**
	 * Fixed-width bold 8-point in red; only this and WATERMARK call the constructor directly
	 * instead of going through latin or mono.
	 */
	public static final FontStyle ERROR = new FontStyle(true, true, 8, Color.red);
	public static final FontStyle BOLD = latin(Font.BOLD, 9);
	public static final FontStyle HEADER = latin(Font.BOLD, 10);
	public static final FontStyle HEADING = HEADER;
	public static final FontStyle SUBTITLE = latin(Font.BOLD, 11);
	public static final FontStyle TOTAL = latin(Font.BOLD, 12);
	public static final FontStyle TITLE = latin(Font.BOLD, 14);
	public static final FontStyle WATERMARK = new FontStyle(false, true, 48, PageMetrics.getPaleGray());

	private final boolean mono;
	private final boolean bold;
	private final int size;
	private final Color color;
	/**
	 * Transient, so it is null after deserialization and getFont rebuilds it on the next use.
	 */
	private transient Font font;

	private FontStyle(boolean mono, boolean bold, int size, Color color) {
		this.mono = mono;
		this.bold = bold;
		this.size = size;
		this.color = color;
	}

	/** Fuente proporcional (Helvetica en el PDF). */
	public static FontStyle latin(int style, int size) {
		// Only the BOLD bit of style is kept; an ITALIC bit is dropped.
		return new FontStyle(false, (style & Font.BOLD) != 0, size, Color.black);
	}

	/** Fuente de ancho fijo (Courier en el PDF). */
	public static FontStyle mono(int style, int size) {
		return new FontStyle(true, (style & Font.BOLD) != 0, size, Color.black);
	}

	public static FontStyle forFont(Font font) {
		return new FontStyle(isMonospaced(font), font.isBold(), font.getSize(), Color.black);
	}

	public static boolean isMonospaced(Font font) {
		// True only for the logical Monospaced family name, so any other fixed-width font is
		// measured as proportional.
		return Font.MONOSPACED.equals(font.getName());
	}

	public static FontRenderContext fontRenderContext() {
		return RENDER_CONTEXT;
	}

	public static FontRenderContext renderContext() {
		return RENDER_CONTEXT;
	}

	/** Glifos del texto en la fuente de g, colocados según las medidas del PDF. */
	public static GlyphVector createGlyphVector(Graphics2D g, String text) {
		Font font = g.getFont();
		GlyphVector glyphs = font.createGlyphVector(g.getFontRenderContext(), text);
		// Positions are overridden only when each character produced exactly one glyph; otherwise
		// the font's own layout is returned unchanged.
		if (glyphs.getNumGlyphs() == text.length()) {
			FontStyle style = forFont(font);
			float x = 0;
			for (int i = 0; i < text.length(); i++) {
				glyphs.setGlyphPosition(i, new Point2D.Float(x, 0));
				// The x of glyph i is the summed measureChar of the first i characters, using the
				// style derived from the Graphics font.
				x += style.measureChar(text.charAt(i));
			}
		}
		return glyphs;
	}

	/** El mismo estilo en negrita. */
	FontStyle bold() {
		// Returns a new instance rather than a shared constant, keeping kind, size and colour.
		return new FontStyle(mono, true, size, color);
	}

	public Font getFont() {
		// Built once per instance on first call, from the logical SansSerif or Monospaced family.
		if (font == null)
			font = new Font(mono ? Font.MONOSPACED : Font.SANS_SERIF, bold ? Font.BOLD : Font.PLAIN, size);
		return font;
	}

	public Font font() {
		return getFont();
	}

	public Color getColor() {
		return color;
	}

	public int getSize() {
		return size;
	}

	public int getLineHeight() {
		// Rounds size times 1.2 up: at 9 points, (54+4)/5 = 11.
		return (size * 6 + 4) / 5;
	}

	public int lineHeight() {
		return getLineHeight();
	}

	/** Parte el texto en las líneas que caben en el ancho. */
	public java.util.LinkedList<String> wrap(int width, String text) {
		return PageCanvas.wrap(this, width, text);
	}

	public int getAscent() {
		// Integer ceiling of size times the per-mille factor: at 9 points proportional,
		// (6462+999)/1000 = 7.
		return (size * (mono ? 629 : 718) + 999) / 1000;
	}

	public int getDescent() {
		// Same rounding up as getAscent: at 9 points fixed width, (1413+999)/1000 = 2.
		return (size * (mono ? 157 : 207) + 999) / 1000;
	}

	public float measureChar(char c) {
		// Every fixed-width character measures 0.6 of the size, which is 5.4 at 9 points.
		if (mono)
			return size * 0.6f;
		// Outside 32 to 126, NFD decomposition lets an accented letter such as é be measured as
		// its base letter e. Any character whose first decomposed char is still outside that
		// range, control characters included, is measured as '0'.
		if (c < 32 || c > 126) {
			String base = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD);
			c = base.charAt(0) >= 32 && base.charAt(0) <= 126 ? base.charAt(0) : '0';
		}
		// Subtracting 32 maps the printable range onto table positions 0 to 94.
		return size * (bold ? HELVETICA_BOLD : HELVETICA)[c - 32] / 1000f;
	}

	/**
	 * Sum of measureChar over the characters, so an empty string gives 0; getTextWidth and
	 * stringWidth just delegate here.
	 */
	public float measureWidth(String text) {
		float width = 0;
		for (int i = 0; i < text.length(); i++)
			width += measureChar(text.charAt(i));
		return width;
	}

	public float getTextWidth(String text) {
		return measureWidth(text);
	}

	public float stringWidth(String text) {
		return measureWidth(text);
	}
}
