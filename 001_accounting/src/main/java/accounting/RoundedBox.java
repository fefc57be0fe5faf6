/*
 * Paints a rectangle with optional rounded corners, filled and outlined in optional colors, and
 * persists itself through Externalizable on top of the parent Graphic state. When both arc sizes
 * are zero, plain rectangle calls are used; a null color skips that part of the painting.
 * writeExternal and readExternal must keep the same order: parent data, fill RGB, line RGB, stroke
 * width, then the two arcs.
 */
package accounting;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public final class RoundedBox extends Graphic implements Externalizable {

	private Color fillColor;
	private Color lineColor;
	private float lineWidth = 0.6f;
	private int arcWidth = 0;
	private int arcHeight = 0;

	public RoundedBox() {
	}

	public RoundedBox(Rectangle r, Color fillColor, Color lineColor) {
		this(r.x, r.y, r.width, r.height, fillColor, lineColor);
	}

	public RoundedBox(int x, int y, int width, int height, Color fillColor, Color lineColor) {
		this(x, y, width, height, fillColor, lineColor, 0, 0);
	}

	public RoundedBox(int x, int y, int width, int height, Color fillColor, Color lineColor,
			int arcWidth, int arcHeight) {
		super(x, y, width, height);
		this.fillColor = fillColor;
		this.lineColor = lineColor;
		this.arcWidth = arcWidth;
		this.arcHeight = arcHeight;
	}

	public void setStrokeWidth(float width) {
		lineWidth = width;
	}

	@Override
	public void paint(Priority pri, Graphics2D g2) {
		// Antialiasing is switched on only for low-priority passes of shapes that have a non-zero
		// arc.
		if (pri.isLow() && (arcWidth != 0 || arcHeight != 0)) {
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		}
		if (lineColor == null) {
			g2.setStroke(new BasicStroke(0));
		}
		// Only the width and height of the bounds are used; both fill and outline are drawn from a
		// local origin of 0,0.
		Rectangle pbounds = getRect();
		if (fillColor != null) {
			g2.setColor(fillColor);
			if (arcWidth == 0 && arcHeight == 0) {
				g2.fillRect(0, 0, pbounds.width, pbounds.height);
			} else {
				g2.fillRoundRect(0, 0, pbounds.width, pbounds.height, arcWidth, arcHeight);
			}
		}
		if (lineColor != null) {
			g2.setColor(lineColor);
			g2.setStroke(new BasicStroke(lineWidth));
			if (arcWidth == 0 && arcHeight == 0) {
				g2.drawRect(0, 0, pbounds.width, pbounds.height);
			} else {
				g2.drawRoundRect(0, 0, pbounds.width, pbounds.height, arcWidth, arcHeight);
			}
		}
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		// A null color is written as 0, and readExternal skips a stored 0, so that color stays
		// null. A fully transparent black color is also stored as 0 and is therefore read back as
		// null.
		int fillColorRGB = fillColor == null ? 0 : fillColor.getRGB();
		int lineColorRGB = lineColor == null ? 0 : lineColor.getRGB();
		out.writeInt(fillColorRGB);
		out.writeInt(lineColorRGB);
		out.writeFloat(lineWidth);
		// Arcs are written as shorts, so arc values outside the short range change on a round
		// trip.
		out.writeShort(arcWidth);
		out.writeShort(arcHeight);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		int fillColorRGB = in.readInt();
		int lineColorRGB = in.readInt();
		if (fillColorRGB != 0) {
			fillColor = new Color(fillColorRGB, true);
		}
		if (lineColorRGB != 0) {
			lineColor = new Color(lineColorRGB, true);
		}
		lineWidth = in.readFloat();
		arcWidth = in.readShort();
		arcHeight = in.readShort();
	}
}
