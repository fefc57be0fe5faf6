/*
 * A page-sized Box that also holds its page margins. It can be built from a whole page size by
 * placing the content rectangle inside the margins. It is written to and read from an external
 * stream with the margins stored after the Box fields.
 */
package accounting;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public final class PageBox extends Box {
    private Insets margins;

    public PageBox() {
       margins = new Insets(0, 0, 0, 0);
    }

    public PageBox(Rectangle bounds) {
       super(bounds);
       margins = new Insets(0, 0, 0, 0);
    }

    /**
     * The bounds are the page minus the margins. For example, a 600x800 page with margins top 10,
     * left 20, bottom 30 and right 40 gives x 20, y 10, width 540 and height 760. The Insets are
     * copied, so later changes to the caller's object don't reach this page.
     */
    public PageBox(Dimension pageSize, Insets margins) {
       super(margins.left, margins.top, pageSize.width - margins.left - margins.right, pageSize.height - margins.top - margins.bottom);
       this.margins = new Insets(margins.top, margins.left, margins.bottom, margins.right);
    }

    public Insets getMargins() {
       return margins;
    }

    public void alignToBottom(Graphic graphic) {
       Rectangle bounds = graphic.getRect();
       bounds.y = getDimension().height - bounds.height;
    }

    /**
     * The margins follow the Box fields as shorts, in the order top, left, bottom, right.
     * readExternal reads them back in that same order, so the two methods must change together.
     */
    public void writeExternal(ObjectOutput output) throws IOException {
       super.writeExternal(output);
       output.writeShort(margins.top);
       output.writeShort(margins.left);
       output.writeShort(margins.bottom);
       output.writeShort(margins.right);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
       super.readExternal(input);
       margins.top = input.readShort();
       margins.left = input.readShort();
       margins.bottom = input.readShort();
       margins.right = input.readShort();
    }
}
