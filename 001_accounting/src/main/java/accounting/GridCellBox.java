/*
 * Places a Box either in a given rectangle or in one cell of a rows by cols grid. It paints its
 * content, laid out for a nominal cellSize, scaled to fit that rectangle. When a quarter turn lets
 * the content grow larger, paint rotates it. cellSize is serialized as two shorts after the
 * superclass state.
 */
package accounting;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/*** Caja amoldada a una celda fija. */
public final class GridCellBox extends Box
{

    private Dimension cellSize;


    {
        // Gives the no-argument instance a Dimension that readExternal can fill in place.
        cellSize = new Dimension();
    }


    public GridCellBox()
    {
    }
    
    public GridCellBox(Rectangle innerBounds, Dimension cellSize)
    {
        super(innerBounds);
        this.cellSize = new Dimension(cellSize.width, cellSize.height);
    }
    
    public GridCellBox(Rectangle bounds,
                       int rows, int cols, int cellGapX, int cellGapY,
                       int cellIndex)
    {
        super(cellBounds(bounds, rows, cols, cellGapX, cellGapY, cellIndex));

        // Here the nominal size equals the cell itself, so paint ends with scale 1 and no
        // rotation.
        Rectangle ri = getRect();

        cellSize = new Dimension(ri.width, ri.height);
    }
    
    public GridCellBox(Rectangle bounds, Dimension cellSize,
                       int rows, int cols, int cellGapX, int cellGapY,
                       int cellIndex)
    {
        this(cellBounds(bounds, rows, cols, cellGapX, cellGapY, cellIndex),
             cellSize);
    }


    private static Rectangle cellBounds(Rectangle bounds,
                                       int rows, int cols, int cellGapX, int cellGapY,
                                       int cellIndex)
    {
        assert cellIndex >= 0 && cellIndex < rows * cols;

        // Cells are numbered row by row: with cols = 3, index 4 is row 1, column 1.
        int rowIndex = cellIndex / cols;
        int colIndex = cellIndex % cols;

        // Adding the gap before dividing spreads it evenly: width 100, gap 5, cols 3 puts column 1
        // at x + 105/3 = 35 and makes each cell 105/3 - 5 = 30 wide.
        int cellX = bounds.x + (((bounds.width + cellGapX) * colIndex) / cols);
        int cellY = bounds.y + (((bounds.height + cellGapY) * rowIndex) / rows);

        int cellWidth = ((bounds.width + cellGapX) / cols) - cellGapX;
        int cellHeight = ((bounds.height + cellGapY) / rows) - cellGapY;

        return new Rectangle(cellX, cellY, cellWidth, cellHeight);
    }


    public void paint(Priority threshold, Graphics2D context)
    {
        Rectangle b = getRect();

        double _w = cellSize.width;
        double _h = cellSize.height;

        // Example: a 100x200 rectangle and a 200x100 cell give scale1 = 0.5 and scale2 = 1, so
        // scale 1 wins and the content is rotated about its own centre.
        double scale1 = Math.min(b.width / _w, b.height / _h);
        double scale2 = Math.min(b.width / _h, b.height / _w);

        // Elegir la mejor escala.
        double scale = Math.max(scale1, scale2);

        // Calcular el centrado.
        double x = ((b.width / scale) - _w) / 2;
        double y = ((b.height / scale) - _h) / 2;

        context.scale(scale, scale);
        context.translate(x, y);

        if (scale1 < scale2)
        {
            // Podemos rotar.
            context.rotate(Math.PI / 2, _w / 2, _h / 2);
        }

        super.paint(threshold, context);
    }



    public void writeExternal(ObjectOutput os) throws IOException
    {
        super.writeExternal(os);

        os.writeShort(cellSize.width);
        os.writeShort(cellSize.height);
    }

    public void readExternal(ObjectInput is)
        throws IOException, ClassNotFoundException
    {
        super.readExternal(is);

        cellSize.width = is.readShort();
        cellSize.height = is.readShort();
    }

}
