/*
 * Draws a vertical line down the horizontal middle of its bounds, relative to its own origin, in a
 * given colour and stroke width. Externalisation stores colour and stroke width after the
 * superclass fields.
 */
package accounting;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public final class VerticalLine extends Graphic implements Externalizable {
    private Color color;
    private float strokeWidth = .6f;

    public VerticalLine() {}
    public VerticalLine(int x, int y, int width, int height, Color color) { super(x, y, width, height); this.color = color; }
    public VerticalLine(int x, int y0, int y1) { this(x, y0, y1, Color.black); }
    /**
     * The span from y0 to y1 is inclusive and one unit wide: y0 = 10 and y1 = 20 gives height 11.
     */
    public VerticalLine(int x, int y0, int y1, Color color) { this(x, y0, 1, y1 - y0 + 1, color); }

    @Override
    public void draw(Priority priority, Graphics2D gp) {
       Rectangle bounds = getRect();

       gp.setColor(color);
       gp.setStroke(new BasicStroke(strokeWidth));

       // Half the width centres the line; a 1-unit-wide box draws at x = 0.
       int x = bounds.width / 2;
       gp.drawLine(x, 0, x, bounds.height - 1);
    }

    public void writeExternal(ObjectOutput output) throws IOException {
       super.writeExternal(output);
       output.writeInt(color.getRGB());
       output.writeFloat(strokeWidth);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
       super.readExternal(input);
       // new Color(int) ignores alpha, so the colour reads back opaque.
       color = new Color(input.readInt());
       strokeWidth = input.readFloat();
    }
}
