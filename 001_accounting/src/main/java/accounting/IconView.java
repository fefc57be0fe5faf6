/*
 * Shows one element as a fixed-size IconImage in a Swing text view. The preferred span is the
 * icon's size, and the vertical alignment comes from the element's HTML align attribute, falling
 * back to the icon's own. Position mapping treats the element as a single caret stop, with a
 * zero-width caret at either edge.
 */
package accounting;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.View;
import javax.swing.text.html.HTML;

class IconView extends View
{
	private IconImage icon;
	
	IconView(Element element, IconImage icon) 
	{
		super(element);
		this.icon = icon;
	}
	
	@Override public float getPreferredSpan(int axis) 
	{ 
		switch (axis)
		{
		case X_AXIS: return icon.getIconWidth(); 
		case Y_AXIS: return icon.getIconHeight();
		default: throw new IllegalArgumentException("Invalid axis: " + axis);
		}
	}
	
	@Override public float getAlignment(int axis) 
	{
		if (axis != Y_AXIS)
			return super.getAlignment(axis);
		
		Object value = getElement().getAttributes().getAttribute(HTML.Attribute.ALIGN);
		float align = icon.getAlignment();
		// Only top (0) and middle (0.5) override the icon's default; any other value, such as
		// bottom, keeps it.
		if (value != null)
		{
			String str = value.toString();
			if ("top".equals(str))
				align = 0f;
			else if ("middle".equals(str))
				align = 0.5f;
		}
		return align;
	}

	@Override public void paint(Graphics g, Shape a) 
	{
		Rectangle alloc = (a instanceof Rectangle) ? (Rectangle)a : a.getBounds();
		g.drawImage(icon.getImage(), alloc.x, alloc.y, icon.getIconWidth(), icon.getIconHeight(), icon.getImageObserver());
	}

	@Override public Shape modelToView(int pos, Shape a, Position.Bias b) 
	{
		int p0 = getStartOffset();
		int p1 = getEndOffset();		
		// Offsets outside this element map to no shape.
		if ((pos < p0) || (pos > p1))
			return null;
		
		Rectangle r = a.getBounds();
		// The end offset puts the caret at the right edge, and zero width makes it a line.
		if (pos == p1)
			r.x += r.width;
		r.width = 0;
		return r;
	}

	@Override public int viewToModel(float x, float y, Shape a, Position.Bias[] bias) 
	{
		Rectangle alloc = (Rectangle)a;
		// Points left of the right edge resolve to the start offset with forward bias, others to
		// the end offset. The caller must pass a Rectangle and a bias array with at least one
		// slot.
		if (x < alloc.x + alloc.width)
		{
			bias[0] = Position.Bias.Forward;
			return getStartOffset();
		}
		bias[0] = Position.Bias.Backward;
		return getEndOffset();
	}	
}
