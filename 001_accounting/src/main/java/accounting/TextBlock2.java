/*
 * Draws a string centred in its rectangle, over an optional filled background, as one line or,
 * when multiline is set, wrapped to the rectangle's width by PageCanvas.wrap; each line goes
 * through TextBlock.drawLine, which narrows a line too wide to fit.
 */
package accounting;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

/** Texto centrado en un recuadro, con fondo opcional; en varias líneas si es multilínea. */
public class TextBlock2 extends Graphic {
	private String text;
	private FontStyle font;
	private Color background;
	private Color color;
	private boolean multiline;

	public TextBlock2() {
	}

	public TextBlock2(int x, int y, int width, int height, String text, FontStyle font) {
		this(new Rectangle(x, y, width, height), text, font);
	}

	public TextBlock2(Rectangle bounds, String text, FontStyle font) {
		this(bounds, text, font, null, font.getColor());
	}

	public TextBlock2(Rectangle bounds, String text, FontStyle font, Color background, Color color) {
		super(bounds);
		// A null text becomes empty, so paint and writeUTF always get a string.
		this.text = text == null ? "" : text;
		this.font = font;
		this.background = background;
		this.color = color;
	}

	public void setMultiline(boolean multiline) {
		this.multiline = multiline;
	}

	@Override
	public void paint(Priority priority, Graphics2D g) {
		Rectangle r = getRect();
		if (background != null) {
			g.setColor(background);
			g.fillRect(0, 0, r.width, r.height);
		}
		List<String> lines = multiline ? PageCanvas.wrap(font, r.width, text) : List.of(text);
		int lineHeight = font.getLineHeight();
		// Centres the block of lines vertically, then each line within its line height, then adds
		// the ascent for the baseline: height 40, one line of height 20, size 10, ascent 8 gives
		// 10 + 5 + 8 = 23.
		int y = (r.height - lines.size() * lineHeight) / 2 + (lineHeight - font.getSize()) / 2 + font.getAscent();
		for (String line : lines) {
			TextBlock.drawLine(priority, g, font, color, line, r.width, Alignment.CENTER, y);
			y += lineHeight;
		}
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeUTF(text);
		out.writeObject(font);
		out.writeObject(background);
		out.writeObject(color);
		out.writeBoolean(multiline);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Fields are read in the exact order writeExternal writes them; changing one order means
		// changing the other.
		super.readExternal(in);
		text = in.readUTF();
		font = (FontStyle) in.readObject();
		background = (Color) in.readObject();
		color = (Color) in.readObject();
		multiline = in.readBoolean();
	}
}
