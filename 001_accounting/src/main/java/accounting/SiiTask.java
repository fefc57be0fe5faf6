package accounting;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;

/**
 * Tarea que recorre todas las bases de datos y, para cada empresa con
 * SII automático, envía sus facturas al Suministro Inmediato de Información.
 */
public class SiiTask extends DatabaseBatchTask
{
  @Override
  public void executeBatch(XArray xParams) throws SQLException
  {
    requireDba();
    assert xParams.isEmpty();

    System.out.println("Llamada manual a SII.");
    prepareExecution();
  }
  @Override
  public void prepareExecution()
  {
    System.out.println("Ejecutando SII_TASK...");
    // recorre todas las bases de datos
    runBatch();
  }
  @Override
  protected boolean isEligibleCompany(ResultSet rsEmpresa) throws SQLException
  {
    return TaxParams.isSiiMode((Integer)rsEmpresa.getObject("TRIBCONFIG"))
      && rsEmpresa.getBoolean("SIIAUTO");
  }
  /**
   * Envía a SII las facturas de la empresa.
   */
  @Override
  protected void processCompany(Connection conn, ResultSet rsEmpresa) throws SQLException
  {
    String sName = rsEmpresa.getString("NOMBRE");
    String sTaxId = rsEmpresa.getString("DNICIF");

    try (SiiSubmitter sender = new SiiSubmitter())
    {
      sender.setConnection(conn);

      if (sender.sendInvoices(sName, sTaxId))
        writeLine(urlOf(conn));
    }
  }
  @Override
  protected String logFileName()
  {
    return "sii.log";
  }
}
