package bd4.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import lib.util.XArray;

/**
 * A process over databases: {@link #setParams} runs it with the call's arguments; its status and progress
 * messages are its rows.
 */
public abstract class SQLProcess extends DbTask
{
    public abstract void setParams (XArray params) throws SQLException;

    @Override
    public void executeBatch (XArray params) throws SQLException
    {
        setParams (params);
    }

    protected void setProgress (String text, int count, int total)
    {
        messages.progress (text, count + "/" + total);
    }

    /** The users of SYS.USERS, joined with the given tables and meeting the condition (both optional). */
    protected static List<SQLRow> selectRows (Connection con, String tables, String condition) throws SQLException
    {
        ArrayList<SQLRow> rows = new ArrayList<>();
        try (Statement st = con.createStatement())
        {
            ResultSet rs = st.executeQuery ("SELECT * FROM SYS.USERS" + (tables == null ? "" : "," + tables) + (condition == null ? "" : " WHERE " + condition));
            ResultSetMetaData md = rs.getMetaData();
            SQLRowType type = new SQLRowType();
            for (int i = 1; i <= md.getColumnCount(); i++) type.add (md.getColumnName (i), md.getColumnType (i));
            while (rs.next()) rows.add (new SQLRow (type, rs));
        }
        return rows;
    }

    /** Creates the given users, or replaces those of the same login, in SYS.USERS of another database. */
    protected static void createUsers (Connection to, List<SQLRow> users) throws SQLException
    {
        ArrayList<String> columns = new ArrayList<>();
        try (Statement st = to.createStatement())
        {
            ResultSetMetaData md = st.executeQuery ("SELECT * FROM SYS.USERS WHERE LOGIN=NULL").getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) columns.add (md.getColumnName (i));
        }
        try (PreparedStatement delete = to.prepareStatement ("DELETE FROM SYS.USERS WHERE LOGIN=?");
             PreparedStatement insert = DbSession.buildInsert (to, "SYS.USERS", columns.toArray (new String[0])))
        {
            for (SQLRow user : users)
            {
                delete.setObject (1, user.get ("LOGIN"));
                delete.executeUpdate();
                for (int i = 0; i < columns.size(); i++) insert.setObject (i + 1, user.get (columns.get (i)));
                insert.executeUpdate();
            }
        }
    }
}
