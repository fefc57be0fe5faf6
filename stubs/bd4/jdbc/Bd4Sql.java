package bd4.jdbc;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the bd4 server: translates one statement of bd4's SQL dialect into H2 SQL.
 * Parameters are numbered ?1, ?2... in the order they are
 * written, so that conditions can be moved and repeated.
 */
final class Bd4Sql
{
    enum Kind {QUERY, UPDATE, INSERT_INDEX, CALL, CREATE_DB, DROP_DB, SCRIPT, NONE}

    /** A parameter among the arguments of a CALL. */
    record Param (int index) {}

    Kind kind = Kind.UPDATE;
    /** H2 statements to run in order; the last one is the statement proper. */
    final ArrayList<String> h2 = new ArrayList<>();
    /** Table of INSERT ... INDEX, procedure of CALL or database of CREATE/DROP DATABASE. */
    String name;
    /** Numbered column of INSERT ... INDEX. */
    String column;
    int params;
    final ArrayList<Object> args = new ArrayList<>();

    private final BaseConnection con;

    private Bd4Sql (BaseConnection con)
    {
        this.con = con;
    }

    private static final Pattern TOKEN = Pattern.compile ("\\s*(?:('(?:[^']|'')*')|(\"[^\"]*\")|([A-Za-z_#$][\\w#$]*)|(\\d+(?:\\.\\d*)?)|(\\?)|(\\*=|<>|<=|>=|!=|\\|\\|)|(\\S))");
    private static final Pattern DMY = Pattern.compile ("'(\\d\\d)-(\\d\\d)-(\\d{4})'");
    private static final Set<String> KEYWORDS = new HashSet<> (Arrays.asList (("SELECT FROM WHERE AND OR NOT NULL IS TRUE FALSE AS ASC DESC BY ORDER GROUP HAVING"
        + " LIKE IN BETWEEN CASE WHEN THEN ELSE END EXISTS DISTINCT ALL ANY SOME UNION INTERVAL DATE TIME TIMESTAMP ESCAPE ON JOIN"
        + " LEFT INNER OUTER CROSS FOR UPDATE SET VALUES UNKNOWN CURRENT_DATE CURRENT_TIME CURRENT_TIMESTAMP").split (" ")));
    private static final Set<String> AGGREGATES = new HashSet<> (Arrays.asList ("COUNT", "SUM", "MIN", "MAX", "AVG"));

    static Bd4Sql translate (String sql, BaseConnection con) throws SQLException
    {
        Bd4Sql tr = new Bd4Sql (con);
        List<String> t = tr.tokenize (sql, "?");
        tr.statement (t);
        return tr;
    }

    // ---------------------------------------------------------------- tokens

    /** Splits SQL into tokens; a parameter becomes the given mark followed by its number. */
    private List<String> tokenize (String sql, String mark)
    {
        ArrayList<String> t = new ArrayList<>();
        Matcher m = TOKEN.matcher (sql);
        int n = 0;
        while (m.lookingAt())
        {
            t.add (m.group (5) != null ? mark + ++n + (mark.equals ("?") ? "" : "\u0002") : m.group().trim());
            m.region (m.end(), sql.length());
        }
        if (mark.equals ("?")) params = n;
        return t;
    }

    private static boolean is (List<String> t, int i, String word)
    {
        return i < t.size() && t.get (i).equalsIgnoreCase (word);
    }

    private static boolean isId (String s)
    {
        char c = s.charAt (0);
        return Character.isLetter (c) || c == '_' || c == '#' || c == '$';
    }

    private static boolean isParam (String s)
    {
        return s.charAt (0) == '?' || s.charAt (0) == '\u0001';
    }

    /** Position of the parenthesis closing the one at i. */
    private static int close (List<String> t, int i)
    {
        for (int depth = 0; ; i++)
        {
            if (t.get (i).equals ("(")) depth++;
            else if (t.get (i).equals (")") && --depth == 0) return i;
        }
    }

    /** Position of the first of the words at parenthesis depth 0 from i on, or the end. */
    private static int find (List<String> t, int i, String... words)
    {
        for (int depth = 0; i < t.size(); i++)
        {
            String s = t.get (i);
            if (s.equals ("(")) depth++;
            else if (s.equals (")")) depth--;
            else if (depth == 0) for (String w : words) if (s.equalsIgnoreCase (w)) return i;
        }
        return t.size();
    }

    /** Splits at the separator at parenthesis depth 0. */
    private static List<List<String>> split (List<String> t, String sep)
    {
        ArrayList<List<String>> parts = new ArrayList<>();
        if (t.isEmpty()) return parts;
        int start = 0;
        for (int i; (i = find (t, start, sep)) < t.size(); start = i + 1) parts.add (t.subList (start, i));
        parts.add (t.subList (start, t.size()));
        return parts;
    }

    static String join (List<String> t)
    {
        StringBuilder b = new StringBuilder();
        String prev = "(";
        for (String s : t)
        {
            if (!prev.equals (".") && !s.equals (".") && !prev.equals ("(") && !s.equals (")") && !s.equals (",") && !(s.equals ("(") && isId (prev))) b.append (' ');
            b.append (s.charAt (0) == '#' ? '"' + s + '"' : s);
            prev = s;
        }
        return b.length() > 0 && b.charAt (0) == ' ' ? b.substring (1) : b.toString();
    }

    private static String unquote (String s)
    {
        return s.substring (1, s.length() - 1).replace ("''", "'");
    }

    // ---------------------------------------------------------------- statements

    private void statement (List<String> t) throws SQLException
    {
        String w = t.get (0).toUpperCase(), w2 = t.size() > 1 ? t.get (1).toUpperCase() : "";
        if (w.matches ("INSERT|DELETE|MERGE") && is (t, 2, "SYS") || w.equals ("UPDATE") && (is (t, 1, "SYS") || is (t, 2, "SYS"))) con.requireDba();
        if (w.equals ("SELECT"))
        {
            kind = Kind.QUERY;
            h2.add (select (t, new Scope(), -1));
        } else if (w.equals ("CALL"))
        {
            kind = Kind.CALL;
            name = t.get (1).toUpperCase();
            if (t.size() > 2)
                for (List<String> a : split (t.subList (3, t.size() - 1), ",")) args.add (literal (a));
        } else if (w.equals ("GET")) kind = Kind.SCRIPT;
        else if (w.equals ("LOCK") || w.equals ("SET") && (w2.equals ("EXCLUSIVE") || w2.equals ("SHARED"))) kind = Kind.NONE;
        else if (w2.equals ("DATABASE"))
        {
            kind = w.equals ("CREATE") ? Kind.CREATE_DB : Kind.DROP_DB;
            name = t.get (2).toUpperCase();
        } else if (w.equals ("INSERT")) insert (t);
        else if (w.equals ("UPDATE")) update (t);
        else if (w.equals ("CREATE") && w2.equals ("TABLE")) createTable (t);
        else if (w.equals ("ALTER") && is (t, 3, "(")) alterTable (t);
        else if (w.equals ("COMMENT"))
            h2.add ("COMMENT ON " + (is (t, 3, ".") ? "COLUMN " : "TABLE ") + join (t.subList (2, t.size())));
        else h2.add (join (expr (t, null)));
    }

    private Object literal (List<String> a)
    {
        String s = a.get (a.size() - 1);
        if (isParam (s)) return new Param (Integer.parseInt (s.substring (1)));
        if (s.charAt (0) == '\'') return unquote (s);
        if (s.equalsIgnoreCase ("NULL")) return null;
        if (s.equalsIgnoreCase ("TRUE") || s.equalsIgnoreCase ("FALSE")) return Boolean.valueOf (s);
        String n = (a.size() > 1 ? "-" : "") + s;
        return s.contains (".") ? new java.math.BigDecimal (n) : Integer.valueOf (n);
    }

    private void insert (List<String> t) throws SQLException
    {
        int index = find (t, 0, "INDEX");
        List<String> out = expr (t.subList (0, index), null);
        if (index < t.size())
        {
            kind = Kind.INSERT_INDEX;
            name = t.get (2);
            column = t.get (index + 2);
            int cols = close (out, out.indexOf ("(")), values = out.lastIndexOf (")");
            out.add (values, ",");
            out.add (values + 1, "?" + (params + 1));
            out.add (cols, ",");
            out.add (cols + 1, column);
        }
        h2.add (join (out));
    }

    private void update (List<String> t) throws SQLException
    {
        ArrayList<String> u = new ArrayList<> (t);
        if (is (u, 1, "CASCADE")) u.remove (1);
        int set = find (u, 0, "SET"), where = find (u, 0, "WHERE");
        StringBuilder b = new StringBuilder (join (u.subList (0, Math.min (set, where)))).append (" SET ");
        if (set == u.size()) b.append (u.get (where + 1)).append ('=').append (u.get (where + 1));
        else
        {
            String sep = "";
            for (List<String> a : split (u.subList (set + 1, where), ","))
            {
                int eq = a.indexOf ("=");
                b.append (sep).append (join (a.subList (0, eq))).append ('=').append (join (expr (a.subList (eq + 1, a.size()), null)));
                sep = ",";
            }
        }
        if (where < u.size()) b.append (' ').append (join (expr (u.subList (where, u.size()), null)));
        h2.add (b.toString());
    }

    private void createTable (List<String> t) throws SQLException
    {
        String table = t.get (2);
        StringBuilder b = new StringBuilder ("CREATE TABLE ");
        if (table.startsWith ("#"))
        {
            if (con.tableExists (table)) h2.add ("DROP TABLE \"" + table + '"');
            b = new StringBuilder ("CREATE LOCAL TEMPORARY TABLE ");
        }
        b.append (join (t.subList (2, 3))).append (" (");
        String sep = "";
        for (List<String> d : split (t.subList (4, close (t, 3)), ","))
        {
            b.append (sep);
            sep = ",";
            String w = d.get (0).toUpperCase();
            if (w.equals ("FOREIGN")) b.append (foreignKey (d));
            else if (w.equals ("PRIMARY") || w.equals ("UNIQUE") || w.equals ("CHECK") || w.equals ("CONSTRAINT")) b.append (join (d));
            else b.append (column (d, null));
        }
        h2.add (b.append (table.startsWith ("#") ? ") TRANSACTIONAL" : ")").toString());
    }

    private static String foreignKey (List<String> d)
    {
        return join (d) + (d.stream().anyMatch (s -> s.equalsIgnoreCase ("UPDATE")) ? "" : " ON UPDATE CASCADE");
    }

    /** Column definition "NAME TYPE [NOT NULL] [DEFAULT v]"; with a position, NOT NULL without DEFAULT gets the type's zero. */
    private String column (List<String> d, String before) throws SQLException
    {
        String[] type = type (d, 1);
        List<String> rest = d.subList (Integer.parseInt (type[1]), d.size());
        String zero = "";
        if (before != null && join (rest).toUpperCase().contains ("NOT NULL") && !join (rest).toUpperCase().contains ("DEFAULT"))
            zero = type[0].equals ("BOOLEAN") ? " DEFAULT FALSE" : type[0].matches ("INTEGER|SMALLINT|DECFLOAT|NUMERIC.*") ? " DEFAULT 0"
                : type[0].matches ("VARCHAR.*|CLOB") ? " DEFAULT ''" : type[0].equals ("BLOB") ? " DEFAULT X''" : "";
        return d.get (0) + ' ' + type[0] + zero + (rest.isEmpty() ? "" : ' ' + join (expr (rest, null))) + (before == null || before.isEmpty() ? "" : " BEFORE " + before);
    }

    /** H2 type of the bd4 type at i, and the position after it. */
    private static String[] type (List<String> d, int i)
    {
        String w = d.get (i).toUpperCase();
        if (w.equals ("LONG")) return new String[] {is (d, i + 1, "BINARY") ? "BLOB" : "CLOB", "" + (i + 2)};
        int end = is (d, i + 1, "(") ? close (d, i + 1) : i;
        List<String> size = d.subList (Math.min (i + 2, end), end);
        String t = switch (w)
        {
            case "BIT" -> "BOOLEAN";
            case "STRUCT" -> "JAVA_OBJECT";
            case "CHAR", "VARCHAR" -> "VARCHAR(" + (size.isEmpty() ? "1" : size.get (0)) + ")";
            case "DECIMAL", "NUMERIC" -> size.isEmpty() ? "DECFLOAT" : size.size() == 1 ? "NUMERIC(31," + size.get (0) + ")" : "NUMERIC" + join (d.subList (i + 1, end + 1));
            case "BINARY" -> "VARBINARY" + join (d.subList (i + 1, end + 1));
            default -> join (d.subList (i, end + 1));
        };
        return new String[] {t, "" + (end + 1)};
    }

    /** ALTER TABLE t (op, ...): ADD n col, DROP col, ALTER col, ADD/DROP UNIQUE|INDEX|FOREIGN KEY. */
    private void alterTable (List<String> t) throws SQLException
    {
        String table = t.get (2), alter = "ALTER TABLE " + table + ' ';
        ArrayList<String> cols = new ArrayList<>();
        try (PreparedStatement ps = con.raw ("SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA='PUBLIC' AND TABLE_NAME=? ORDER BY ORDINAL_POSITION"))
        {
            ps.setString (1, table);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) cols.add (rs.getString (1));
        }
        for (List<String> op : split (t.subList (4, close (t, 3)), ","))
        {
            String w = op.get (0).toUpperCase(), w2 = op.get (1).toUpperCase();
            if (w.equals ("ADD"))
            {
                if (w2.equals ("INDEX")) h2.add ("CREATE INDEX ON " + table + join (op.subList (2, op.size())));
                else if (w2.equals ("FOREIGN")) h2.add (alter + "ADD " + foreignKey (op.subList (1, op.size())) + " NOCHECK");
                else if (w2.equals ("UNIQUE") || w2.equals ("PRIMARY")) h2.add (alter + join (op));
                else
                {
                    boolean at = Character.isDigit (w2.charAt (0));
                    int pos = at ? Math.min (Integer.parseInt (w2), cols.size()) : cols.size();
                    List<String> d = op.subList (at ? 2 : 1, op.size());
                    h2.add (alter + "ADD COLUMN " + column (d, pos < cols.size() ? cols.get (pos) : ""));
                    cols.add (pos, d.get (0).toUpperCase());
                }
            } else if (w.equals ("DROP"))
            {
                if (w2.equals ("INDEX")) h2.add ("DROP INDEX " + constraint (table, "INDEX", op));
                else if (w2.equals ("UNIQUE") || w2.equals ("FOREIGN")) h2.add (alter + "DROP CONSTRAINT " + constraint (table, w2.equals ("UNIQUE") ? "UNIQUE" : "FOREIGN KEY", op));
                else if (w2.equals ("PRIMARY")) h2.add (alter + "DROP PRIMARY KEY");
                else
                {
                    h2.add (alter + "DROP COLUMN " + w2);
                    cols.remove (w2);
                }
            } else
            {
                String[] type = type (op, 2);
                h2.add (alter + "ALTER COLUMN " + w2 + " SET DATA TYPE " + type[0]);
                h2.add (alter + "ALTER COLUMN " + w2 + (join (op).toUpperCase().contains ("NOT NULL") ? " SET NOT NULL" : " DROP NOT NULL"));
            }
        }
    }

    private static final String KEY_COLUMNS = "(SELECT LISTAGG(K.COLUMN_NAME, ',') WITHIN GROUP (ORDER BY K.ORDINAL_POSITION) FROM INFORMATION_SCHEMA.";

    /** Name of the constraint or index of the table with the columns (and referenced table) of "DROP kind (cols) [REFERENCES t]". */
    private String constraint (String table, String kind, List<String> op) throws SQLException
    {
        int open = op.indexOf ("(");
        String cols = join (op.subList (open + 1, close (op, open))).replace (" ", ""), ref = is (op, close (op, open) + 1, "REFERENCES") ? op.get (close (op, open) + 2) : "";
        String sql = kind.equals ("INDEX")
            ? "SELECT I.INDEX_NAME FROM INFORMATION_SCHEMA.INDEXES I WHERE I.TABLE_SCHEMA='PUBLIC' AND I.TABLE_NAME=? AND ?=? AND ?<>'' AND "
                + KEY_COLUMNS + "INDEX_COLUMNS K WHERE K.INDEX_SCHEMA=I.INDEX_SCHEMA AND K.INDEX_NAME=I.INDEX_NAME)=?"
            : "SELECT C.CONSTRAINT_NAME FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS C LEFT JOIN INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS R"
                + " ON R.CONSTRAINT_SCHEMA=C.CONSTRAINT_SCHEMA AND R.CONSTRAINT_NAME=C.CONSTRAINT_NAME LEFT JOIN INFORMATION_SCHEMA.TABLE_CONSTRAINTS P"
                + " ON P.CONSTRAINT_SCHEMA=R.UNIQUE_CONSTRAINT_SCHEMA AND P.CONSTRAINT_NAME=R.UNIQUE_CONSTRAINT_NAME"
                + " WHERE C.TABLE_SCHEMA='PUBLIC' AND C.TABLE_NAME=? AND C.CONSTRAINT_TYPE=? AND COALESCE(P.TABLE_NAME,'')=? AND "
                + KEY_COLUMNS + "KEY_COLUMN_USAGE K WHERE K.CONSTRAINT_SCHEMA=C.CONSTRAINT_SCHEMA AND K.CONSTRAINT_NAME=C.CONSTRAINT_NAME)=?";
        try (PreparedStatement ps = con.raw (sql))
        {
            ps.setString (1, table);
            ps.setString (2, kind);
            ps.setString (3, kind.equals ("INDEX") ? kind : ref);
            ps.setString (4, kind.equals ("INDEX") ? "x" : cols);
            if (kind.equals ("INDEX")) ps.setString (5, cols);
            ResultSet rs = ps.executeQuery();
            if (!rs.next()) throw new SQLException ("No existe " + join (op.subList (1, op.size())) + " en " + table);
            return rs.getString (1);
        }
    }

    // ---------------------------------------------------------------- queries

    /** A FROM entry: a table, or a table function EXISTS('sql',args), QUERY('cols','sql',args) or PROCEDURE(args). */
    private static final class From
    {
        String kind = "TABLE", ref;
        List<String> name;
        List<List<String>> args;
    }

    /** Names visible in a query: the reference of the first table (owner of unqualified columns) and every entry by reference;
     *  for the query of a table function, also the query whose columns its arguments name. */
    private final class Scope
    {
        String first;
        Scope outer;
        final LinkedHashMap<String, From> refs = new LinkedHashMap<>();

        /** Replacement of a column reference, or null to keep it as written. */
        List<String> column (List<String> parts) throws SQLException
        {
            String q = parts.get (0).toUpperCase();
            From f = refs.get (q);
            if (parts.size() == 1 && first == null) return null;
            if (parts.size() == 1) return f != null && f.kind.equals ("PROC") ? List.of (function (f, null, this)) : Arrays.asList (first, ".", parts.get (0));
            if (parts.size() > 2 || f == null || f.kind.equals ("TABLE")) return null;
            String c = parts.get (1).toUpperCase();
            return List.of (function (f, c, this));
        }
    }

    /** SQL of a table function column. */
    private String function (From f, String col, Scope sc) throws SQLException
    {
        switch (f.kind)
        {
            case "EXISTS": return "EXISTS (" + inner (f, 0, -1, sc) + ")";
            case "QUERY":
                List<String> defs = split (tokenize (unquote (f.args.get (0).get (0)), "\u0001"), ",").stream().map (d -> d.get (0).toUpperCase()).toList();
                return "(" + inner (f, 1, defs.indexOf (col), sc) + ")";
        }
        StringBuilder b = new StringBuilder ("CAST(BD4_PROC('").append (f.name.get (0).toUpperCase()).append ("', ").append (col == null ? "NULL" : "'" + col + "'");
        for (List<String> a : f.args) b.append (", ").append (join (expr (a, sc)));
        return b.append (") AS ").append (procedureType (f.name.get (0), col)).append (')').toString();
    }

    /** SQL type of a column of a procedure's rows (its first column if none is named). */
    private static String procedureType (String name, String col) throws SQLException
    {
        DbSession p = DbSession.newProcedure (name);
        SQLRowType rt = p instanceof TypedDbSession ? ((TypedDbSession)p).getRowType() : null;
        int i = rt == null ? 0 : col == null ? 1 : rt.indexOf (col);
        return switch (i == 0 ? Types.VARCHAR : rt.getType (i))
        {
            case Types.INTEGER, Types.SMALLINT, Types.TINYINT, Types.BIGINT -> "INTEGER";
            case Types.DECIMAL, Types.NUMERIC -> "DECFLOAT";
            case Types.BIT, Types.BOOLEAN -> "BOOLEAN";
            case Types.DATE -> "DATE";
            case Types.TIME -> "TIME";
            default -> "VARCHAR";
        };
    }

    /** The query of a table function, whose own ? are the function's arguments from the given one on. */
    private String inner (From f, int sqlArg, int item, Scope sc) throws SQLException
    {
        Scope in = new Scope();
        in.outer = sc;
        String s = select (tokenize (unquote (f.args.get (sqlArg).get (0)), "\u0001"), in, item);
        for (int k = sqlArg + 1; k < f.args.size(); k++) s = s.replace ("\u0001" + (k - sqlArg) + "\u0002", join (expr (f.args.get (k), sc)));
        return s;
    }

    /** Rewrites an expression: qualified columns, table functions, =NULL, = with a table function argument (NULL matches NULL), date literals, #tables, subqueries. */
    private List<String> expr (List<String> t, Scope sc) throws SQLException
    {
        ArrayList<String> out = new ArrayList<>();
        for (int i = 0; i < t.size(); i++)
        {
            String s = t.get (i), next = i + 1 < t.size() ? t.get (i + 1) : "";
            if (s.equals ("(") && next.equalsIgnoreCase ("SELECT"))
            {
                int e = close (t, i);
                out.add ("(");
                out.add (select (t.subList (i + 1, e), new Scope(), -1));
                out.add (")");
                i = e;
            } else if (isId (s))
            {
                int j = i;
                ArrayList<String> parts = new ArrayList<> (List.of (s));
                while (is (t, j + 1, ".") && j + 2 < t.size() && (isId (t.get (j + 2)) || t.get (j + 2).equals ("*")))
                    parts.add (t.get (j += 2));
                boolean word = parts.size() == 1 && (KEYWORDS.contains (s.toUpperCase()) || next.equals ("(") || i > 0 && t.get (i - 1).equalsIgnoreCase ("AS"));
                List<String> rep = sc == null || word ? null : sc.column (parts);
                for (int k = 0; rep == null && k < parts.size(); k++)
                {
                    if (k > 0) out.add (".");
                    out.add (parts.get (k));
                }
                if (rep != null) out.addAll (rep);
                i = j;
            } else if ((s.equals ("=") || s.equals ("<>") || s.equals ("!=")) && next.equalsIgnoreCase ("NULL"))
                out.add (s.equals ("=") ? "IS" : "IS NOT");
            else if (s.equals ("=") && next.startsWith ("\u0001"))
                out.add ("IS NOT DISTINCT FROM");
            else if (DMY.matcher (s).matches())
                out.add (DMY.matcher (s).replaceAll ("DATE '$3-$2-$1'"));
            else out.add (s.equals ("*=") ? "=" : s);
        }
        return out;
    }

    /** Tables referenced by a condition (qualifiers, and the first table for unqualified columns). */
    private static Set<String> refs (List<String> c, Scope sc)
    {
        HashSet<String> r = new HashSet<>();
        for (int i = 0; i < c.size(); i++)
        {
            String s = c.get (i);
            if (!isId (s) || i > 0 && c.get (i - 1).equals (".")) continue;
            if (is (c, i + 1, ".") && sc.refs.containsKey (s.toUpperCase())) r.add (s.toUpperCase());
            else if (!is (c, i + 1, ".") && !is (c, i + 1, "(") && !KEYWORDS.contains (s.toUpperCase())) r.add (sc.first.toUpperCase());
        }
        return r;
    }

    /** Translates a SELECT; with item >= 0 it keeps only that select item (for QUERY table functions). */
    private String select (List<String> t, Scope sc, int item) throws SQLException
    {
        int from = find (t, 0, "FROM"), where = find (t, from, "WHERE"), order = find (t, from, "ORDER"), index = find (t, from, "INDEX");
        int group = find (t, from, "GROUP", "HAVING"), whereEnd = Math.min (Math.min (group, order), index);
        List<String> items = t.subList (1, from);
        boolean exclusive = is (items, 0, "EXCLUSIVE");
        if (exclusive || is (items, 0, "SHARED")) items = items.subList (1, items.size());
        boolean count = items.size() == 1 && items.get (0).equalsIgnoreCase ("COUNT");

        // FROM
        ArrayList<From> tables = new ArrayList<>();
        for (List<String> e : split (t.subList (from + 1, Math.min (where, whereEnd)), ","))
        {
            From f = new From();
            if (is (e, 1, "("))
            {
                int c = close (e, 1);
                f.name = e.subList (0, 1);
                f.args = split (e.subList (2, c), ",");
                f.kind = f.name.get (0).equalsIgnoreCase ("EXISTS") || f.name.get (0).equalsIgnoreCase ("QUERY") ? f.name.get (0).toUpperCase() : "PROC";
                f.ref = (c + 1 < e.size() ? e.get (c + 1) : e.get (0)).toUpperCase();
            } else
            {
                int j = 0;
                while (is (e, j + 1, ".")) j += 2;
                f.name = e.subList (0, j + 1);
                f.ref = (j + 1 < e.size() ? e.get (e.size() - 1) : join (f.name)).toUpperCase();
                // a table of a table function's query named as one of the outer query gets an alias, so that the arguments name the outer one
                if (j + 1 == e.size() && sc.outer != null && sc.outer.refs.containsKey (f.ref)) f.ref = "BD4_" + sc.refs.size();
            }
            if (sc.first == null) sc.first = f.ref;
            sc.refs.put (f.ref, f);
            if (f.kind.equals ("TABLE")) tables.add (f);
        }

        // WHERE, with *= outer joins
        List<List<String>> conds = where < whereEnd ? split (t.subList (where + 1, whereEnd), "AND") : new ArrayList<>();
        HashSet<String> outer = new HashSet<>();
        for (List<String> c : conds)
            if (c.contains ("*=")) outer.addAll (refs (c.subList (c.indexOf ("*=") + 1, c.size()), sc));
        ArrayList<String> order2 = new ArrayList<>();
        for (From f : tables) if (!outer.contains (f.ref)) order2.add (f.ref);
        for (boolean grown = !outer.isEmpty(); grown; )
        {
            grown = false;
            for (From f : tables)
            {
                if (outer.contains (f.ref) || order2.indexOf (f.ref) == 0) continue;
                boolean linked = false, inner = false;
                for (List<String> c : conds)
                {
                    Set<String> r = refs (c, sc);
                    if (!r.contains (f.ref) || r.size() < 2 || isFilter (c)) continue;
                    linked = true;
                    for (String x : r) inner |= !x.equals (f.ref) && !outer.contains (x);
                }
                if (linked && !inner)
                {
                    outer.add (f.ref);
                    order2.remove (f.ref);
                    grown = true;
                }
            }
        }
        for (int n = order2.size(); order2.size() < tables.size() && n < tables.size(); n++)
            for (From f : tables)
                if (outer.contains (f.ref) && !order2.contains (f.ref) && joinable (f.ref, conds, sc, order2))
                {
                    order2.add (f.ref);
                    break;
                }
        for (From f : tables) if (!order2.contains (f.ref)) order2.add (f.ref);
        LinkedHashMap<String, List<String>> on = new LinkedHashMap<>();
        ArrayList<String> whereOut = new ArrayList<>();
        for (List<String> c : conds)
        {
            String last = null;
            for (String r : refs (c, sc)) if (last == null || order2.indexOf (r) > order2.indexOf (last)) last = r;
            String cond = "(" + join (expr (c, sc)) + ")";
            if (last != null && outer.contains (last) && !isFilter (c)) on.computeIfAbsent (last, k -> new ArrayList<>()).add (cond);
            else whereOut.add (cond);
        }

        // ORDER BY ... INDEX
        HashMap<String, Boolean> desc = new HashMap<>();
        List<List<String>> keys = order < t.size() ? split (t.subList (order + 2, index), ",") : List.of();
        for (List<String> k : keys)
        {
            boolean d = is (k, k.size() - 1, "DESC");
            desc.put (k.get (k.size() - (d || is (k, k.size() - 1, "ASC") ? 2 : 1)).toUpperCase(), d);
        }
        if (index < t.size())
        {
            LinkedHashMap<String, List<String[]>> ranges = new LinkedHashMap<>();
            for (List<String> c : split (t.subList (index + 1, t.size()), ","))
            {
                int op = 0;
                while (!c.get (op).matches ("[=<>]=?")) op++;
                String col = join (expr (c.subList (0, op), sc)), val = join (expr (c.subList (op + 1, c.size()), sc));
                boolean param = isParam (val);
                if (c.get (op).equals ("="))
                    whereOut.add (val.equalsIgnoreCase ("NULL") ? col + " IS NULL" : col + (param ? " IS NOT DISTINCT FROM " : " = ") + val);
                else ranges.computeIfAbsent (c.get (op).substring (0, 1), k -> new ArrayList<>())
                    .add (new String[] {col, val, "" + desc.getOrDefault (c.get (op - 1).toUpperCase(), false), "" + param});
            }
            for (var r : ranges.entrySet()) whereOut.add (range (r.getValue(), r.getKey().equals (">")));
        }

        // result
        StringBuilder b = new StringBuilder ("SELECT ");
        if (count) b.append ("CAST(COUNT(*) AS INTEGER) AS \"COUNT\"");
        else
        {
            String sep = "";
            List<List<String>> list = split (items, ",");
            for (int i = 0; i < list.size(); i++)
                if (item < 0 || i == item)
                {
                    b.append (sep).append (item < 0 ? selectItem (list.get (i), sc) : join (expr (list.get (i), sc)));
                    sep = ", ";
                }
        }
        b.append (" FROM ");
        for (int i = 0; i < order2.size(); i++)
        {
            String r = order2.get (i);
            From f = sc.refs.get (r);
            if (i > 0) b.append (outer.contains (r) ? " LEFT JOIN " : outer.isEmpty() ? ", " : " CROSS JOIN ");
            b.append (join (f.name)).append (f.ref.equalsIgnoreCase (join (f.name)) ? "" : " " + f.ref);
            if (outer.contains (r)) b.append (" ON ").append (on.containsKey (r) ? String.join (" AND ", on.get (r)) : "TRUE");
        }
        if (!whereOut.isEmpty()) b.append (" WHERE ").append (String.join (" AND ", whereOut));
        if (group < t.size()) b.append (' ').append (join (expr (t.subList (group, Math.min (order, index)), sc)));
        if (!count && !keys.isEmpty())
        {
            b.append (" ORDER BY ");
            for (int i = 0; i < keys.size(); i++) b.append (i > 0 ? ", " : "").append (join (expr (keys.get (i), sc)));
        }
        if (exclusive && !count && items.stream().noneMatch (s -> AGGREGATES.contains (s.toUpperCase()))) b.append (" FOR UPDATE");
        return b.toString();
    }

    /** A condition that filters rather than links tables, and so stays in WHERE: a NULL test (anti-join) or alternatives with OR. */
    private static boolean isFilter (List<String> c)
    {
        return c.stream().anyMatch (s -> s.equalsIgnoreCase ("NULL") || s.equalsIgnoreCase ("OR"));
    }

    /** Whether every condition linking the outer table to others refers only to tables already joined. */
    private static boolean joinable (String ref, List<List<String>> conds, Scope sc, List<String> joined)
    {
        for (List<String> c : conds)
        {
            Set<String> r = refs (c, sc);
            if (r.contains (ref) && !isFilter (c))
                for (String x : r) if (!x.equals (ref) && !joined.contains (x)) return false;
        }
        return true;
    }

    /** Composite bound of an INDEX range, lexicographic in scan order and inclusive; a null parameter bound from below is no bound. */
    private static String range (List<String[]> items, boolean start)
    {
        String acc = null;
        for (int i = items.size() - 1; i >= 0; i--)
        {
            String[] c = items.get (i);
            String op = start != Boolean.parseBoolean (c[2]) ? ">" : "<";
            boolean param = Boolean.parseBoolean (c[3]);
            acc = acc == null ? compare (c, op + "=", param)
                : "(" + compare (c, op, param) + " OR (" + c[0] + (param ? " IS NOT DISTINCT FROM " : " = ") + c[1] + " AND " + acc + "))";
        }
        return acc;
    }

    private static String compare (String[] c, String op, boolean param)
    {
        String s = c[0] + ' ' + op + ' ' + c[1];
        return param && op.startsWith (">") ? "(" + c[1] + " IS NULL OR " + s + ")" : s;
    }

    /** A select item, with the label bd4 gives it: ALIAS.COL for qualified columns, COL for those of the first table. */
    private String selectItem (List<String> it, Scope sc) throws SQLException
    {
        int n = it.size();
        String alias = null;
        if (n > 2 && is (it, n - 2, "AS")) alias = it.get (n - 1);
        else if (n > 1 && isId (it.get (n - 1)) && (isId (it.get (n - 2)) && !KEYWORDS.contains (it.get (n - 2).toUpperCase()) || it.get (n - 2).equals (")")))
            alias = it.get (n - 1);
        List<String> e = alias == null ? it : it.subList (0, n - (is (it, n - 2, "AS") ? 2 : 1));
        String out = join (expr (e, sc));
        if (alias != null) return out + " AS " + alias;
        boolean col = e.size() == 1 && isId (e.get (0)) && !KEYWORDS.contains (e.get (0).toUpperCase())
            || e.size() == 3 && isId (e.get (0)) && e.get (1).equals (".") && isId (e.get (2));
        return col ? out + " AS \"" + join (e) + '"' : out;
    }
}
