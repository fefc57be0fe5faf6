/*
 * Describes a rectangular box with padding, margins, corner radii and colors, and turns it into
 * drawable parts. getInnerBounds gives the area left for content after margin and padding,
 * createTextBlock lays text into that area, and createGraphic builds the box itself. The setters
 * only store values, so they must be called before createTextBlock or createGraphic for their
 * values to show. Margins affect only the inner bounds, because createGraphic uses the full bounds
 * in both of its branches.
 */
package accounting;

import java.awt.Color;
import java.awt.Rectangle;

public final class BorderedBox extends BaseGraphic
{

    private FontStyle font;

    private Alignment horizontalAlign;
    private VerticalAlign verticalAlign;

    /**
     * The fill color of the area inside the padding.
     */
    private Color fillColor;
    /**
     * Paints the padding band around the fill area. With the default one-unit padding, it is
     * passed together with fillColor to a single RoundedBox instead.
     */
    private Color bgColor;
    private Color textColor;


    private int paddingTop;
    private int paddingLeft;
    private int paddingBottom;
    private int paddingRight;


    private int marginTop;
    private int marginLeft;
    private int marginBottom;
    private int marginRight;


    /**
     * Corner radii of the outer box; createGraphic reduces them by the padding for the inner fill
     * box.
     */
    private int cornerX;
    private int cornerY;


    public BorderedBox()
    {
        this(0, 0, 0, 0);
    }

    public BorderedBox(Rectangle bounds)
    {
        this(bounds.x, bounds.y, bounds.width, bounds.height);
    }

    public BorderedBox(int x, int y, int width, int height)
    {
        super(x, y, width, height);
        
        this.font = FontStyle.DEFAULT;

        this.horizontalAlign = Alignment.LEFT;
        this.verticalAlign = VerticalAlign.TOP;

        this.fillColor = Color.white;
        this.bgColor = PageMetrics.getMidGray();
        this.textColor = Color.black;


        // One unit of padding on every side is the case that createGraphic draws as a single
        // RoundedBox; any other padding produces a two-layer Box.
        this.paddingTop = 1;
        this.paddingLeft = 1;
        this.paddingBottom = 1;
        this.paddingRight = 1;


        this.marginTop = 0;
        this.marginLeft = 0;
        this.marginBottom = 0;
        this.marginRight = 0;


        this.cornerX = 0;
        this.cornerY = 0;
    }


    public void setFillColor(Color color)
    {
        this.fillColor = color;
    }

    public void setPadding(int top, int left, int bottom, int right)
    {
        this.paddingTop = top;
        this.paddingLeft = left;
        this.paddingBottom = bottom;
        this.paddingRight = right;
    }

    public void setMargin(int top, int left, int bottom, int right)
    {
        this.marginTop = top;
        this.marginLeft = left;
        this.marginBottom = bottom;
        this.marginRight = right;
    }


    public void setCornerRadius(int cx, int cy)
    {
        this.cornerX = cx;
        this.cornerY = cy;
    }


    public Rectangle getInnerBounds()
    {
        // Works on a copy, so the box's own bounds stay unchanged. Example: bounds (10, 20, 100,
        // 50) with the default padding of 1 and margin of 0 give (11, 21, 98, 48). Insets wider
        // than the box are not clamped and yield a negative width or height.
        Rectangle bounds = new Rectangle(getBounds());

        int inset_top = marginTop + paddingTop;
        int inset_left = marginLeft + paddingLeft;
        int inset_bottom = marginBottom + paddingBottom;
        int inset_right = marginRight + paddingRight;

        bounds.x += inset_left;
        bounds.y += inset_top;
        bounds.width -= (inset_left + inset_right);
        bounds.height -= (inset_top + inset_bottom);

        return bounds;
    }


    public TextBlock createTextBlock()
    {
        var block = new TextBlock(getInnerBounds(), font, horizontalAlign, verticalAlign);
        block.setColor(textColor);

        return block;
    }


    public Graphic createGraphic()
    {
        Rectangle bounds = getBounds();

        // Only a padding of exactly 1 on all four sides takes this shortcut; for example, padding
        // (1, 1, 1, 2) falls through to the layered version.
        if (paddingTop == 1
                && paddingLeft == 1
                && paddingBottom == 1
                && paddingRight == 1)
        {
            return new RoundedBox(bounds.x,
                                  bounds.y,
                                  bounds.width,
                                  bounds.height,
                                  fillColor,
                                  bgColor,
                                  cornerX,
                                  cornerY);
        }

        var g = new Box(bounds);

        // Children use coordinates that start at 0,0 while the Box carries the position. The
        // background covers the whole box in bgColor and is added before the fill area.
        RoundedBox bgBox = new RoundedBox(0,
                                                    0,
                                                    bounds.width,
                                                    bounds.height,
                                                    bgColor,
                                                    bgColor,
                                                    cornerX,
                                                    cornerY);
        g.add(bgBox);

        // The inner corner radius is the outer one minus both paddings, floored at 0. For example,
        // cornerX 6 with left and right padding of 2 gives 2, while cornerX 3 gives 0.
        int fg_cx = cornerX - paddingLeft - paddingRight;

        if (fg_cx < 0)
        {
            fg_cx = 0;
        }

        int fg_cy = cornerY - paddingTop - paddingBottom;

        if (fg_cy < 0)
        {
            fg_cy = 0;
        }

        // Inset by the padding on each side, which leaves a band of bgColor as wide as the padding
        // around the fill.
        RoundedBox fgBox = new RoundedBox(paddingLeft,
                                                   paddingTop,
                                                   bounds.width - paddingLeft - paddingRight,
                                                   bounds.height - paddingTop - paddingBottom,
                                                   fillColor,
                                                   fillColor,
                                                   fg_cx,
                                                   fg_cy);
        g.add(fgBox);

        return g;
    }

}
