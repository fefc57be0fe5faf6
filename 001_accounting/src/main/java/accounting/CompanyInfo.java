/*
 * Reads the current company's record from the EMPRESAS table and serves it as a single-row reader.
 * The database name and company code are both parsed from the connection URL, and the table is
 * queried on a separate connection to the base database. The first successful read is cached, so
 * later loads skip the query. Calling setParams or loadCompany arms nextRow, which then returns
 * the row exactly once.
 */
package accounting;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowReader;
import bd4.jdbc.SQLRowType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;

import lib.util.XArray;
import lombok.SneakyThrows;

// Datos de empresa.
public class CompanyInfo extends SQLRowReader
{
							// Salida: una sola fila, guardada tras la primera lectura.
   private boolean 			loaded;
   /**
    * Filled by the first successful load and reused by every later load, since nothing in the
    * class clears it.
    */
   private SQLRow				cachedRow 		 = null;
   /**
    * One column layout shared by all instances; the row built from the EMPRESAS result set uses
    * these names and SQL types.
    */
   private static final SQLRowType ROW_TYPE = new SQLRowType();

   static
   {
      ROW_TYPE.add("CODIGO",				Types.INTEGER);
      ROW_TYPE.add("NOMBRE",				Types.CHAR);
      ROW_TYPE.add("DNICIF",				Types.CHAR);
      ROW_TYPE.add("CODPAIS",				Types.CHAR);
      ROW_TYPE.add("DOMICILIO",			Types.CHAR);
      ROW_TYPE.add("DOMICILIO2",			Types.CHAR);
      ROW_TYPE.add("CPOSTAL",				Types.CHAR);
      ROW_TYPE.add("POBLACION",			Types.CHAR);
      ROW_TYPE.add("PROVINCIA",			Types.CHAR);
      ROW_TYPE.add("TELEFONOS",			Types.CHAR);
      ROW_TYPE.add("FACETIPO",			Types.CHAR);
      ROW_TYPE.add("TRIBCONFIG",			Types.INTEGER);
      ROW_TYPE.add("TRIBFECHA",			Types.DATE);
	   ROW_TYPE.add("VRFTNUMINS",     	Types.CHAR);
	   ROW_TYPE.add("VRFTFECHAFIN",  		Types.DATE);
	   ROW_TYPE.add("SIIAUTO",     			Types.BIT);
	   ROW_TYPE.add("SIIDIAS",     			Types.INTEGER);
	   ROW_TYPE.add("TBAIALTA",     		Types.CHAR);
	   ROW_TYPE.add("TBAIBAJA",     		Types.CHAR);
	   ROW_TYPE.add("TBAIQR",     	Types.CHAR);
	   ROW_TYPE.add("TBAIEPILROE",     	Types.CHAR);
   }
   //...............................
   public CompanyInfo ()
   {
      setRowType(ROW_TYPE);
   }
   //---------------------------------------------------------------------------------------
   @Override // SQLRowReader
   public void setParams (XArray _params)
   {	assert _params.isEmpty();
      // No parameters are expected; loading here arms nextRow for one call.
      loadCompany ();
   }
   //---------------------------------------------------------------------------------------------------------------------------------------------------------
   @SneakyThrows
				public SQLRow loadCompany ()
   {
         // The cached path skips the database entirely but still sets loaded, so nextRow yields
         // the row again after each load.
         if (cachedRow != null)
         {
            loaded = true;
            return cachedRow;
         }
         // La URL acaba en <base>_..._<empresa>; la tabla EMPRESAS está en <base>.
         String url = getConnection().getMetaData().getURL(), dbName = url.substring(url.lastIndexOf('/') + 1);
		    String realDbName = dbName.substring(0, dbName.indexOf('_'));
   	    Integer companyCode = Integer.parseInt(dbName.substring(dbName.lastIndexOf('_') + 1));
         // The connection to the base database is opened only for this query, and
         // try-with-resources closes it together with the statement.
         try (Connection con = connectAs(realDbName);
               PreparedStatement st = con.prepareStatement("SELECT * FROM EMPRESAS WHERE CODIGO=?"))
         {
				    st.setObject(1, companyCode);
            ResultSet rs = st.executeQuery();
            rs.next();
				    SQLRow row = newRowFor(ROW_TYPE);
				    row.set(rs);
            cachedRow = row;
            loaded = true;
				    return row;
	     }
   }
   //---------------------------------------------------------------------------------------------------------------------------------------------------------
   @Override // SQLRowReader
				public SQLRow nextRow ()
   {
      // One-shot handoff: the first call after a load returns the row and clears the flag, so the
      // next call returns null and ends the read.
      boolean better = loaded;
      loaded = false;
      return better ? cachedRow : null;
   }
}
