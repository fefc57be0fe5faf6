/*
 * Declares a single-method interface that supplies an SQLQuery and may throw SQLException.
 */
package accounting;

import bd4.jdbc.SQLQuery;

import java.sql.SQLException;

interface QueryProvider
{
  SQLQuery run() throws SQLException;
}
