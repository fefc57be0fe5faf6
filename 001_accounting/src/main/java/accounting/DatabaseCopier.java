/*
 * Creates a new database for one company and fiscal year by copying an existing company database
 * into it. setParams checks the three parameters and calls copyDatabase between sudoBeginIf and
 * sudoEndIf. copyDatabase reads the year from the source, names the target from the current
 * connection's database name, records the company and year in BDDATOS, creates the database and
 * connects to it as DBA, then adds users, runs the schema script, copies rows, runs the data
 * script and writes ACCESOS rows. The users field is filled by loadUsers and read later by
 * createUsers and insertAccessRecords, so loadUsers must run first. If any step after the source
 * connection opens throws, the connections are closed and a DROP DATABASE is tried.
 */
package accounting;

import bd4.jdbc.SQLProcess;
import bd4.jdbc.SQLRow;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lib.util.XArray;
import lib.util.XDate;

public class DatabaseCopier extends SQLProcess
{
   /**
    * Rows from selectRows in loadUsers; each is expected to have a LOGIN column. It is null until
    * loadUsers runs.
    */
   private List		users;
   //---------------------------------------------------------------------------------------
   @Override // SQLProcess
	 public void setParams (XArray params)
											throws SQLException
   {
      // The parameters must come in this order: script path (String), company number (Integer),
      // source database name (String). Other types fail with ClassCastException, and fewer than
      // three fail in next().
      Iterator paramsIterator = params.iterator();
      String	script		   = (String)     paramsIterator.next();
      Integer 	companyNumber  = (Integer)    paramsIterator.next();
      String	sourceDatabase = (String) 		  paramsIterator.next();
   	 assert !paramsIterator.hasNext();
   	// A source name with a slash is refused before anything is committed or created.
   	if (sourceDatabase.contains("/"))
   	 	throw new SQLException("Acceso denegado");

      commitLocal();
	   // sudoEndIf runs in the finally block, so the pair is closed even when the copy throws.
	   sudoBeginIf("ADMIN");
      try
   	{
					       copyDatabase(script,
                                 companyNumber, sourceDatabase);
      }
      finally
	   { sudoEndIf("ADMIN"); }
   }
   //---------------------------------------------------------------------------------------------------------------------------------------------------------
   // Si algo falla, se borra la base de datos creada.
   public void copyDatabase (String schemaFileName,
															 Integer companyNumber, String sourceDatabase)
											throws SQLException
   {
      // The source connection is opened before the try, so a failure in readCompanyYear or
      // buildDatabaseName leaves the cleanup block unrun.
      Connection srcConnection = connectAs(sourceDatabase),
						dstConnection = null;
       // The target's year comes from the source's PARCONT row, not from any parameter.
       int dstYear = readCompanyYear(srcConnection);
      String dstDbName = buildDatabaseName(companyNumber, dstYear);
	  try {
	    loadUsers();
	    insertCompanyRecord(companyNumber, dstYear);
	    //.......................................
	    dstConnection = createDatabase(dstDbName);
	    // Every step up to the data script runs between SET EXCLUSIVE MODE and SET SHARED MODE on
	    // the target. If a step throws, SET SHARED MODE is skipped and the cleanup drops the
	    // database.
	    try (Statement st = dstConnection.createStatement())
	    {
	       st.executeUpdate("SET EXCLUSIVE MODE");
	       setStatus("Usuarios...");
	       createUsers(dstConnection, users);
	       runSchemaScript(dstConnection, schemaFileName);
	       // Tables are copied after the schema script, because copyAllTables lists the tables
	       // that script created in the target.
	       copyAllTables(srcConnection, dstConnection);
	       runDataScript(dstConnection, schemaFileName);
	       st.executeUpdate("SET SHARED MODE");
	    }
	    //.......................................
	    insertAccessRecords(companyNumber, dstYear);
	    // Both connections are set to null only after the last step succeeds. A null pair is what
	    // tells the finally block to skip closing and dropping.
	    srcConnection.close();
	       srcConnection = null;
	    dstConnection.close();
	       dstConnection = null;
	  }
     finally {
		  // A non-null connection here means some step threw. The database is dropped even if it
		  // was never created, and errors from that drop are ignored.
		  if (srcConnection != null || dstConnection != null)
		  {
		     try
		     {
		        if (srcConnection != null)
		            srcConnection.close();
		        if (dstConnection != null)
		           dstConnection.close();
		     }
		     catch (SQLException e)
		     { // Ignora errores en cierre.
		     }
		     try (Statement st = createStatement())
		     {
		        st.executeUpdate("DROP DATABASE "+ dstDbName);
		     }
		     catch (SQLException e)
		     { // Ignora errores en borrado.
		     }
		  }
		}
	}
   
   //---------------------------------------------------------------------------------------------------------------------------------------------------------
	 private int readCompanyYear (Connection con)
											throws SQLException
   {
	      try (Statement st = con.createStatement())
   	  {
   		  // Reads FECHA0 from the PARCONT row with CODIGO=1 and keeps only its calendar year.
   		  ResultSet rs = st.executeQuery("SELECT FECHA0 FROM PARCONT WHERE CODIGO=1"); rs.next(); XDate date0 = (XDate)rs.getObject("FECHA0");
   		  GregorianCalendar gc = new GregorianCalendar(); gc.setTime(date0);
   		  return gc.get(Calendar.YEAR);
   	  }
	}
   //...............................
	 private String buildDatabaseName (int companyCode, int companyYear)
											throws SQLException
   {
	   // Keeps the text after the last slash of the current connection's URL. For a URL ending in
	   // /main, company 7 and year Y, the name is main_Y_7.
	   String dbName = getConnection().getMetaData().getURL();
	            dbName = dbName.substring(dbName.lastIndexOf('/') + 1);
	   return dbName +"_"+ companyYear +"_"+ companyCode;
	}
   //...............................
	 private Connection createDatabase (String name)
											throws SQLException
   {
      // The database is created through this process's own connection, then opened as DBA. The
      // statement is closed before the new connection is returned.
      try (Statement st = createStatement())
      {
      	st.executeUpdate("CREATE DATABASE "+ name);
      	return connectWithUser(name, "DBA");
      }
	}
   //---------------------------------------------------------------------------------------------------------------------------------------------------------
	 private void loadUsers()
											throws SQLException
   {
      // Selects rows joined with USUARIOS as U where LOGIN matches U.USUARIO and U.EACCESO holds.
      users = selectRows(getConnection(), "USUARIOS U", "LOGIN=U.USUARIO AND U.EACCESO");
   }
   //...............................
	 private void insertCompanyRecord (Integer companyCode, Integer companyYear)
											throws SQLException
   {
		// This row is inserted before the database is created, and the cleanup path does not
		// delete it.
		try (PreparedStatement st = prepareStatement("INSERT INTO BDDATOS (EMPRESA,ANYO) VALUES (?,?)"))
		{
			st.setObject(1, companyCode);
			st.setObject(2, companyYear);
			st.executeUpdate();
		}
	}
   //...............................
	 private void insertAccessRecords (Integer companyCode, Integer companyYear)
											throws SQLException
   {
	      try (PreparedStatement st = prepareStatement("INSERT INTO ACCESOS (EMPRESA,ANYO,USUARIO) VALUES (?,?,?)"))
	      {
				st.setObject(1, companyCode);
				st.setObject(2, companyYear);
				// The first access row is always for DBA, then one for each loaded user. Company
				// and year stay bound for every execution.
				st.setObject(3, "DBA");
				st.executeUpdate();
			   for (SQLRow u : (List<SQLRow>) users)
			   {  // Se reutiliza la sentencia cambiando solo el usuario.
						st.setObject(3, u.get("LOGIN"));
						st.executeUpdate();
			   }
		   }
   }
   //---------------------------------------------------------------------------------------------------------------------------------------------------------
   private void runSchemaScript (Connection dstConnection, String scriptPath) throws SQLException
   {  TableCopyHelper.runSchemaScript(this, dstConnection, scriptPath);
   }
   //..............................................................................
   private void runDataScript (Connection dstConnection, String scriptPath) throws SQLException
   { TableCopyHelper.runDataScript(this, dstConnection, scriptPath);
   }
   //---------------------------------------------------------------------------------------------------------------------------------------------------------
	 private void copyAllTables (Connection srcConnection, Connection dstConnection)
											throws SQLException
   {
      try (Statement st = dstConnection.createStatement())
      {
         // The list of tables comes from the target's catalogue, so only tables that the schema
         // script created are candidates.
         ResultSet  tables = st.executeQuery("SELECT NAME FROM SYS.TABLES ORDER BY CREATOR,NAME");
         while (tables.next())
         {
            String table = tables.getString(1);
            // VERSION is skipped here, and so is any table for which tableExistsIn reports no
            // match in the source.
            if ("VERSION".equals(table)  || !tableExistsIn(srcConnection, table))
               continue;
            copyTable(table, srcConnection, dstConnection);
         }
      }
      // VERSION se copia desde la conexión principal.
      copyTable("VERSION", getConnection(), dstConnection);
   }
   //..............................................................................
	 private void copyTable (String table, Connection srcConnection, Connection dstConnection)
											throws SQLException
   {
      final String	info = "Importando "+ table;
      // The total is counted in a separate query before the copy, so it is only a progress figure.
      // It does not bound the loop.
      final int	progressTotal = countTableRows(srcConnection, table);
      final String[] dstColumnNames = getTableColumns(dstConnection, table);
      try (Statement       srcStatement = srcConnection.createStatement())
      {
         ResultSet srcCursor    = srcStatement.executeQuery("SELECT * FROM "+table);
         // Solo se copian las columnas que existen en ambas tablas.
         String[] 		srcColumnNames = getColumnNames(srcCursor);
         String[] 		commonColumnNames = intersectColumns(srcColumnNames, dstColumnNames);
         try (PreparedStatement dstStatement  = buildInsert(dstConnection, table, commonColumnNames))
         {
            // The index starts at 1 and setProgress is called before each insert. Three rows
            // report 1, 2 and 3 of the total.
            int progressNdx = 1;
            for (; srcCursor.next(); ++progressNdx)
            {
				setProgress(info, progressNdx, progressTotal);
				for (int columnNdx = 0; columnNdx < commonColumnNames.length; ++columnNdx)
				{  dstStatement.setObject(1 + columnNdx, srcCursor.getObject(commonColumnNames[columnNdx]));
				}
				dstStatement.executeUpdate();
           }
        }
      }
   }
   //..............................................................................
	 private String[] getTableColumns (Connection con, String table)
													throws SQLException
   {
      try (Statement st = con.createStatement())
      {
         // The query is run only to read its metadata. No rows are fetched.
         return getColumnNames(st.executeQuery("SELECT * FROM "+table));
      }
   }
   //..............................................................................
	 private String[] getColumnNames (ResultSet rs)
											throws SQLException
   {
      ResultSetMetaData md = rs.getMetaData();
      String[] names = new String[md.getColumnCount()];
	      for (int i = 0; i < names.length; ++i)
	         names[i] = md.getColumnName(i+1);
      return names;
   }
   //..............................................................................
	 private String[] intersectColumns (String[] src, String[] dst)
   {  // Conserva el orden de las columnas de origen.
      Set back = new LinkedHashSet();
      Set seen = new HashSet();
      Collections.addAll(back, src);
      Collections.addAll(seen, dst);
      // Columns keep the source order and drop any name the target lacks. Source A,B,C against
      // target C,A,D gives A,C. Names are compared exactly, case included.
      back.retainAll(seen);
      return (String[]) back.toArray(new String[back.size()]);
   }
   //..............................................................................
	 private int countTableRows (Connection con, String table)
											throws SQLException
   {
      try (Statement st = con.createStatement())
      {
         // Returns the first column of the first row. An empty result makes rs.next() false and
         // getInt throw.
         ResultSet rs = st.executeQuery("SELECT COUNT FROM "+table);
         rs.next();
         return rs.getInt(1);
      }
   }
}
