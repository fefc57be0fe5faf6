package bd4.jdbc;

import accounting.SyncAccess;

import java.sql.SQLException;

/**
 * Stand-in for the bd4 local driver: synchronised access to a database for the backup. While it is held no
 * new connection to the database is accepted; it tells whether the database was in use.
 */
public final class LDriver
{
    private LDriver()
    {}

    public static SyncAccess crearAccesoSync (String database) throws SQLException
    {
        return new SyncAccess (database, BaseConnection.sync (database));
    }

    public static void closeAccesoSync (SyncAccess sync)
    {
        BaseConnection.release (sync.getDatabase());
    }
}
