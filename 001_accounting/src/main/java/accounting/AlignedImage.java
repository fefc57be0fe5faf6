/*
 * Draws a Picture scaled uniformly to fit the graphic's rectangle and placed in the leftover space
 * by a horizontal and a vertical alignment, both centred by default. paint takes one scale factor
 * from the rectangle and the picture's own size, then computes the offset in picture units before
 * scaling the context. Serialization appends the picture's raw bytes and the packed alignments
 * after the superclass state, and reading must consume them in that same order.
 */
package accounting;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public final class AlignedImage extends Graphic implements Externalizable
{

    private Picture image;

    private Alignment horizontalAlign;
    private VerticalAlign verticalAlign;


    {
        horizontalAlign = Alignment.CENTER;
        verticalAlign = VerticalAlign.CENTER;
    }


    /**
     * Needed by Externalizable deserialization; image stays null until readExternal fills it.
     */
    public AlignedImage()
    {
    }

    public AlignedImage(Picture image)
    {
        this(0, 0, widthOf(image), heightOf(image), image);
    }

    public AlignedImage(Rectangle innerBounds, Picture image)
    {
        this(innerBounds.x,
             innerBounds.y,
             innerBounds.width,
             innerBounds.height,
             image);
    }

    public AlignedImage(int x, int y, int w, int h, Picture image)
    {
        super(x, y, w, h);

        this.image = image;
    }


    public void paint(Priority threshold, Graphics2D context)
    {
        Rectangle b = getRect();

        double actw = b.width;
        double acth = b.height;

        double nomw = widthOf(image);
        double nomh = heightOf(image);

        // The smaller ratio keeps the whole picture visible: a 200x100 rectangle with a 50x50
        // picture gives min(4, 2) = 2.
        double scale = Math.min(actw / nomw, acth / nomh);

        int imgx, imgy;

        switch (horizontalAlign)
        {
            case LEFT:
                imgx = 0;
                break;

            case CENTER:
                // Offsets are in unscaled picture units because the context is scaled before
                // drawing; in that example (200/2 - 50)/2 = 25, which lands 50 pixels in after
                // scaling.
                imgx = (int) ((actw / scale - nomw) / 2);
                break;

            case RIGHT:
                imgx = (int) (actw / scale - nomw);
                break;

            default:
                throw new AssertionError();
        }

        switch (verticalAlign)
        {
            case TOP:
                imgy = 0;
                break;

            case CENTER:
                imgy = (int) ((acth / scale - nomh) / 2);
                break;

            case BOTTOM:
                imgy = (int) (acth / scale - nomh);
                break;

            default:
                throw new AssertionError();
        }

        context.scale(scale, scale);
        image.draw(threshold, context, imgx, imgy);
    }


    public static int widthOf(Picture image)
    {
        return image.getWidth();
    }

    public static int heightOf(Picture image)
    {
        return image.getHeight();
    }


    public void writeExternal(ObjectOutput os) throws IOException
    {
        super.writeExternal(os);

        byte[] data = image.getData();

        os.writeInt(data.length);
        os.write(data);

        // Both alignments packed into one byte: horizontal low nibble, vertical high nibble.
        os.writeByte(horizontalAlign.ordinal() | (verticalAlign.ordinal() << 4));
    }

    public void readExternal(ObjectInput is)
        throws IOException, ClassNotFoundException
    {
        super.readExternal(is);

        // The length prefix written by writeExternal sizes the buffer, and readFully blocks until
        // all image bytes arrive.
        byte[] buffer = new byte[is.readInt()];
        is.readFully(buffer);

        image = new Picture(buffer);

        int align = is.readByte();

        horizontalAlign = Alignment.values()[align & 0x0F];
        verticalAlign = VerticalAlign.values()[align >> 4];
    }

}
