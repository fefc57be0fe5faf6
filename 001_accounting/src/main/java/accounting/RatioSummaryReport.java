/*
 * Produces a combined report over a list of ratios by reusing one RatioBalanceReport. For each
 * ratio code, it first emits a header row with the ratio's name and the number of rows that
 * follow. It then passes through that ratio's queued line and ratio rows. nextRow drains the inner
 * report before loading the next code, and setConnection must come first because it builds the
 * inner report and the shared row type.
 */
package accounting;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowReader;
import bd4.jdbc.SQLRowType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class RatioSummaryReport extends SQLRowReader
{
							// Parámetros de llamada:
   private XDate				fromDate, toDate;
   /**
    * Consumed one code at a time by buildNextRow; once it is exhausted, the report ends.
    */
   private Iterator			codes;			// Códigos de las ratios.
							// Otros:
   private RatioBalanceReport balanceReport;
   private PreparedStatement	nameStatement;
   //---------------------------------------------------------------------------------------
   @Override // SQLRowReader
   public void setConnection (Connection con)
   {
      super.setConnection(con);
      balanceReport = new RatioBalanceReport();
      balanceReport.setConnection(con);
		// The inner report's layout is extended with NUMERO and set on both readers, so header
		// rows and passed-through rows share one layout.
		SQLRowType rowType = balanceReport.getRowType().newCopy();
		rowType.add("NUMERO", Types.INTEGER);
		balanceReport.setRowType(rowType);
		setRowType(rowType);
   }
   //---------------------------------------------------------------------------------------
   @Override // SQLRowReader
   public void setParams (XArray params)
   {
      int index = 0;
      fromDate = params.getDate(index++);
      toDate   = params.getDate(index++);
      codes    = params.getArray(index++).iterator();
      assert index == params.size();
   }
   //---------------------------------------------------------------------------------------------------------------------------------------------------------
   @Override // SQLRowReader
   public SQLRow nextRow () throws SQLException
   {
      // Queued rows of the current ratio take priority; only when they run out is the next ratio
      // loaded.
      SQLRow row = balanceReport.nextRow();
      return row == null ?
                    buildNextRow()
             : row;
   }
   //..............................................................................
   private SQLRow buildNextRow () throws SQLException
   {
      if (!codes.hasNext())
         return null;
      if (nameStatement == null)
         nameStatement = prepareStatement("SELECT NOMBRE FROM RATIOS WHERE CODIGO=?");
      Integer code = (Integer) codes.next();
      // The ratio is loaded first so getResultCount reflects its queue. Example: three lines give
      // NUMERO 4, counting the ratio row.
      balanceReport.load(code, fromDate, toDate);
		nameStatement.setObject(1, code);
		ResultSet rs = nameStatement.executeQuery();
			rs.next();
      // The header row is returned now, and the following nextRow calls return the rows just
      // queued by load.
      SQLRow row = balanceReport.newRow();
      row.set("NOMBRE", rs);
      row.set("NUMERO", Integer.valueOf(balanceReport.getResultCount()));
      return row;
   }
   //---------------------------------------------------------------------------------------------------------------------------------------------------------
   @Override // SQLRowReader
	 public void close ()
   {
      // Closing the inner report also releases its queries, readers and previous-year connection.
      closeQuietly(nameStatement);
         nameStatement = null;
      closeQuietly(balanceReport);
   }
}
