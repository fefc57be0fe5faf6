/*
 * Holds a tax rate read from one JDBC result-set row: a percentage, an equivalence rate and four
 * account codes, all fixed once the constructor runs.
 */
package accounting;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

public final class TaxRate implements Numbers
  {
  private final BigDecimal percent ;
  private final BigDecimal equivalenceRate ;
  private final String vatPurchaseAccount ;
  private final String vatSaleAccount ;
  private final String surchargePurchaseAccount ;
  private final String surchargeSaleAccount ;

  /**
   * Columns are read by alias-qualified labels such as alias.PORCENT, so the query must expose
   * those labels.
   */
  public TaxRate(ResultSet rs,String alias) throws SQLException
    {
    percent = rs.getBigDecimal(alias + "." + "PORCENT") ;
    equivalenceRate = rs.getBigDecimal(alias + "." + "REQUIV") ;
    vatPurchaseAccount = rs.getString(alias + "." + "CIVAR") ;
    vatSaleAccount = rs.getString(alias + "." + "CIVAS") ;
    surchargePurchaseAccount = rs.getString(alias + "." + "CRECR") ;
    surchargeSaleAccount = rs.getString(alias + "." + "CRECS") ;
    }

  /**
   * Null if the column held SQL NULL.
   */
  public BigDecimal getPercent()
    {
    return percent ;
    }

  public BigDecimal getEquivalenceRate()
    {
    return equivalenceRate ;
    }

    }
