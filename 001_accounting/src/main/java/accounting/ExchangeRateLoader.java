/*
 * Reads the exchange rate and its date for a currency from CAMBIOS and returns both through two
 * supplier holders. When no row matches, both holders are set to null.
 */
package accounting;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import lib.util.CurrentSupplier;
import lib.util.XDate;
import lombok.SneakyThrows;

public class ExchangeRateLoader {
  /**
   * Any SQLException is rethrown unchecked, so callers need not declare it.
   */
  @SneakyThrows
  public static void loadRate(Connection conn, Integer moneda, XDate fecha,
      CurrentSupplier value, CurrentSupplier fec) {
    try (PreparedStatement statement = conn.prepareStatement("SELECT CAMBIO,FECHA "
        + "FROM CAMBIOS ORDER BY MONEDA DESC,FECHA DESC INDEX MONEDA=?,FECHA>?")) {
      // Only the first row is read, so fetching one row at a time is enough.
      statement.setFetchSize(1);
      statement.setObject(1, moneda);
      statement.setObject(2, fecha);
      ResultSet rs = statement.executeQuery();
      if (rs.next()) {
        value.set(rs.getObject("CAMBIO"));
        fec.set(rs.getObject("FECHA"));
      }
      else {
        value.set(null);
        fec.set(null);
      }
    }
  }
}
