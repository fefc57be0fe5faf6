package bd4.jdbc;

import java.sql.SQLException;

/**
 * Anything whose column values can be read by name: rows and result sets.
 */
public interface ColumnSource
{
    Object getObject (String column) throws SQLException;
}
