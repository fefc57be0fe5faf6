/*
 * Wraps a PreparedStatement as a cursor that copies each row into an array. set binds parameters,
 * run executes the query and reads the first row, and next moves on. hasNext2 reads one row ahead
 * so callers can check for a following row while keeping the current one. Lookups by column name
 * and metadata go through the live ResultSet, so run must come first.
 */
package bd4.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import lib.util.SystemInfo;
import lib.util.XTime;

/**
 * A prepared query read as a cursor: {@link #run} positions it on the first row, {@link #hasNext} tells
 * whether there is a current row and {@link #next} moves to the following one.
 */
public class SQLQuery extends TypedColumns implements AutoCloseable
{
    private final PreparedStatement statement;
    private ResultSet rs;
    private Object[] row, ahead;
    private boolean lookedAhead;

    public SQLQuery (Connection con, String sql) throws SQLException
    {
        statement = con.prepareStatement (sql);
    }

    public void set (int index, Object value) throws SQLException
    {
        statement.setObject (index, value);
    }

    public void setFetchSize (int rows) throws SQLException
    {
        statement.setFetchSize (rows);
    }

    public void run() throws SQLException
    {
        // Running again closes the previous result set, so the same query can be reused with new
        // parameters.
        if (rs != null) rs.close();
        rs = statement.executeQuery();
        row = read();
        lookedAhead = false;
    }

    public boolean hasNext()
    {
        return row != null;
    }

    /** Whether there is a current row and another one after it. */
    public boolean hasNext2()
    {
        if (row == null) return false;
        // Reads ahead at most once. With rows A and B: run makes A current; hasNext2 reads B and
        // returns true; next makes B current without reading; hasNext2 then reads null and returns
        // false.
        if (!lookedAhead) ahead = read();
        lookedAhead = true;
        return ahead != null;
    }

    public void next()
    {
        row = lookedAhead ? ahead : read();
        lookedAhead = false;
    }

    private Object[] read()
    {
        try
        {
            // Returns null at the end of the result set; an SQLException is rethrown unchecked
            // through SystemInfo.wrap.
            if (!rs.next()) return null;
            Object[] values = new Object[getColumnCount()];
            for (int i = 0; i < values.length; i++) values[i] = rs.getObject (i + 1);
            return values;
        } catch (SQLException ex)
        {
            throw SystemInfo.wrap (ex);
        }
    }

    private ResultSetMetaData metaData() throws SQLException
    {
        return rs.getMetaData();
    }

    public Object get (String column)
    {
        try
        {
            // findColumn gives the 1-based position, hence the -1 into the copied row.
            return row[rs.findColumn (column) - 1];
        } catch (SQLException ex)
        {
            throw SystemInfo.wrap (ex);
        }
    }

    /** Valor de la columna de la fila actual por su posición (desde 1). */
    public Object get (int index)
    {
        // Valid only while hasNext is true, since row is null past the end.
        return row[index - 1];
    }

    public String getString (int index)
    {
        Object value = get (index);
        return value == null ? null : value.toString();
    }

    public XTime getTime (String column)
    {
        return XTime.get (get (column));
    }

    public int getColumnCount() throws SQLException
    {
        return metaData().getColumnCount();
    }

    public String getColumnName (int index) throws SQLException
    {
        return metaData().getColumnName (index);
    }

    public int getColumnType (int index) throws SQLException
    {
        return metaData().getColumnType (index);
    }

    @Override
    public void close() throws SQLException
    {
        // Closing the statement also closes its current result set under JDBC rules.
        statement.close();
    }
}
