/*
 * Closes one company's fiscal year and prepares the next one, working from a database whose URL
 * ends in company code, year and company id. run() first registers the new year in BDDATOS through
 * mainConnection and purges data ten years old. It then checks the closing year for unbalanced
 * entries, unamortized asset cards and remitted collections, and creates (or, on reopen, reloads)
 * the next-year database through newConnection. Next it writes regularization, closing and opening
 * entries and copies prior sums. The steps share periodStarts, periodEnds, levelCount and
 * remainder, so their order in run() matters. When closingAccount is null, every journal-entry
 * step is skipped and only the database and parameter work remains.
 */
package accounting;

import bd4.jdbc.DbProcess;
import bd4.jdbc.DbSession;
import bd4.jdbc.SQLRow;
import bd4.jdbc.TransactionGuard;
import bd4.jdbc.XDriver;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;

import lib.util.SystemInfo;
import lib.util.XArray;
import lib.util.XDate;

/**
 * Cierre/apertura de ejercicio contable
 */
public class YearClosing extends DbProcess {

	// Variables primitivas
	private boolean reopen;

	// Variables String
	private String companyCode;
	/**
	 * When null, every method that builds, deletes, checks or renumbers journal entries returns at
	 * once, including the writer setup in initEntryWriters.
	 */
	private String closingAccount;

	// Variables BigDecimal
	private BigDecimal remainder;

	// Variables Connection
	private Connection mainConnection;
	/**
	 * mainConnection reaches the database named by the bare company code, which holds BDDATOS and
	 * ACCESOS; newConnection reaches the next-year database, set either by openExisting or by
	 * createDatabase.
	 */
	private Connection newConnection;

	// Clases
	private JournalEntry regularizationEntries;
	/**
	 * Writes the opening entry header into the new database through newConnection, while
	 * regularizationEntries shares this process's connection to the closing year.
	 */
	private JournalEntry openingEntries;
	/**
	 * Appends regularization and closing lines to the closing-year database.
	 */
	private JournalLine regularizationLines;
	/**
	 * Appends opening lines to the new-year database, always under entry code 1.
	 */
	private JournalLine openingLines;
	/**
	 * Created lazily on first use and bound to newConnection, so a second call to
	 * accumulateEntries reuses it.
	 */
	private AccumulatorBuilder accumulator;
	/**
	 * Cleared and refilled with the words UPDATE and ASIENTOS on each accumulation run before it
	 * is handed to the accumulator.
	 */
	private XArray pendingSql = new XArray();

	/**
	 * Year being closed, read from the database URL; fiscalYear is always previousYear + 1.
	 */
	private Integer previousYear;
	private Integer fiscalYear;
	private Integer companyId;
	/**
	 * NIVMOV from PARCONT; regularization and closing only read CUENTAS rows at this level.
	 */
	private Integer levelCount;

	// Calendario
	private GregorianCalendar calendar = new GregorianCalendar();

	// Variables especiales
	private boolean legacy2007;
	/**
	 * Created in registerYear only when the closed year is 2007, and used to prepare, process and
	 * copy data into the new database.
	 */
	private CurrencySync currencySync;

	// Fechas de periodos
	private XDate[] periodStarts = new XDate[14];
	/**
	 * Entry i holds FECHAi of PARCONT; periodEnds[i] is the same date one year later. It is
	 * computed as plus one day, plus one year, minus one day, so 28/02/2007 maps to 29/02/2008 and
	 * month ends stay month ends.
	 */
	private XDate[] periodEnds = new XDate[14];

	/**
	 * Argumentos: 0: closingAccount (String), 1: reopen (Boolean)
	 */
	@Override
	public void run( XArray args ) throws SQLException {

		// Arguments are positional: the closing account code (may be null) and the reopen flag;
		// the assert only checks that nothing else follows.
		Iterator<?> argsIter = args.iterator();
		closingAccount     = (String) argsIter.next();
		reopen             = (Boolean) argsIter.next();
		assert argsIter.hasNext() == false;

		// Must run before parseYearParams, whose returned database name is built from companyCode.
		companyCode = readDatabaseName();
		// Also sets companyId, previousYear, fiscalYear and legacy2007, which registerYear and
		// later steps read.
		String newDatabase = parseYearParams();

		log( "Iniciando proceso..." );

		// Paired with sudoEndIf in the finally block, so the elevation is undone even when a step
		// throws.
		sudoBeginIf( "ADMIN" );

		try (

			TransactionGuard sc1 = new TransactionGuard();
			TransactionGuard sc2 = new TransactionGuard();
			TransactionGuard sc3 = new TransactionGuard()
		) {
			log( "Conectando con " + companyCode + "..." );

			// Auto-commit is turned off right after connecting. This keeps the BDDATOS insert,
			// purges and user copy in one transaction, committed only near the end.
			sc1.addConnection( mainConnection = connectWithUser( companyCode, "DBA" ) );
			mainConnection.setAutoCommit( false );

			// Must precede prepareOldData, because the BDDATOS row it inserts guarantees the purge
			// query finds at least one year.
			registerYear();
			readAccountingParams();
			// Runs after readAccountingParams because the purge cutoff is computed from
			// periodStarts[0] and periodStarts[12].
			prepareOldData();

			// Bloquear tablas
			lockTables( getConnection() );

			// Needs levelCount, so it can only run after readAccountingParams.
			if ( legacy2007 ) {
				currencySync.prepare( mainConnection, levelCount.intValue() );
				currencySync.process();
			}

			// Clears the block date so the later deletions, inserts and renumbering on the closing
			// year can touch every entry.
			unlockEntries();

			// No puede haber asientos descuadrados
			checkUnbalanced();

			// Las fichas de amortización deben estar amortizadas hasta fin de ejercicio
			checkAmortization();

			// Cobros remesados con fecha valor superior a fin de año no están permitidos
			checkCollections();

			// Crear o cargar base de datos
			if ( reopen ) {
				// Reopen reuses the next-year database and removes the previously generated
				// regularization, closing and opening entries so they can be rebuilt.
				openExisting( newDatabase );
			}
			else {
				// The drop is registered with sc2 as an undo action before the database is
				// created; sc2.release() is reached only if every later step completed without
				// throwing.
				sc2.addUndo( () -> dropDatabase( newDatabase ) );
				createAndFill( newDatabase );
			}

			// newConnection is set by both branches above, so it is only added to a guard here.
			sc3.addConnection( newConnection );

			// Acumular últimos apuntes introducidos
			accumulateEntries();

			// Renumerar antiguo ejercicio
			renumberEntries( getConnection() );

			// Realizar asiento de regularización de cuentas
			createRegularizationEntry();

			// Realizar asientos de cierre y apertura
			createClosingEntries();

			// Copiar sumas del ejercicio anterior
			if ( !legacy2007 ) {
				copyPreviousSums();
			}

			// Runs on the closing year, after its closing entries exist.
			updateCurrentYearParams();

			// Renumerar nuevo ejercicio
			renumberEntries( newConnection );

			log( "Finalizando proceso..." );

			// On reopen both databases already exist, so the new year is committed before the main
			// connection and afterCommit is called.
			if ( reopen ) {
				newConnection.commit();
				mainConnection.commit();
				afterCommit();
			}
			else {
				// Duplicar usuarios
				copyUsers();

				// The user copy and BDDATOS registration commit together on mainConnection.
				mainConnection.commit();
				// Passing the default connection makes setExclusiveMode just commit it rather than
				// issue SET EXCLUSIVE MODE.
				setExclusiveMode( getConnection() );
				setSharedMode( newConnection );
				setSharedMode( getConnection() );
			}

			sc2.release();
		}
		finally {
			sudoEndIf( "ADMIN" );
		}
	}

	/**
	 * Reopen skips all purging, because the purge already ran when the year was first closed.
	 * Otherwise purgeYear is ten years before the new year, e.g. fiscal 2009 gives 1999.
	 */
	private void prepareOldData() throws SQLException {

		if ( reopen ) {
			return;
		}

		int purgeYear = fiscalYear.intValue() - 10;
		// Cutoff date handed to the hours purge task, derived from the first and last period dates
		// of the closing year and the purge year.
		XDate cutoff = PurgeTask.calcDate12( periodStarts[ 0 ], periodStarts[ 12 ], purgeYear );

		deleteYearRecords( purgeYear );
		runPurgeTasks( purgeYear, cutoff );
		purgeDocumentFiles();
	}

	/**
	 * Drops every year database of this company from the oldest registered year up to purgeYear
	 * inclusive, and removes each BDDATOS row. For example, oldest 1997 and purgeYear 1999 drops
	 * EMP_1997_3, EMP_1998_3 and EMP_1999_3 for company code EMP and id 3.
	 */
	private void deleteYearRecords( int purgeYear ) throws SQLException {
		try (

			PreparedStatement selectStmt = mainConnection.prepareStatement(
				"SELECT ANYO FROM BDDATOS ORDER BY EMPRESA DESC,ANYO INDEX EMPRESA=?"
			);
			PreparedStatement deleteStmt = mainConnection.prepareStatement(
				"DELETE FROM BDDATOS WHERE EMPRESA=? AND ANYO=?"
			)
		) {
			// Only the first row is read: with INDEX EMPRESA=? and ascending ANYO it is the oldest
			// year of this company.
			selectStmt.setFetchSize( 1 );
			selectStmt.setObject( 1, companyId );

			ResultSet rs = selectStmt.executeQuery();
			rs.next();

			// If the oldest year is already past purgeYear, the loop body never runs.
			for ( int year = rs.getInt( "ANYO" ); year <= purgeYear; year++ ) {
				String yearDb = companyCode + "_" + year + "_" + companyId;

				log( "Depurando base de datos: " + yearDb );
				dropDatabase( yearDb );

				deleteStmt.setObject( 1, companyId );
				deleteStmt.setObject( 2, year );
				deleteStmt.executeUpdate();
			}
		}
	}

	/**
	 * Builds two parallel lists, task class and its arguments, then runs each task in order on
	 * this process's shared connection. Any exception or AssertionError is rethrown through
	 * SystemInfo.propagate and stops the remaining tasks.
	 */
	private void runPurgeTasks( int purgeYear, XDate cutoff ) throws SQLException {

		ArrayList<Class<?>> taskClasses = new ArrayList<>();
		ArrayList<XArray> taskArgs = new ArrayList<>();

		// Subclass tasks are queued first, so they run before the built-in ones.
		addPurgeTasks( purgeYear, cutoff, taskClasses, taskArgs );

		// The sales, purchases, warehouse and hours purges are only queued when the VENFACTURAS
		// table exists in this database.
		if ( tableExists( "VENFACTURAS" ) ) {
			taskClasses.add( XDriver.getProcedure( "DEPURAR_VENTAS" ) );
			taskArgs.add( XArray.valueOf(
				purgeYear, null, true, true, true, true, true, true, true, true, true
			) );

			taskClasses.add( XDriver.getProcedure( "DEPURAR_COMPRAS" ) );
			taskArgs.add( XArray.valueOf(
				purgeYear, null, true, true, true, true, true
			) );

			taskClasses.add( XDriver.getProcedure( "DEPURAR_ALMACEN" ) );
			taskArgs.add( XArray.valueOf(
				purgeYear, true, true, true, true, false
			) );

			taskClasses.add( XDriver.getProcedure( "DEPURAR_OPERHORAS" ) );
			taskArgs.add( XArray.valueOf( null, cutoff ) );
		}

		taskClasses.add( EmailPurge.class );
		taskArgs.add( XArray.valueOf( purgeYear ) );

		taskClasses.add( PurgeStockTask.class );
		taskArgs.add( XArray.valueOf( purgeYear, true, true ) );

		taskClasses.add( ReceiptPurge.class );
		taskArgs.add( XArray.valueOf( purgeYear, true ) );

		// VatPurge is queued three times, once each for the codes C, P and A.
		taskClasses.add( VatPurge.class );
		taskArgs.add( XArray.valueOf( purgeYear, "C", null ) );

		taskClasses.add( VatPurge.class );
		taskArgs.add( XArray.valueOf( purgeYear, "P", null ) );

		taskClasses.add( VatPurge.class );
		taskArgs.add( XArray.valueOf( purgeYear, "A", null ) );

		int count = taskClasses.size();
		// Holds only if addPurgeTasks added one argument array per class.
		assert count == taskArgs.size();

		for ( int i = 0; i < count; i++ ) {
			try {
				Class<?> taskClass = taskClasses.get( i );

				try (

					DbSession task = (DbSession) SystemInfo.newInstance( taskClass, new Object[0] );
				) {
					// Each task works on this process's connection, so its changes fall inside the
					// same open transaction.
					task.shareConnection( this );
					task.execute( taskArgs.get( i ) );
				}
			}
			catch ( AssertionError | Exception e ) {
				throw SystemInfo.propagate( e );
			}
		}
	}

	/**
	 * Hook for subclasses to append extra purge tasks; any override must add to both lists in
	 * step, one XArray per class.
	 */
	protected void addPurgeTasks( Integer year, XDate beforeDate,
		ArrayList<Class<?>> taskClasses, ArrayList<XArray> taskArgs
	) {
	}

	/**
	 * Asks FileDebugger to check document files for the company code and id pair, with the first
	 * argument set to true.
	 */
	private void purgeDocumentFiles() throws SQLException {
		try (

			FileDebugger fd = new FileDebugger()
		) {
			fd.shareConnection( this );
			fd.checkDocuments( true, companyCode + "_" + companyId );
		}
	}

	/**
	 * Any SQLException from DROP DATABASE is swallowed, so dropping a database that does not exist
	 * is harmless; createDatabase and the purge loop rely on this.
	 */
	@SuppressWarnings( "try" )
	private void dropDatabase( String yearDb ) {
		try (

			Statement stmt = createStatement();
		) {
			stmt.executeUpdate( "DROP DATABASE " + yearDb );
		}
		catch ( SQLException e ) {
			// Se ignora el error
		}
	}

	/**
	 * Guards against closing twice: a BDDATOS row for fiscalYear without reopen is an error, and
	 * no row with reopen is an error. The row is inserted only on a first close.
	 */
	private void registerYear() throws SQLException {
		log( "Registrando la nueva base de datos..." );

		// CurrencySync is only needed for the 2007 year and is reused if it already exists.
		if (

			legacy2007 && currencySync == null

		) {
			currencySync = new CurrencySync();
			currencySync.shareConnection( this );
		}

		try (

			PreparedStatement st = mainConnection.prepareStatement(
				"SELECT EXCLUSIVE EMPRESA FROM BDDATOS WHERE EMPRESA=? AND ANYO=?"
			);
		) {
			st.setObject( 1, companyId );
			st.setObject( 2, fiscalYear );

			if ( st.executeQuery().next() ) {
				if ( !reopen ) {
					throw new SQLException(
						"El ejercicio " + previousYear + " ya está cerrado."
					);
				}
			}
			else if ( reopen ) {
				throw new SQLException(
					"El ejercicio " + previousYear + " no está registrado."
				);
			}
		}

		if ( !reopen ) {
			try (

				PreparedStatement st = mainConnection.prepareStatement(
					"INSERT INTO BDDATOS (EMPRESA,ANYO) VALUES (?,?)"
				);
			) {
				st.setObject( 1, companyId );
				st.setObject( 2, fiscalYear );
				st.executeUpdate();
			}
		}
	}

	/**
	 * Grants every user with access to the closed year the same access to the new year, copying
	 * ACCESOS rows from previousYear to fiscalYear. Called only on a first close.
	 */
	private void copyUsers() throws SQLException {
		try (

			PreparedStatement op1 = mainConnection.prepareStatement(
				"SELECT USUARIO FROM ACCESOS ORDER BY EMPRESA,ANYO INDEX EMPRESA=?,ANYO=?"
			);

			PreparedStatement op2 = mainConnection.prepareStatement(
				"INSERT INTO ACCESOS (EMPRESA,ANYO,USUARIO) VALUES (?,?,?)"
			);
		) {
			op1.setObject( 1, companyId );
			op1.setObject( 2, previousYear );
			ResultSet rs = op1.executeQuery();

			op2.setObject( 1, companyId );
			op2.setObject( 2, fiscalYear );

			while ( rs.next() ) {
				op2.setObject( 3, rs.getObject( "USUARIO" ) );
				op2.executeUpdate();
			}
		}
	}

	/**
	 * Opens the existing next-year database with auto-commit off and locks all its tables. It then
	 * deletes the generated closing entries; the local guard is released only after both steps
	 * succeed.
	 */
	private void openExisting( String newDatabase ) throws SQLException {
		newConnection = connectWithUser( newDatabase, "DBA" );

		try (

			TransactionGuard sc = new TransactionGuard( newConnection );
		) {
			newConnection.setAutoCommit( false );
			lockTables( newConnection );

			// Inicializar escritores
			initEntryWriters();

			// Borrar asientos de regularización, cierre y apertura
			deleteClosingEntries();

			sc.release();
		}
	}

	/**
	 * Creates the new database and fills it. Table structure is created first, then data is
	 * copied, then foreign keys are added, so copied rows are loaded before any ALTER TABLE
	 * constraint exists.
	 */
	private void createAndFill( String newDatabase ) throws SQLException {
		createDatabase( newDatabase );

		try (

			TransactionGuard sc = new TransactionGuard( newConnection );
		) {
			setExclusiveMode( newConnection );

			// Copiar estructura de base de datos
			copyScript();

			// Inicializar escritores
			initEntryWriters();

			// Duplicar datos
			copyTables();

			if ( legacy2007 ) {
				currencySync.copyTo( newConnection );
			}

			// Guardar parámetros contables
			saveAccountingParams();

			// Crear foreign keys
			addForeignKeys();

			// Crear usuarios
			createUsers();

			// Borrar asientos posteriores y poner a cero acumulados
			clearBalances();

			// Borrar en el nuevo ejercicio los asientos anteriores
			deleteNextYearEntries();

			sc.release();
		}
	}

	/**
	 * Any earlier database of the same name is dropped first, so CREATE DATABASE does not fail on
	 * leftovers.
	 */
	private void createDatabase( String newDatabase )throws SQLException  {
		log( "Creando base de datos " + newDatabase + "..." );
		dropDatabase( newDatabase );

		try (

			Statement st = createStatement();
		) {
			st.executeUpdate( "CREATE DATABASE " + newDatabase );
		}

		log( "Conectando con " + newDatabase + "..." );
		newConnection = connectWithUser( newDatabase, "DBA" );
	}

	/**
	 * For this process's own connection the method only commits; any other connection is switched
	 * with SET EXCLUSIVE MODE.
	 */
	private void setExclusiveMode( Connection connection ) throws SQLException {
		if ( getConnection() == connection ) {
			connection.commit();
			return;
		}

		try (

			Statement st = connection.createStatement();
		) {
			st.executeUpdate( "SET EXCLUSIVE MODE" );
		}
	}

	private void setSharedMode( Connection connection ) throws SQLException {
		try (

			Statement st = connection.createStatement();
		) {
			st.executeUpdate( "SET SHARED MODE" );
		}
	}

	/**
	 * Replays the source database script on the new database, skipping ALTER TABLE statements,
	 * which addForeignKeys runs later. Progress counts only CREATE TABLE commands.
	 */
	private void copyScript() throws SQLException {
		try (

			Statement st1 = createStatement();
			Statement st2 = newConnection.createStatement();
		) {
			int i = 1;

			ResultSet rs = st1.executeQuery( "GET DATABASE SCRIPT" );

			while ( rs.next() ) {
				String cmd = rs.getString( 1 );

				if ( cmd.startsWith( "CREATE TABLE" ) ) {
					progress( "Creando base de datos...", i++ );
				}

				if ( !cmd.startsWith( "ALTER TABLE" ) ) {
					st2.executeUpdate( rs.getString( 1 ) );
				}
			}
		}
	}

	private void createUsers() throws SQLException {
		log( "Creando usuarios y permisos..." );

		// Crear usuarios
		createUsersAndPermissions( newConnection );
	}

	/**
	 * Regularization writers share this process's connection (closing year), and opening writers
	 * use newConnection. They stay null when closingAccount is null, matching the early returns of
	 * every method that uses them.
	 */
	private void initEntryWriters() {

		if ( closingAccount == null ) {
			return;
		}

		regularizationEntries = new JournalEntry();
		regularizationEntries.shareConnection( this );

		openingEntries = new JournalEntry();
		openingEntries.setConnection( newConnection );

		regularizationLines = new JournalLine();
		regularizationLines.shareConnection( this );

		openingLines = new JournalLine();
		openingLines.setConnection( newConnection );
	}

	/**
	 * Second pass over the same script, running only the ALTER TABLE statements skipped by
	 * copyScript.
	 */
	private void addForeignKeys() throws SQLException {
		log( "Creando claves ajenas..." );

		try (

			Statement stmt = createStatement();
			Statement sto = newConnection.createStatement();
		) {
			int i = 1;

			ResultSet rs = stmt.executeQuery( "GET DATABASE SCRIPT" );

			while ( rs.next() ) {
				String cmd = rs.getString( 1 );

				if ( cmd.startsWith( "ALTER TABLE" ) ) {
					progress( "Creando claves ajenas...", i++ );
					sto.executeUpdate( cmd );
				}
			}
		}
	}

	private void lockTables( Connection connection ) throws SQLException {
		log( "Bloqueando tablas..." );

		try (

			Statement st = connection.createStatement();
		) {
			st.executeUpdate( "LOCK TABLE * IN EXCLUSIVE MODE" );
		}
	}

	/**
	 * Reads NIVMOV and FECHA0 to FECHA13 from the single PARCONT row with CODIGO=1 and derives
	 * periodEnds.
	 */
	private void readAccountingParams() throws SQLException {
		log( "Leyendo parámetros contables..." );

		try (

			Statement st = createStatement();
		) {
			StringBuilder sb = new StringBuilder();
			sb.append( "SELECT NIVMOV" );

			for ( int i = 0; i < 14; i++ ) {
				sb.append( ",FECHA" + i );
			}

			sb.append( " FROM PARCONT WHERE CODIGO=1" );
			ResultSet rs = st.executeQuery( sb.toString() );

			rs.next();
			levelCount = (Integer) rs.getObject( "NIVMOV" );

			for ( int i = 0; i < 14; i++ ) {
				// The cast assumes the driver returns XDate objects for date columns.
				periodStarts[ i ] = (XDate) rs.getDate( "FECHA" + i );
				calendar.setTime( periodStarts[ i ] );
				calendar.add( Calendar.DAY_OF_MONTH, 1 );
				calendar.add( Calendar.YEAR, 1 );
				calendar.add( Calendar.DAY_OF_MONTH, -1 );
				periodEnds[ i ] = new XDate( calendar );
			}

			// Consistency check: the day after FECHA12 must equal FECHA0 moved one year forward.
			// For example, FECHA0 01/01/2008 and FECHA12 31/12/2008 pass, since both give
			// 01/01/2009.
			calendar.setTime( periodStarts[ 12 ] );
			calendar.add( Calendar.DAY_OF_MONTH, 1 );

			if ( new XDate( calendar ).compareTo( periodEnds[ 0 ] ) != 0 ) {
				throw new SQLException(
					"Error calculando de las fechas de los periodos."
				);
			}
		}
	}

	private void unlockEntries() throws SQLException {
		log( "Desbloqueando asientos..." );

		try (

			Statement stmt = createStatement();
		) {
			String cmd = "UPDATE PARCONT SET FECHABLOQ=NULL WHERE CODIGO=1";
			stmt.executeUpdate( cmd );
		}
	}

	/**
	 * Runs the renumberer on the given connection and logs each returned row's first column with
	 * its date in day-month-year form.
	 */
	private void renumberEntries( Connection connection ) throws SQLException {

		if ( closingAccount == null ) {
			return;
		}

		String s = "Renumerando asientos...";
		log( s );

		try (

			EntryRenumberer er = new EntryRenumberer();
		) {
			er.setConnection( connection );
			er.renumber();

			SQLRow row;

			while ( ( row = er.nextRow() ) != null ) {
				log( s + " " + row.get( 1 ) + " : " + row.getDate( 2 ).getDMY() );
			}
		}
	}

	/**
	 * Only the first row from the checker matters: any card it returns is reported by type and
	 * code with the date it is amortized to, and aborts the close.
	 */
	private void checkAmortization() throws SQLException {
		log( "Comprobando amortización..." );

		try (

			AmortizationChecker ac = new AmortizationChecker();
		) {
			ac.shareConnection( this );
			ac.start( false, periodStarts[ 12 ], null, null, null, null );

			SQLRow row = ac.next();

			if ( row != null ) {
				Integer tipo = row.getInteger( "TIPO" );
				Integer ficha = row.getInteger( "CODIGO" );
				XDate mal = row.getDate( "FECHA" );

				throw new SQLException(
					"La ficha de amortización '"
					+ tipo + ":" + ficha
					+ "' no está amortizada hasta " + mal.getDMY()
				);
			}
		}
	}

	/**
	 * Scans the collections selected by INDEX SITUACION='1' with their remittance bank. Due date
	 * plus the bank's RDIAS risk days must fall after the last day of the year. For example, due
	 * 20/12 with 5 risk days gives 25/12, which is not after 31/12, so the close fails.
	 */
	private void checkCollections() throws SQLException {

		String s = "Comprobando cobros remesados...";
		log( s );

		int i = 1;
		boolean found = false;

		try (

			Statement st = createStatement();
		) {
			ResultSet rs = st.executeQuery(
				"SELECT FECHAVEN,B.RDIAS" +
				" FROM COBROS,COBROSREM C,REMESAS R,BANCOS B" +
				" WHERE CODIGO=C.COBRO AND C.REMESA=R.CODIGO AND R.BANCO=B.CODIGO" +
				" ORDER BY SITUACION,FECHAVEN,CLIENTE,CODIGO INDEX SITUACION='1'"
			);

			while ( rs.next() ) {
				progress( s, i++ );
				calendar.setTime( rs.getDate( "FECHAVEN" ) );
				calendar.add( Calendar.DAY_OF_MONTH, rs.getInt( "B.RDIAS" ) );

				if ( new XDate( calendar ).compareTo( periodStarts[ 12 ] ) <= 0 ) {
					found = true;
					break;
				}
			}
		}

		if ( found ) {
			throw new SQLException(
				"Sólo puede haber cobros en situación 'Remesado'"
				+ " si la fecha '" + periodStarts[ 12 ].getDMY() + "'"
				+ " es anterior a la de vencimiento"
				+ " más los días de riesgo del banco. \n"
				+ "Ejecute el proceso de actualización de riesgos."
			);
		}
	}

	private void checkUnbalanced() throws SQLException {

		if ( closingAccount == null ) {
			return;
		}

		log( "Comprobando descuadres..." );

		try (

			Statement st = createStatement();
		) {
			st.setFetchSize( 1 );
			ResultSet rs;

			if ( ( rs = st.executeQuery(
				"SELECT CODIGO FROM ASIENTOS,APUNTES L" +
				" WHERE CODIGO*=L.ASIENTO AND 1*=L.LINEA" +
				" AND (DEBE<>HABER OR L.ASIENTO=NULL)" +
				" ORDER BY CODIGO"
			) ).next() ) {
				throw new SQLException(
					"El asiento " + rs.getObject( 1 ) + " está descuadrado."
				);
			}
		}
	}

	/**
	 * Deletes, through the entry writers, every entry holding a line with concept 2 or 3 in the
	 * closing year and concept 1 in the new year. These are the concept codes used by
	 * createRegularizationEntry and createClosingEntries. Each loop repeats until findEntryId
	 * finds none.
	 */
	private void deleteClosingEntries() throws SQLException {

		if ( closingAccount == null ) {
			return;
		}

		Integer codigo;

		log( "Borrando asiento de regularización..." );

		while ( ( codigo = findEntryId( getConnection(), 2 ) ) != null ) {
			deleteEntry( regularizationEntries, codigo );
		}

		log( "Borrando asiento de cierre..." );

		while ( ( codigo = findEntryId( getConnection(), 3 ) ) != null ) {
			deleteEntry( regularizationEntries, codigo );
		}

		log( "Borrando asiento de apertura..." );

		while ( ( codigo = findEntryId( newConnection, 1 ) ) != null ) {
			deleteEntry( openingEntries, codigo );
		}
	}

	/**
	 * Returns the entry code of the first APUNTES line with the given CONCEP, or null when there
	 * is none.
	 */
	private Integer findEntryId( Connection connection, Integer type )
		throws SQLException {

		try (

			PreparedStatement st = connection.prepareStatement(
				"SELECT ASIENTO FROM APUNTES ORDER BY CONCEP INDEX CONCEP=?"
			);
		) {
			st.setFetchSize( 1 );
			st.setObject( 1, type );

			ResultSet rs = st.executeQuery();

			return (Integer) ( rs.next() ? rs.getObject( "ASIENTO" ) : null );
		}
	}

	private void deleteEntry( JournalEntry entries, Integer codigo )
		throws SQLException {

		entries.reset();

		entries.seek( new Object[]{ codigo } );

		entries.delete();
	}

	/**
	 * Copies every table listed in SYS.TABLES to the new database except ACUMDIA. For the 2007
	 * year it also skips CUENTAS, PARINVEN and the balance tables. A table without REMARKS uses
	 * its own name as description.
	 */
	private void copyTables() throws SQLException {

		try (

			Statement selectTables = createStatement();
		) {
			ResultSet rs = selectTables.executeQuery(
				"SELECT NAME,REMARKS FROM SYS.TABLES ORDER BY CREATOR,NAME"
			);

			while ( rs.next() ) {
				String table = rs.getString( 1 );
				String text = rs.getString( 2 );

				if (

					table.equals( "ACUMDIA" ) ||

					legacy2007 && (
						table.equals( "CUENTAS" ) ||
						table.equals( "PARINVEN" ) ||
						table.equals( "BALANCES" ) ||
						table.equals( "BALANEPI" ) ||
						table.equals( "BALEPICU" ) ||
						table.equals( "BALEPISUM" )
					)

				) {
					continue;
				}

				if ( text == null ) {
					text = table;
				}

				copyTable( text, newConnection, table, null );
			}
		}
	}

	/**
	 * Writes periodEnds into FECHA0 to FECHA13 of the new database, so its periods are the closing
	 * year's periods shifted by one year, and clears its block date.
	 */
	private void saveAccountingParams() throws SQLException {
		log( "Parámetros contables..." );

		StringBuilder sb = new StringBuilder();
		sb.append( "UPDATE PARCONT SET FECHABLOQ=NULL" );

		for ( int i = 0; i < 14; i++ ){
			sb.append( ",FECHA" + i + "=?" );
		}

		sb.append( " WHERE CODIGO=1" );

		try (

			PreparedStatement op = newConnection.prepareStatement(
				sb.toString()
			);
		) {

			for ( int i = 0; i < 14; i++ ){
				// JDBC parameters start at 1, so FECHAi takes parameter i + 1.
				op.setObject( i + 1, periodEnds[ i ] );
			}

			op.executeUpdate();
		}
	}

	/**
	 * Deletes entries dated after the new year's first day through the inherited connection. It
	 * then sets DEBE13 and HABER13 to zero for every account and deletes each account's ACUMDIA
	 * rows dated after that day; an update or delete touching no row aborts.
	 */
	private void clearBalances() throws SQLException {

		if ( closingAccount == null ) {
			return;
		}

		deleteEntriesWhere(
			getConnection(),
			"FECHA>'" + periodEnds[ 0 ] + "'",
			"Borrando asientos (anterior)..."
		);

		// Poner acumulados a cero
		int i = 1;
		String s = "Actualizando Acumulados...";

		try (

			Statement selectAccounts = createStatement();

			PreparedStatement clearBalances = prepareStatement(
				"UPDATE CUENTAS SET DEBE13=0,HABER13=0 WHERE CODIGO=?"
			);

			PreparedStatement selectAccumulators = prepareStatement(
				"SELECT FECHA FROM ACUMDIA ORDER BY CUENTA,FECHA"
				+ " INDEX CUENTA=?,FECHA>'" + periodEnds[ 0 ] + "'"
			);

			PreparedStatement deleteAccumulator = prepareStatement(
				"DELETE FROM ACUMDIA WHERE CUENTA=? AND FECHA=?"
			);
		) {
			ResultSet selectResult = selectAccounts.executeQuery(
				"SELECT CODIGO FROM CUENTAS ORDER BY CODIGO"
			);

			while ( selectResult.next() ) {
				progress( s, i++ );
				String cuenta = selectResult.getString( 1 );

				clearBalances.setObject( 1, cuenta );

				if ( clearBalances.executeUpdate() == 0 ) {
					throw new SQLException( "Error acualizando acumulados." );
				}

				selectAccumulators.setObject( 1, cuenta );
				deleteAccumulator.setObject( 1, cuenta );

				ResultSet accumulators = selectAccumulators.executeQuery();

				while ( accumulators.next() ) {
					progress( s, i++ );
					deleteAccumulator.setObject( 2, accumulators.getObject( 1 ) );

					if ( deleteAccumulator.executeUpdate() == 0 ) {
						throw new SQLException(
							"Error borrando acumulados diarios."
						);
					}
				}
			}
		}
	}

	/**
	 * Removes from the new database every entry dated before the closing year's last day.
	 */
	private void deleteNextYearEntries() throws SQLException {

		if ( closingAccount == null ) {
			return;
		}

		deleteEntriesWhere(
			newConnection,
			"FECHA<'" + periodStarts[ 12 ] + "'",
			"Borrando asientos (siguiente)..."
		);
	}

	/**
	 * The where text is appended to an INDEX clause, so it must be a valid index condition. For
	 * each entry the account balances are reduced before its lines are deleted, since the
	 * reduction reads those lines. The entry header row must exist or the method throws.
	 */
	private void deleteEntriesWhere( Connection connection, String where, String string )
		throws SQLException {

		log( string );

		int n = 1;

		try (

			Statement selectEntries = connection.createStatement();
			PreparedStatement docDel = connection.prepareStatement(
				"DELETE FROM DOCASIENTOS WHERE CODIGO=?"
			);
			PreparedStatement deleteEntries = connection.prepareStatement(
				"DELETE FROM ASIENTOS WHERE CODIGO=?"
			);
			PreparedStatement deleteLines = connection.prepareStatement(
				"DELETE FROM APUNTES WHERE ASIENTO=?"
			);
			PreparedStatement selectLines = connection.prepareStatement(
				"SELECT CUENTA,ESDEBE,VALOR FROM APUNTES"
				+ " WHERE REPASO ORDER BY ASIENTO INDEX ASIENTO=?"
			);
			PreparedStatement updateBalances = connection.prepareStatement(
				"UPDATE CUENTAS SET RDEBE=RDEBE-?,RHABER=RHABER-? WHERE CODIGO=?"
			);
		) {
			ResultSet rs = selectEntries.executeQuery(
				"SELECT CODIGO FROM ASIENTOS ORDER BY FECHA INDEX " + where
			);

			while ( rs.next() ) {
				progress( string, n++ );

				Integer asiento = (Integer) rs.getObject( 1 );

				// Descontar de los saldos de las cuentas
				subtractFromBalances( asiento, selectLines, updateBalances );

				docDel.setObject( 1, asiento );
				docDel.executeUpdate();

				deleteLines.setObject( 1, asiento );
				deleteLines.executeUpdate();

				deleteEntries.setObject( 1, asiento );

				if ( deleteEntries.executeUpdate() == 0 ) {
					throw new SQLException( "Error borrando asientos." );
				}
			}
		}
	}

	/**
	 * Only lines with REPASO set are subtracted. A debit line of 100 lowers RDEBE by 100 and
	 * RHABER by zero, and a credit line does the reverse. A line whose account is missing throws.
	 */
	private void subtractFromBalances( Integer asiento, PreparedStatement selectLines,
		PreparedStatement updateBalances ) throws SQLException {

		selectLines.setObject( 1, asiento );
		ResultSet rs = selectLines.executeQuery();

		while ( rs.next() ) {
			boolean isDebit = rs.getBoolean( "ESDEBE" );
			BigDecimal value = rs.getBigDecimal( "VALOR" );
			updateBalances.setObject( 1, isDebit ? value : Constants.ZERO );
			updateBalances.setObject( 2, isDebit ? Constants.ZERO : value );
			updateBalances.setObject( 3, rs.getObject( "CUENTA" ) );

			if ( updateBalances.executeUpdate() == 0 ) {
				throw new SQLException();
			}
		}
	}

	/**
	 * Runs the accumulator on the new database with the UPDATE ASIENTOS request until next()
	 * returns null; finish() runs even when an error is thrown.
	 */
	private void accumulateEntries() throws SQLException {

		if ( closingAccount == null ) {
			return;
		}

		String s = "Acumulando apuntes...";
		log( s );

		if ( accumulator == null ) {
			accumulator = new AccumulatorBuilder();
			accumulator.setConnection( newConnection );
		}

		try {
			pendingSql.clear();
			pendingSql.add( "UPDATE" );
			pendingSql.add( "ASIENTOS" );

			accumulator.start( pendingSql );
			int i = 1;
			while ( accumulator.next() != null ) {
				progress( s, i++ );
			}
		}
		finally {
			accumulator.finish();
		}
	}

	/**
	 * Crea el asiento de regularización saldando las cuentas de los grupos
	 * 6 y 7, con la contrapartida en la cuenta de cierre.
	 */
	private void createRegularizationEntry() throws SQLException {

		// Without a closing account there is no counterpart for the lines, so nothing is created.
		if ( closingAccount == null ) {
			return;
		}

		String s = "Asiento de regularización...";
		log( s );

		// Crear asiento
		regularizationEntries.reset();
		SQLRow row = regularizationEntries.getRow();
		row.set( "FECHA", periodStarts[ 12 ] );
		row.set( "DIARIO", Integer.valueOf( 1 ) );
		// The header is inserted first so the generated CODIGO can be stamped on every line.
		regularizationEntries.insert();

		Integer codigo = (Integer) row.get( "CODIGO" );
		StringBuilder sb = new StringBuilder();
		// Each account's balance is the sum over periods 0 to 12 of HABER minus DEBE; the index
		// restricts codes to above 6 and below 8 at level levelCount.
		sb.append( "SELECT CODIGO,-DEBE0+HABER0" );

		for ( int i = 1; i <= 12; i++ ) {
			sb.append(
				"-DEBE" + i +
				"+HABER" + i
			);
		}

		sb.append( " FROM CUENTAS ORDER BY NIVEL,CODIGO" );
		sb.append(
			" INDEX NIVEL=" + levelCount +
			",CODIGO>'6',CODIGO<'8'"
		);

		int lineNum = 1;
		remainder = Constants.ZERO;

		try (

			Statement st = createStatement();
		) {
			ResultSet rs = st.executeQuery( sb.toString() );

			while ( rs.next() ) {
				String cuenta = rs.getString( 1 );
				BigDecimal saldo = rs.getBigDecimal( 2 );
				// remainder ends as minus the total of all balances. It is used for the
				// closing-account line here and again in createClosingEntries, so that method must
				// run after this one.
				remainder = remainder.subtract( saldo );

				if ( saldo.signum() == 0 ) {
					continue;
				}

				progress( s, lineNum );
				regularizationLines.reset();
				row = regularizationLines.getRow();
				row.set( "ASIENTO", codigo );
				row.set( "LINEA", Integer.valueOf( lineNum++ ) );
				row.set( "FECHA", periodStarts[ 12 ] );
				row.set( "CUENTA", cuenta );
				row.set( "CONCEP", Integer.valueOf( 2 ) );
				row.set( "CONTRAP", closingAccount );
				row.set( "ESDEBE", Boolean.valueOf( true ) );
				row.set( "VALOR", saldo );
				// Every line is a debit of the balance. A credit-balance account of 800 gets a
				// debit of 800 and a debit-balance account of 500 gets a debit of -500, bringing
				// both to zero.
				regularizationLines.append();
			}

			// With those two accounts remainder is 500 - 800 = -300, so the closing account gets a
			// debit of -300 and the entry's lines sum to zero.
			if ( remainder.signum() != 0 ) {
				progress( s, lineNum );
				regularizationLines.reset();
				row = regularizationLines.getRow();
				row.set( "ASIENTO", codigo);
				row.set( "LINEA", Integer.valueOf( lineNum++ ) );
				row.set( "FECHA", periodStarts[ 12 ] );
				row.set( "CUENTA", closingAccount );
				row.set( "CONCEP", Integer.valueOf( 2 ) );
				row.set( "ESDEBE", Boolean.valueOf( true ) );
				row.set( "VALOR", remainder );
				regularizationLines.append();
			}

			// lineNum still 1 means no line was appended, so the empty header is removed.
			if ( lineNum == 1 ) {
				st.executeUpdate( "DELETE FROM ASIENTOS WHERE CODIGO=" + codigo );
			}
		}
	}

	/**
	 * Builds one closing entry dated on the closing year's last day and one opening entry with
	 * code 1 dated on the new year's first day. It does this for accounts above 1 and below 6 at
	 * level levelCount.
	 */
	private void createClosingEntries() throws SQLException {

		if ( closingAccount == null ) {
			return;
		}

		String s = "Asientos de cierre y apertura...";
		log( s );

		// Crear asiento de cierre
		regularizationEntries.reset();
		SQLRow row = regularizationEntries.getRow();
		row.set( "FECHA", periodStarts[ 12 ] );
		row.set( "DIARIO", Integer.valueOf( 1 ) );
		regularizationEntries.insert();

		Integer codigo = (Integer) row.get( "CODIGO" );

		// Crear asiento de apertura
		openingEntries.reset();
		row = openingEntries.getRow();
		row.set( "CODIGO", Integer.valueOf( 1 ) );
		row.set( "FECHA", periodEnds[ 0 ] );
		row.set( "DIARIO", Integer.valueOf( 1 ) );
		openingEntries.insert();

		// Asegurar que el asiento de apertura tenga el código 1
		if ( row.getInt( "CODIGO" ) != 1 ) {

			int n = row.getInt( "CODIGO" );

			try (

				PreparedStatement op1 = newConnection.prepareStatement(
					"UPDATE CASCADE ASIENTOS SET CODIGO=? WHERE CODIGO=?"
				);
			) {
				op1.setObject( 1, Integer.valueOf( n + 1 ) );
				op1.setObject( 2, Integer.valueOf( 1 ) );
				op1.executeUpdate();
				op1.setObject( 1, Integer.valueOf( 1 ) );
				op1.setObject( 2, Integer.valueOf( n ) );
				op1.executeUpdate();
			}
		}

		try (

			Statement st = createStatement();
			Statement st2 = newConnection.createStatement();
		) {
			// Crear selector
			StringBuilder sb = new StringBuilder();
			sb.append( "SELECT CODIGO,-DEBE0+HABER0" );

			for ( int i = 1; i <= 12; i++ ) {
				sb.append(
					"-DEBE" + i +
					"+HABER" + i
				);
			}

			sb.append( ",NOMBRE " );
			sb.append( "FROM CUENTAS ORDER BY NIVEL,CODIGO " );

			sb.append(
				"INDEX NIVEL=" + levelCount +
				",CODIGO>'1',CODIGO<'6'"
			);

			int linea = 1;
			int i = 1;

			st.setFetchSize( 0 );
			ResultSet rs = st.executeQuery( sb.toString() );

			while ( rs.next() ) {
				// Apertura            Cierre
				// Cuenta   Abono  | Cuenta   Cargo
				// Cuenta   Cargo  | Cuenta   Abono
				progress( s, i++ );
				String cuenta = rs.getString( 1 );
				String observ = null;
				BigDecimal saldo = rs.getBigDecimal( 2 );

				if ( cuenta.equals( closingAccount ) ) {
					// Adds the effect of the regularization line, a debit of remainder, to the
					// closing account. A balance of 1000 with remainder -300 becomes 1300.
					saldo = saldo.subtract( remainder );
				}

				if ( saldo.signum() == 0 ) {
					continue;
				}

				// Asiento de cierre
				regularizationLines.reset();
				row = regularizationLines.getRow();
				row.set( "ASIENTO", codigo );
				row.set( "LINEA", Integer.valueOf( linea ) );
				row.set( "FECHA", periodStarts[ 12 ] );
				row.set( "CUENTA", cuenta );
				row.set( "CONCEP", Integer.valueOf( 3 ) );
				row.set( "ESDEBE", Boolean.valueOf( true ) );
				row.set( "VALOR", saldo );
				// The closing line debits the balance, which brings the account to zero in the old
				// year.
				regularizationLines.append();

				// Equivalencia de cuentas
				if ( legacy2007 ) {
					// For the 2007 year the opening line may use an equivalent account. The
					// original code and name are then kept in OBSERV.
					String equivalingAccount = NicEquivalence.translateAccount( cuenta );

					if ( !cuenta.equals( equivalingAccount ) ) {
						observ = cuenta + " : " + rs.getString( "NOMBRE" );
						cuenta = equivalingAccount;
					}
				}

				// Asiento de apertura
				openingLines.reset();
				row = openingLines.getRow();
				row.set( "ASIENTO", Integer.valueOf( 1 ) );
				row.set( "LINEA", Integer.valueOf( linea ) );
				row.set( "FECHA", periodEnds[ 0 ] );
				row.set( "CUENTA", cuenta );
				row.set( "CONCEP", Integer.valueOf( 1 ) );
				row.set( "ESDEBE", Boolean.valueOf( true ) );
				// The opening line debits the negated balance, restoring it in the new year under
				// the same line number as its closing line.
				row.set( "VALOR", saldo.negate() );
				row.set( "OBSERV", observ );
				openingLines.append();

				linea++;
			}

			// No lines were written, so both empty headers are removed: the closing one in the old
			// year and code 1 in the new one.
			if ( linea == 1 ) {
				st.executeUpdate( "DELETE FROM ASIENTOS WHERE CODIGO=" + codigo );
				st2.executeUpdate( "DELETE FROM ASIENTOS WHERE CODIGO=1" );
			}
		}
	}

	/**
	 * For every account, sets in the new year DEBEANT and HABERANT to the closed year's total
	 * debits and credits over periods 0 to 12. DEBEANT2 and HABERANT2 receive the closed year's
	 * own DEBEANT and HABERANT, and an account missing in the new year aborts.
	 */
	private void copyPreviousSums() throws SQLException {

		if ( closingAccount == null ) {
			return;
		}

		String s = "Sumas ejercicio anterior...";
		log( s );

		// Copiar DEBEANT y HABERANT
		try (

			Statement st = createStatement();

			PreparedStatement op1 = newConnection.prepareStatement(
				"UPDATE CUENTAS SET DEBEANT=?,HABERANT=?,DEBEANT2=?,HABERANT2=?" +
				" WHERE CODIGO=?"
			);
		) {
			// Crear selector de sumas ejercicio anterior
			StringBuilder sb = new StringBuilder();
			sb.append( "SELECT CODIGO,DEBEANT,HABERANT,DEBE0" );

			for ( int i = 1; i <= 12; i++ ) {
				sb.append( "+DEBE" + i );
			}

			sb.append( ",HABER0" );

			for ( int i = 1; i <= 12; i++ ) {
				sb.append( "+HABER" + i );
			}

			sb.append( " FROM CUENTAS ORDER BY CODIGO " );

			int i = 1;

			// Copiar
			ResultSet rs = st.executeQuery( sb.toString() );
			while ( rs.next() ) {
				progress( s, i++ );
				String cuenta = rs.getString( "CODIGO" );
				BigDecimal debAnt = rs.getBigDecimal( "DEBEANT" );
				BigDecimal habAnt = rs.getBigDecimal( "HABERANT" );
				// The totals are computed columns, so they are read by position.
				BigDecimal deb = rs.getBigDecimal( 4 );
				BigDecimal hab = rs.getBigDecimal( 5 );
				op1.setObject( 1, deb );
				op1.setObject( 2, hab );
				op1.setObject( 3, debAnt );
				op1.setObject( 4, habAnt );
				op1.setObject( 5, cuenta );

				if ( op1.executeUpdate() == 0 ) {
					throw new SQLException(
						"Error en sumas ejercicio anterior,"
						+ " no existe la cuenta: " + cuenta
					);
				}
			}
		}
	}

	/**
	 * Sets FECHA13 and the block date of the closing year to FECHA12; the PARCONT row with
	 * CODIGO=1 must exist or the method throws.
	 */
	private void updateCurrentYearParams() throws SQLException {

		String cmd = "UPDATE PARCONT SET FECHA13=FECHA12,FECHABLOQ=FECHA12 WHERE CODIGO=1";

		try (

			Statement st = createStatement();
		) {
			if ( st.executeUpdate( cmd ) == 0 ){
				throw new SQLException();
			}
		}
	}

	/**
	 * Takes the URL text after the last slash and cuts it at the first underscore, so a database
	 * named EMP_2008_3 gives EMP; a name without an underscore is returned whole.
	 */
	private String readDatabaseName() throws SQLException {
		String url = getConnection().getMetaData().getURL();
		String name = url.substring( url.lastIndexOf( '/' ) + 1 );
		int pos = name.indexOf( '_' );

		if ( pos > 0 ) {
			name = name.substring( 0, pos );
		}

		return name;
	}

	/**
	 * Reads the last two underscore-separated fields of the URL: EMP_2008_3 gives companyId 3,
	 * previousYear 2008 and fiscalYear 2009, and returns EMP_2009_3. A non-numeric field throws
	 * NumberFormatException.
	 */
	private String parseYearParams() throws SQLException {
		String url = getConnection().getMetaData().getURL();
		int pos = url.lastIndexOf( '_' );
		companyId = Integer.valueOf( url.substring( pos + 1 ) );
		String s = url.substring( 0, pos );
		pos = s.lastIndexOf( '_' );
		previousYear = Integer.valueOf( s.substring( pos + 1 ) );
		fiscalYear = previousYear.intValue() + 1;
		legacy2007 = previousYear.intValue() == 2007;

		return companyCode + "_" + fiscalYear + "_" + companyId;
	}
}
