package bd4.jdbc;

import java.sql.SQLException;

/**
 * Stand-in for the bd4 driver's entry point: opens jdbc:bd4://[host:port/][N/]NAME as a user with a password.
 */
public final class ConnectionFactory
{
    private ConnectionFactory()
    {}

    public static BaseConnection connect (String url, String user, String password) throws SQLException
    {
        return new BaseConnection (url, user, password);
    }
}
