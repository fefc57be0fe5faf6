package accounting;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

import lib.util.TextUtil;

/** Bloque de líneas de texto en un estilo, alineadas dentro de su rectángulo. */
public class TextBlock extends Graphic {
	private FontStyle font;
	private Alignment align;
	private VerticalAlign verticalAlign;
	private Color color;
	private ArrayList<String> lines = new ArrayList<>();

	public TextBlock() {
	}

	public TextBlock(Dimension size, FontStyle font) {
		this(new Rectangle(size), font, Alignment.CENTER);
	}

	public TextBlock(Dimension size, FontStyle font, Alignment align) {
		this(new Rectangle(size), font, align);
	}

	public TextBlock(Rectangle bounds, FontStyle font, Alignment align) {
		this(bounds, font, align, VerticalAlign.TOP);
	}

	public TextBlock(Rectangle bounds, FontStyle font, Alignment align, VerticalAlign verticalAlign) {
		super(bounds);
		this.font = font;
		this.align = align;
		this.verticalAlign = verticalAlign;
		this.color = font.getColor();
	}

	/** Sustituye el texto; los saltos de línea lo parten en líneas. */
	public void setText(Object text) {
		lines.clear();
		add(text);
	}

	/** Añade una o varias líneas. */
	public void add(Object text) {
		String s = TextUtil.toText(text);
		for (String line : (s == null ? "" : s).split("\n", -1))
			lines.add(line);
	}

	public void addBlankLine() {
		lines.add("");
	}

	/** Añade el texto al final de la última línea. */
	public void append(Object text) {
		if (lines.isEmpty())
			lines.add("");
		lines.set(lines.size() - 1, lines.get(lines.size() - 1) + TextUtil.toText(text));
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public void setAlignment(Alignment align, VerticalAlign verticalAlign) {
		this.align = align;
		this.verticalAlign = verticalAlign;
	}

	/** Ajusta la altura a las líneas que tiene. */
	public void fitHeight() {
		getRect().height = lines.size() * font.getLineHeight();
	}

	/** Coloca el bloque justo debajo del elemento añadido antes a su caja. */
	public void moveBelowPrevious() {
		if (parent == null)
			return;
		int i = parent.children.indexOf(this);
		if (i > 0) {
			Rectangle previous = parent.children.get(i - 1).getRect();
			getRect().y = previous.y + previous.height;
		}
	}

	@Override
	public void paint(Priority priority, Graphics2D g) {
		Rectangle r = getRect();
		int lineHeight = font.getLineHeight();
		int free = r.height - lines.size() * lineHeight;
		int y = verticalAlign == VerticalAlign.TOP ? 0 : verticalAlign == VerticalAlign.CENTER ? free / 2 : free;
		for (String line : lines) {
			drawLine(priority, g, font, color, line, r.width, align, y + (lineHeight - font.getSize()) / 2 + font.getAscent());
			y += lineHeight;
		}
	}

	/**
	 * Dibuja una línea en la base y, alineada en el ancho dado (estrechada si no
	 * cabe); fuera del PDF, con las medidas del PDF.
	 */
	static void drawLine(Priority priority, Graphics2D g, FontStyle font, Color color, String text, int width, Alignment align, float y) {
		if (text.isEmpty())
			return;
		float textWidth = font.measureWidth(text), scale = textWidth > width && width > 0 ? width / textWidth : 1;
		float x = align == Alignment.LEFT ? 0 : width - textWidth * scale;
		if (align == Alignment.CENTER)
			x /= 2;
		Graphics2D line = scale < 1 ? (Graphics2D) g.create() : g;
		if (scale < 1) {
			line.translate(x, y);
			line.scale(scale, 1);
			x = y = 0;
		}
		line.setFont(font.getFont());
		line.setColor(color);
		if (priority.isHigh())
			line.drawString(text, x, y);
		else
			line.drawGlyphVector(FontStyle.createGlyphVector(line, text), x, y);
		if (scale < 1)
			line.dispose();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeObject(font);
		out.writeObject(align);
		out.writeObject(verticalAlign);
		out.writeObject(color);
		out.writeObject(lines);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		font = (FontStyle) in.readObject();
		align = (Alignment) in.readObject();
		verticalAlign = (VerticalAlign) in.readObject();
		color = (Color) in.readObject();
		lines = (ArrayList<String>) in.readObject();
	}
}
