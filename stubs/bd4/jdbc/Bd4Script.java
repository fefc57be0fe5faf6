package bd4.jdbc;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the bd4 server: GET DATABASE SCRIPT, the DDL of a database in bd4's dialect, one statement per
 * row: CREATE TABLE (with PRIMARY KEY and UNIQUE) and COMMENT ON rows first, then the ALTER TABLE rows that add
 * indexes and foreign keys.
 */
final class Bd4Script
{
    private static final String KEYS = "SELECT C.CONSTRAINT_TYPE, (SELECT LISTAGG(K.COLUMN_NAME, ',') WITHIN GROUP (ORDER BY K.ORDINAL_POSITION)"
        + " FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE K WHERE K.CONSTRAINT_SCHEMA=C.CONSTRAINT_SCHEMA AND K.CONSTRAINT_NAME=C.CONSTRAINT_NAME), P.TABLE_NAME, R.DELETE_RULE"
        + " FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS C LEFT JOIN INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS R ON R.CONSTRAINT_SCHEMA=C.CONSTRAINT_SCHEMA"
        + " AND R.CONSTRAINT_NAME=C.CONSTRAINT_NAME LEFT JOIN INFORMATION_SCHEMA.TABLE_CONSTRAINTS P ON P.CONSTRAINT_SCHEMA=R.UNIQUE_CONSTRAINT_SCHEMA"
        + " AND P.CONSTRAINT_NAME=R.UNIQUE_CONSTRAINT_NAME WHERE C.TABLE_SCHEMA='PUBLIC' AND C.TABLE_NAME=? UNION ALL"
        + " SELECT 'INDEX', (SELECT LISTAGG(K.COLUMN_NAME, ',') WITHIN GROUP (ORDER BY K.ORDINAL_POSITION) FROM INFORMATION_SCHEMA.INDEX_COLUMNS K"
        + " WHERE K.INDEX_SCHEMA=I.INDEX_SCHEMA AND K.INDEX_NAME=I.INDEX_NAME), NULL, NULL FROM INFORMATION_SCHEMA.INDEXES I"
        + " WHERE I.TABLE_SCHEMA='PUBLIC' AND I.TABLE_NAME=? AND NOT I.IS_GENERATED ORDER BY 1, 2";

    static List<String> of (BaseConnection con) throws SQLException
    {
        ArrayList<String> out = new ArrayList<>(), later = new ArrayList<>();
        try (PreparedStatement tables = con.raw ("SELECT TABLE_NAME, REMARKS FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA='PUBLIC' AND TABLE_TYPE='BASE TABLE' ORDER BY TABLE_NAME");
             PreparedStatement cols = con.raw ("SELECT COLUMN_NAME, DATA_TYPE, CHARACTER_MAXIMUM_LENGTH, NUMERIC_SCALE, IS_NULLABLE, COLUMN_DEFAULT, REMARKS"
                 + " FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA='PUBLIC' AND TABLE_NAME=? ORDER BY ORDINAL_POSITION");
             PreparedStatement keys = con.raw (KEYS))
        {
            ResultSet t = tables.executeQuery();
            while (t.next())
            {
                String table = t.getString (1);
                ArrayList<String> comments = new ArrayList<>();
                if (t.getString (2) != null) comments.add ("COMMENT ON " + table + " IS " + quote (t.getString (2)));
                StringBuilder b = new StringBuilder ("CREATE TABLE ").append (table).append (" (");
                cols.setString (1, table);
                ResultSet c = cols.executeQuery();
                for (String sep = ""; c.next(); sep = ",")
                {
                    b.append (sep).append (c.getString (1)).append (' ').append (type (c.getString (2), c.getLong (3), c.getInt (4)));
                    if (c.getString (6) != null) b.append (" DEFAULT ").append (c.getString (6));
                    if (c.getString (5).equals ("NO")) b.append (" NOT NULL");
                    if (c.getString (7) != null) comments.add ("COMMENT ON " + table + '.' + c.getString (1) + " IS " + quote (c.getString (7)));
                }
                keys.setString (1, table);
                keys.setString (2, table);
                ResultSet k = keys.executeQuery();
                while (k.next())
                {
                    String kind = k.getString (1), list = " (" + k.getString (2) + ")";
                    if (kind.equals ("PRIMARY KEY") || kind.equals ("UNIQUE")) b.append (',').append (kind).append (list);
                    else later.add ("ALTER TABLE " + table + " (ADD " + kind + list + (kind.equals ("INDEX") ? "" : " REFERENCES " + k.getString (3)
                        + (k.getString (4).equals ("CASCADE") || k.getString (4).equals ("SET NULL") ? " ON DELETE " + k.getString (4) : "")) + ")");
                }
                out.add (b.append (')').toString());
                out.addAll (comments);
            }
        }
        out.addAll (later);
        return out;
    }

    private static String quote (String text)
    {
        return "'" + text.replace ("'", "''") + "'";
    }

    /** The bd4 type of an H2 column type. */
    private static String type (String h2, long length, int scale)
    {
        return switch (h2)
        {
            case "CHARACTER VARYING" -> "CHAR(" + length + ")";
            case "NUMERIC" -> "DECIMAL(" + scale + ")";
            case "DECFLOAT" -> "DECIMAL";
            case "BOOLEAN" -> "BIT";
            case "CHARACTER LARGE OBJECT" -> "LONG CHAR";
            case "BINARY LARGE OBJECT" -> "LONG BINARY";
            case "JAVA_OBJECT" -> "STRUCT";
            case "BINARY VARYING" -> "BINARY(" + length + ")";
            default -> h2;
        };
    }
}
