/*
 * Holds an invoice's year, series and number, copied at construction from the ANYO, SERIE and
 * NUMERO columns of one query row.
 */
package accounting;

import bd4.jdbc.SQLQuery;

class InvoiceId
{
  final Integer invoiceYear, invoiceNumber;
  final String invoiceSeries;

  InvoiceId(SQLQuery queryRow)
  {
    invoiceYear = queryRow.getInteger("ANYO");
    invoiceSeries = queryRow.getString("SERIE");
    invoiceNumber = queryRow.getInteger("NUMERO");
  }
}
