package bd4.jdbc;

import java.util.ArrayList;

/**
 * Columns (name and java.sql.Types code) of the rows a procedure returns.
 */
public final class SQLRowType
{
    private final ArrayList<String> names = new ArrayList<>();
    private final ArrayList<Integer> types = new ArrayList<>();

    public void add (String name, int type)
    {
        names.add (name);
        types.add (type);
    }

    public int getColumnCount()
    {
        return names.size();
    }

    /** Type of the column, counted from 1. */
    public int getType (int index)
    {
        return types.get (index - 1);
    }

    /** Name of the column, counted from 1. */
    public String getName (int index)
    {
        return names.get (index - 1);
    }

    /** Position of the column counted from 1, or 0 if there is none with that name. */
    int indexOf (String name)
    {
        return names.indexOf (name) + 1;
    }

    /** Column names separated by commas, as a SELECT list. */
    public String enumColumns()
    {
        return String.join (",", names);
    }

    public SQLRowType newCopy()
    {
        SQLRowType copy = new SQLRowType();
        copy.names.addAll (names);
        copy.types.addAll (types);
        return copy;
    }
}
