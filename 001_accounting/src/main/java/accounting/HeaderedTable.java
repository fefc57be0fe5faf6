/*
 * Draws a table under a band of column titles. The titles are kept here in insertion order, while
 * the columns themselves, with their widths, fonts, formats and rows, live in a PageCanvas. Each
 * titled addColumn records its title and surrounds the column with 4-unit gaps. layout must run
 * after columns are added, so that the table moves below the header and gets built. createGraphic
 * then draws the background, header band, outline, titles and separators from the same column
 * bounds, and the row-measure methods turn the table height into counts of text lines.
 */
package accounting;

import java.awt.Color;
import java.awt.Rectangle;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

public final class HeaderedTable extends BaseGraphic
{

    /**
     * Maps each column name to its header title, in the order the columns were added. A null title
     * leaves its header cell blank but still gets a separator. Columns added through
     * addColumn(String, FontStyle) never appear here.
     */
    private Map titles = new LinkedHashMap();


    private PageCanvas table;
    private FontStyle cellFont;
    private FontStyle headerFont;

    /**
     * When true, createGraphic skips the white background box.
     */
    private boolean transparent;


    public HeaderedTable()
    {
        this(0, 0, 0, 0);
    }

    public HeaderedTable(FontStyle font)
    {
        this(0, 0, 0, 0, font);
    }

    public HeaderedTable(int x, int y, int width, int height)
    {
        this(x, y, width, height, FontStyle.DEFAULT, FontStyle.DEFAULT);
    }

    public HeaderedTable(int x, int y, int width, int height, FontStyle font)
    {
        this(x, y, width, height, font, font);
    }

    public HeaderedTable(int x,
                         int y,
                         int width,
                         int height,
                         FontStyle cellFont,
                         FontStyle headerFont)
    {
        super(x, y, width, height);

        this.cellFont = cellFont;
        this.headerFont = headerFont;

        // The table gets no frame of its own; the outline is drawn by createGraphic.
        this.table = new PageCanvas(cellFont);
        table.setFramed(false);

        // Runs before any column exists, so titles is empty and the table gets the full height.
        // titles is already non-null here because field initializers run before this constructor
        // body.
        updateBounds();
    }


    public void setHeaderVisible(boolean value)
    {
        // Affects only the PageCanvas; createGraphic still draws the header band whenever titles
        // is non-empty.
        table.setHeaderVisible(value);
    }


    public static int computeHeaderHeight(FontStyle font)
    {
        // Uses integer arithmetic: size 10 gives 12, and size 11 gives 13 (55 / 4).
        return (font.getSize() * 5) / 4;
    }

    public int headerHeight()
    {
        return computeHeaderHeight(headerFont);
    }


    public Graphic createGraphic()
    {
        Rectangle bounds = getBounds();

        // Without titles there is no header band, so hh is 0 and the loop below draws nothing.
        int hh = (titles.isEmpty()) ? 0 : headerHeight();

        var g = new Box(bounds);

        // Layers are added in this order: white body, gray header band of height hh, then a
        // full-size outline with no fill.
        if (!transparent)
        {
            g.add(new RoundedBox(0, 0, bounds.width, bounds.height, Color.white, null));
        }

        if (hh > 0)
        {
            g.add(new RoundedBox(0,
                                         0,
                                         bounds.width,
                                         hh,
                                         PageMetrics.getBorderGray(),
                                         PageMetrics.getMidGray()));
        }

        g.add(new RoundedBox(0, 0, bounds.width, bounds.height, null, PageMetrics.getMidGray()));

        Iterator entries = titles.entrySet().iterator();

        while (entries.hasNext())
        {
            Map.Entry entry = (Map.Entry) entries.next();
            String name = (String) entry.getKey();
            String label = (String) entry.getValue();

            // The title cell takes its x and width from the table column, so each title lines up
            // with its column content.
            Rectangle cellBounds = table.getColumnBounds(name);


            if (label != null)
            {
                g.add(new TextBlock2(cellBounds.x, 0, cellBounds.width, hh, label, headerFont));
            }

            // Separator after every column but the last.
            if (entries.hasNext())
            {
                // The separator sits at the right edge of the column and reaches one unit past the
                // box height.
                g.add(new VerticalLine(cellBounds.x + cellBounds.width, 0, 8, bounds.height + 1, PageMetrics.getMidGray()));
            }
        }

        return g;
    }


    public PageCanvas copyTable()
    {
        return new PageCanvas(table);
    }



    public int getContentWidth()
    {
        return table.getContentWidth();
    }

    public int columnWidth(int columnIndex)
    {
        return table.getColumnWidth(columnIndex);
    }

    public int columnIndex(String columnName)
    {
        return table.getColumnIndex(columnName);
    }

    public FontStyle columnFont(String columnName)
    {
        return table.getColumnFont(columnName);
    }

    public int getRowCount()
    {
        return table.getRowCount();
    }


    public LinkedList findCells(String columnName, String value)
    {
        return table.findCells(columnName, value);
    }


    /**
     * Measures with the cell font whatever font a column uses, and truncates the result to int.
     */
    public int textWidth(String text)
    {
        return (int) cellFont.getTextWidth(text);
    }

    public Rectangle cellBounds(String columnName)
    {
        Rectangle bounds = getBounds();
        Rectangle cellBounds = table.getColumnBounds(columnName);

        // Widens the column by 4 on each side, matching the gaps added around titled columns. It
        // spans the full height of this graphic, starting from its y.
        return new Rectangle(cellBounds.x - 4, bounds.y, cellBounds.width + 8, bounds.height);
    }



    public void addColumn(String name, FontStyle font, String title, int width)
    {
        // putTitle adds the leading gap and addSpacing the trailing one, so each titled column
        // sits between two 4-unit gaps.
        putTitle(name, title);

        table.addColumn(name, font, width);

        addSpacing();
    }

    public void addColumn(String name, FontStyle font, String title, int width, Alignment hAlign)
    {
        putTitle(name, title);

        table.addColumn(name, font, width, hAlign);

        addSpacing();
    }

    public void addColumn(String name,
                          FontStyle font,
                          String title,
                          int width,
                          Alignment hAlign,
                          VerticalAlign vAlign)
    {
        // The vertical alignment is set on the column once the column has been added.
        addColumn(name, font, title, width, hAlign);

        table.setVerticalAlign(name, vAlign);
    }


    public void addColumn(String name, FontStyle font, String title, String value, Alignment hAlign)
    {
        putTitle(name, title);

        // The width is the rendered width of the sample value in the column font, truncated; a
        // string measuring 37.6 becomes 37.
        table.addColumn(name, font, (int) font.getTextWidth(value), hAlign);

        addSpacing();
    }

    public void addColumn(String name,
                          FontStyle font,
                          String title,
                          String value,
                          Alignment hAlign,
                          VerticalAlign vAlign)
    {
        addColumn(name, font, title, value, hAlign);

        table.setVerticalAlign(name, vAlign);
    }

    public void addColumn(String name, FontStyle font, String title, ValueFormat validator)
    {
        // TextFormat and MoneyFormat columns default to right alignment, and any other format to
        // left alignment.
        addColumn(name,
                  font,
                  title,
                  validator,
                  (validator instanceof TextFormat || validator instanceof MoneyFormat) ? Alignment.RIGHT : Alignment.LEFT);
    }

    public void addColumn(String name,
                          FontStyle font,
                          String title,
                          ValueFormat validator,
                          Alignment hAlign)
    {
        // The format's toString result serves as the sample value that sets the column width.
        addColumn(name, font, title, validator.toString(), hAlign);

        table.setColumnFormat(name, validator);
    }


    public void addColumn(String name,
                          String title,
                          int width,
                          Alignment hAlign,
                          VerticalAlign vAlign)
    {
        addColumn(name, cellFont, title, width, hAlign, vAlign);
    }

    public void addColumn(String name,
                          String title,
                          String value,
                          Alignment hAlign,
                          VerticalAlign vAlign)
    {
        addColumn(name, cellFont, title, value, hAlign, vAlign);
    }

    public void addColumn(String name, String title, ValueFormat validator)
    {
        addColumn(name, cellFont, title, validator);
    }



    public void addColumn(String columnName, FontStyle font)
    {
        // Uses the same 4-unit gaps as titled columns but adds no entry to titles, so the header
        // shows no text for this column.
        table.addGap(4);
        table.addColumn(columnName, font);
        table.addGap(4);
    }


    public void setColumnFormat(String columnName, ValueFormat format)
    {
        table.setColumnFormat(columnName, format);
    }


    private void putTitle(String name, String title)
    {
        titles.put(name, title);
        table.addGap(4);
    }

    private void addSpacing()
    {
        table.addGap(4);
    }


    public void setColumnVisible(String columnName, boolean value)
    {
        table.setColumnVisible(columnName, value);
    }


    private void updateBounds()
    {
        // Edits the Rectangle returned by table.getRect() in place, putting the table under the
        // header band and reducing its height by hh. For example, bounds (0, 100, 300, 200) with a
        // header height of 12 give (0, 112, 300, 188).
        int hh = (titles.isEmpty()) ? 0 : headerHeight();

        Rectangle bounds = getBounds();
        Rectangle table_bounds = table.getRect();

        table_bounds.x = bounds.x;
        table_bounds.y = bounds.y + hh;
        table_bounds.width = bounds.width;
        table_bounds.height = bounds.height - hh;
    }


    public void layout()
    {
        updateBounds();

        // build runs only after the table area has been set.
        table.build();
    }

    // Medidas de la tabla para las páginas de facturas (ReportJob.addPageRows, countRows...).

    public int getRows()
    {
        return getRowCount();
    }

    public int getRows(String columnName)
    {
        return table.getRect().height / columnFont(columnName).getLineHeight();
    }

    /** Filas que caben dejando libre abajo la altura indicada. */
    public int getRowLimit(int reserved)
    {
        // Example: height 200, reserved 40 and line height 16 give 10. A reserved height larger
        // than the table height gives 0 or a negative count.
        return (table.getRect().height - reserved) / cellFont.getLineHeight();
    }

    public int getRowOffset()
    {
        // Matches the header height used by updateBounds, that is, how far the rows start below
        // the top of this graphic.
        return (titles.isEmpty()) ? 0 : headerHeight();
    }

    public FontStyle getStyle(String columnName)
    {
        return columnFont(columnName);
    }

    public void setStyle(String columnName, FontStyle font)
    {
        table.setColumnFont(columnName, font);
    }

    public void update()
    {
        layout();
    }

    public void setVisible(String columnName, boolean value)
    {
        setColumnVisible(columnName, value);
    }

    /** Largo de una línea de la columna. */
    public int columnWidth(String columnName)
    {
        // Unlike columnWidth(int), this reads the width from the column bounds.
        return table.getColumnBounds(columnName).width;
    }

    public LinkedList splitText(String columnName, String text)
    {
        // Passes the line breaking of the text to the table for the named column.
        return table.wrapText(columnName, text);
    }

}
