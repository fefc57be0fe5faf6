package bd4.jdbc;

import java.sql.SQLException;
import java.sql.Types;

import lib.util.TextUtil;

/**
 * A base class for JDBC sessions returning typed rows.
 */
public abstract class TypedDbSession extends DbSession
{
    private SQLRowType rowType;

    public void setRowType (SQLRowType rt)
    {
        rowType = rt;
    }

    public final SQLRowType getRowType()
    {
       return rowType;
    }

    /**
     * Parses a string as column-type pairs for a SQLRowType definition.
     * @param colDefs divided-by-commas elements: <i>column name - type name</i>. 
     */
    public final void defineRowType (String colDefs)
    {
        SQLRowType rt = new SQLRowType();
        // Example: "ID BIGINT, NAME CHAR" defines two columns.
        String[] cols = TextUtil.splitCsv (colDefs);

       for (String colDef : cols)
       {
          colDef = colDef.trim();
          // The definition splits at the first space, so "NAME  CHAR" gives the type " CHAR",
          // which is rejected. Sized types such as "CHAR(10)" are rejected too.
          int spc = colDef.indexOf (' ');
          if (spc == -1) throw new RuntimeException ("Definición incorrecta de tipos.");

          String colName = colDef.substring (0, spc);
          String colType = colDef.substring (spc+1);
          if      (colType.equals ("BIGINT"))    rt.add (colName, Types.BIGINT);
          else if (colType.equals ("INTEGER"))   rt.add (colName, Types.INTEGER);
          else if (colType.equals ("SMALLINT"))  rt.add (colName, Types.SMALLINT);
          else if (colType.equals ("TINYINT"))   rt.add (colName, Types.TINYINT);
          else if (colType.equals ("DATE"))      rt.add (colName, Types.DATE);
          else if (colType.equals ("TIME"))      rt.add (colName, Types.TIME);
          else if (colType.equals ("TIMESTAMP")) rt.add (colName, Types.TIMESTAMP);
          else if (colType.equals ("BIT"))       rt.add (colName, Types.BIT);
          else if (colType.equals ("DECIMAL"))   rt.add (colName, Types.DECIMAL);
          else if (colType.equals ("CHAR"))      rt.add (colName, Types.CHAR);
          else if (colType.equals ("BINARY"))    rt.add (colName, Types.BINARY);
          else if (colType.equals ("NCHAR"))     rt.add (colName, Types.NCHAR);
          else throw new RuntimeException ("Definición incorrecta de tipos.");
       }

       setRowType (rt);
    }

    /**
     * Returns an empty SQLRow instance.
     */
    public final SQLRow newRow()
    {
        return new SQLRow (rowType);
    }

    /**
     * Redefines the row type for this session and returns an empty SQLRow instance.
      * @param cols 
     */
    public final SQLRow newRowFor (SQLRowType cols)
    {
        // The new type replaces the session's row type, so later newRow calls use it too.
        setRowType (cols);
        return new SQLRow (rowType);
    }

    public SQLRow fetch() throws SQLException
    {
        return nextRow();
    }

    /**
     * Returns the next row.
     * @throws SQLException
     */
    public abstract SQLRow nextRow() throws SQLException;
}
