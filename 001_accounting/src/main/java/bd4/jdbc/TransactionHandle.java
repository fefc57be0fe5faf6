/*
 * Ties a connection's transaction to a try-with-resources block, so the caller must commit before
 * the block ends to keep its work.
 */
package bd4.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Rolls back on close whatever was not committed.
 */
public final class TransactionHandle implements AutoCloseable
{
   private final Connection resource;

   public TransactionHandle (Connection cn)
   {
      resource = cn;
   }

   public void commit() throws SQLException
   {
      resource.commit();
   }

   @Override
   public void close() throws SQLException
   {
      // Rollback runs even after commit; it undoes only work done since the last commit.
      resource.rollback();
   }
}
