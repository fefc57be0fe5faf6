/*
 * Configures an Excel-only report that calls the INF_IVA_REQUERIMIENTO procedure for a year and a
 * register chosen in the form, and writes its output through VatRequirementWriter. The REGISTRO
 * text picks both the register code passed to the query and the letter used in the document name.
 */
package accounting;

import bd4.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import lib.util.XArray;

/** Excel-only VAT requirement report. */
public class VatRequirementReport extends ReportJob {

   AccountingParams settings;

   public VatRequirementReport(AppContext ctx, AccountingParams settings) {
      super(ctx, "IVA - requerimiento de gestión tributaria");
      this.settings = settings;

      // Constructed for its effect on this report; the instance is not kept.
      new VatRequirementSetup(this);
   }

   @Override public DelegatingWriter createExporter(CsvWriter source, Connection conx, Record record) throws IOException, SQLException {
      return new VatRequirementWriter(this, source, conx, record);
   }

   @Override public SQLQuery createQuery(Connection conx, Record record) throws SQLException {
      XArray args = new XArray();
      args.add(record.get("ANYO"));
      // The procedure receives the year followed by IVAREP or IVASOP, packed into one list bound
      // to the single placeholder.
      args.add(registerCode(record));

      SQLQuery query = createQuery(conx);
      query.set(1, args);
      return query;
   }

   SQLQuery runRequirementQuery(Connection conx) throws SQLException {
      SQLQuery query = createQuery(conx);
      // Same procedure with an empty argument list, run immediately and returned for the caller to
      // read.
      query.set(1, new XArray());
      query.run();
      return query;
   }

   private SQLQuery createQuery(Connection conx) throws SQLException {
      return new SQLQuery(conx, "CALL INF_IVA_REQUERIMIENTO (?)");
   }

   /** Register code for the selected register. */
   final String registerCode(Record record) {
      // Only the two form texts are mapped; any other value ends in an AssertionError.
      String s = record.getString("REGISTRO");

      if (s.equals("Facturas expedidas"))
         return "IVAREP";
      if (s.equals("Facturas recibidas"))
         return "IVASOP";
      throw new AssertionError();
   }

   @Override public String getDestinationValue() {
      return "Excel";
   }

   @Override public String getDocumentName(Record record) {
      // The name is year, tax id, E or R, then company name, joined with no separators.
      StringBuilder buf = new StringBuilder();
      buf.append(record.get("ANYO"));
      buf.append(settings.getTaxId());

      String s = record.getString("REGISTRO");

      if (s.equals("Facturas expedidas")) {
         buf.append("E");
      } else if (s.equals("Facturas recibidas")) {
         buf.append("R");
      } else {
         throw new AssertionError();
      }
      buf.append(settings.getCompanyName());
      return buf.toString();
   }
}
