/*
 * Draws a horizontal line across the middle of the rectangle from getRect, in a set color and
 * stroke width, and saves its state after the fields written by the Graphic superclass. The
 * centered flag decides whether the line starts at the rectangle's position or at the graphics
 * origin.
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

public final class HorizontalLine extends Graphic implements Externalizable {
    private Color color;
    private float strokeWidth = .6f;
    private boolean centered = false;

    public HorizontalLine() {}
    public HorizontalLine(boolean centered) { this.centered = centered; }
    public HorizontalLine(Rectangle bounds) { this(bounds.x, bounds.y, bounds.width, bounds.height); }
    public HorizontalLine(int x, int y, int width, int height) { this(x, y, width, height, Color.black); }
    public HorizontalLine(int x, int y, int width, int height, Color color) { super(x, y, width, height); this.color = color; }
    public HorizontalLine(int x, int y, int width, int height, Color color, boolean centered) { this(x, y, width, height, color); this.centered = centered; }

    public void setStrokeWidth(float width) {
        strokeWidth = width;
    }

    @Override
    public void draw(Priority priority, Graphics2D gp) {
       Rectangle bounds = getRect();

       gp.setColor(color);
       gp.setStroke(new BasicStroke(strokeWidth));

       // For a 100 by 10 rectangle the line runs from (0,5) to (99,5); with centered set and the
       // rectangle at (20,30), it runs from (20,35) to (119,35).
       int startX = 0;
       int endX = bounds.width - 1;
       int y = bounds.height / 2;

       if (centered) {
          startX += bounds.x;
          endX += bounds.x;
          y += bounds.y;
       }

       gp.drawLine(startX, y, endX, y);
    }

    public void writeExternal(ObjectOutput output) throws IOException {
       super.writeExternal(output);
       // A null color is stored as black, and readExternal must read color, width and flag in this
       // same order.
       output.writeInt(color == null ? Color.black.getRGB() : color.getRGB());
       output.writeFloat(strokeWidth);
       output.writeBoolean(centered);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
       super.readExternal(input);
       color = new Color(input.readInt());
       strokeWidth = input.readFloat();
       centered = input.readBoolean();
    }
}
