/*
 * Lays out a two-column form on a PageCanvas: titles are registered by id, and each setValue
 * writes one row with the title under TITULO and the value under VALOR, then advances. build must
 * run after the titles are known, since it sizes the title column to the widest title. The title
 * map is serialized after the superclass state as a count followed by UTF pairs.
 */
package accounting;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class FormTable extends PageCanvas
{

    private FontStyle titleFont;
    private FontStyle valueFont;

    /**
     * Insertion order is kept, so titles are written and read back in the order setTitle added
     * them.
     */
    private Map labels = new LinkedHashMap();


    public FormTable()
    {
        this(FontStyle.DEFAULT);
    }

    public FormTable(FontStyle font)
    {
        this(font, font);
    }

    public FormTable(FontStyle titleFont, FontStyle valueFont)
    {
        this(0, 0, 0, 0, titleFont, valueFont);
    }

    public FormTable(int x,
                     int y,
                     int width,
                     int height,
                     FontStyle titleFont,
                     FontStyle valueFont)
    {
        super(x, y, width, height);

        this.titleFont = titleFont;
        this.valueFont = valueFont;
    }

    public FormTable(FormTable source)
    {
        super(source);

        titleFont = source.titleFont;
        valueFont = source.valueFont;
        // The map instance is shared, not copied, so titles set on either table appear in both.
        labels = source.labels;
    }


    public void setTitle(String id, String label)
    {
        labels.put(id, label);
    }


    public void setValue(String id, Object value)
    {
        // Unknown ids throw; setValueIfPresent below checks first and skips them instead.
        String label = (String) labels.get(id);

        if (label == null)
        {
            throw new IllegalArgumentException("No existe el título: " + id);
        }

        super.setValue("TITULO", label);
        super.setValue("VALOR", value);
        nextRow();
    }

    public void setValueIfPresent(String id, Object value)
    {
        if (labels.containsKey(id))
        {
            setValue(id, value);
        }
    }


    public void build()
    {
        // The gap between the columns is the width of two spaces in the value font.
        int indent = (int) valueFont.getTextWidth("  ");

        int titleWidth = 0;

        for (String entry : (Collection<String>) labels.values())
        {
            titleWidth = Math.max(titleWidth, (int) titleFont.getTextWidth(entry));
        }

        addColumn("TITULO", titleFont, titleWidth, Alignment.RIGHT);
        addGap(indent);
        addColumn("VALOR", valueFont, -1);

        super.build();
    }


    public void writeExternal(ObjectOutput os) throws IOException
    {
        super.writeExternal(os);

        os.writeShort(labels.size());

        for (Map.Entry<String, String> e : (Set<Map.Entry>) labels.entrySet())
        {
            os.writeUTF(e.getKey());
            os.writeUTF(e.getValue());
        }
    }

    public void readExternal(ObjectInput is)
        throws IOException, ClassNotFoundException
    {
        super.readExternal(is);

        short n = is.readShort();

        // Entries go into the existing map, so a repeated id keeps the later title.
        for (int i=0; i<n ;i++)
        {
            labels.put(is.readUTF(), is.readUTF());
        }
    }

}
