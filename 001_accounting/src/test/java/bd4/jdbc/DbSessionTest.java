/*
 * Tests the bd4 JDBC layer on tenant 7: creating and dropping databases, logins and privileges,
 * URLs and the DbPaths helpers. It also covers typed values, the INDEX clause for numbering and
 * key ranges, *= outer joins, positional ALTER TABLE, and procedures or scripts invoked with CALL.
 * createDatabases builds the shared connections cont and year, plus ASIENTOS rows 1 to 4 and two
 * APUNTES lines, all of which later tests rely on. Tests also add tables and update rows on the
 * same year database, so their data accumulates across tests.
 */
package bd4.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import accounting.DbPaths;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import lib.util.XArray;
import lib.util.XDate;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The bd4 stand-in under the first commit's DbSession, TypedDbSession, ScriptContext and DbPaths: databases and users,
 * bd4 DDL and SQL (INDEX numbering and ranges, *= joins, ALTER with positions) and CALL of procedures and scripts.
 * The databases go to the tenant folder ./home/7, so the tests run with the working directory in target/.
 */
class DbSessionTest
{
    /**
     * cont reaches CONT through a host and port URL, while year is opened on CONT_2025_1 through
     * DbSession.open.
     */
    private static Connection cont, year;

    /** A registered procedure: one row per call with the argument and how many times this instance ran. */
    public static class Counter extends TypedDbSession
    {
        /**
         * Counts executeBatch calls on this instance and is reported as VECES.
         */
        private int calls;
        /**
         * Lets nextRow yield exactly one row per execution.
         */
        private boolean ready;

        public Counter()
        {
            defineRowType ("CODIGO INTEGER,VECES INTEGER,FECHA DATE");
        }

        @Override
        public void executeBatch (XArray args)
        {
            calls++;
            ready = true;
        }

        @Override
        public SQLRow nextRow() throws SQLException
        {
            // Returning null after the single row ends the result set.
            if (!ready) return null;
            ready = false;
            SQLRow row = newRow();
            row.set ("CODIGO", 10);
            row.set ("VECES", calls);
            row.set ("FECHA", new XDate (20250101));
            return row;
        }
    }

    @BeforeAll
    static void createDatabases() throws Exception
    {
        // A src folder means the working directory is the module root, where databases would be
        // created in the wrong place.
        assertFalse (new File ("src").isDirectory(), "Las bases de datos de prueba se crean en ./home: el directorio de trabajo debe ser target/.");
        File tenant = new File ("home/7");
        // Deletes the previous run's tenant tree in reverse path order, so files are removed
        // before the directories that contain them.
        if (tenant.exists()) try (var files = Files.walk (tenant.toPath()))
        {
            files.sorted (Comparator.reverseOrder()).forEach (f -> f.toFile().delete());
        }
        tenant.mkdirs();
        // A server URL with no database name is enough to run CREATE DATABASE.
        try (Connection server = ConnectionFactory.connect ("jdbc:bd4://7/", "DBA", "SQL"))
        {
            server.createStatement().executeUpdate ("CREATE DATABASE CONT");
        }
        // The login is written "dba" in lower case, yet getUserName later reports "DBA".
        cont = ConnectionFactory.connect ("jdbc:bd4://localhost:4400/7/CONT", "dba", "SQL");
        cont.createStatement().executeUpdate ("CREATE DATABASE CONT_2025_1");
        year = DbSession.open ("7/CONT_2025_1", "DBA");
        Statement st = year.createStatement();
        st.executeUpdate ("CREATE TABLE ASIENTOS (CODIGO INTEGER NOT NULL,FECHA DATE NOT NULL,DEBE DECIMAL(2),CAMBIO DECIMAL,DOC CHAR(10),"
            + "PRIMARY KEY (CODIGO))");
        st.executeUpdate ("CREATE TABLE APUNTES (ASIENTO INTEGER NOT NULL,LINEA INTEGER NOT NULL,FECHA DATE,VALOR DECIMAL(2),"
            + "PRIMARY KEY (ASIENTO,LINEA),FOREIGN KEY (ASIENTO) REFERENCES ASIENTOS ON DELETE CASCADE)");
        // With "INDEX","CODIGO", the insert numbers CODIGO itself and executeUpdate returns the
        // assigned number. Codes 1 to 4 get dates 10-01, 05-01, 05-01 and 20-01, and DOC values
        // D0, D1, D2 and null.
        PreparedStatement insert = DbSession.buildInsert (year, "ASIENTOS", "FECHA", "DEBE", "CAMBIO", "DOC", "INDEX", "CODIGO");
        int[] days = {20250110, 20250105, 20250105, 20250120};
        for (int i = 0; i < days.length; i++)
        {
            insert.setObject (1, new XDate (days[i]));
            insert.setObject (2, new BigDecimal ("10.5"));
            insert.setObject (3, new BigDecimal ("1.2345"));
            // The one null DOC, on row 4, is what the DOC=NULL count and the QUERY test find.
            insert.setObject (4, i == 3 ? null : "D" + i);
            assertEquals (i + 1, insert.executeUpdate(), "INSERT ... INDEX devuelve el número asignado");
        }
        st.executeUpdate ("INSERT INTO APUNTES (ASIENTO,LINEA,FECHA,VALOR) VALUES (1,1,'10-01-2025',10.5)");
        st.executeUpdate ("INSERT INTO APUNTES (ASIENTO,LINEA,FECHA,VALOR) VALUES (2,2,'05-01-2025',3)");
    }

    private static List<List<Object>> rows (Connection con, String sql, Object... params) throws SQLException
    {
        ArrayList<List<Object>> rows = new ArrayList<>();
        try (PreparedStatement ps = con.prepareStatement (sql))
        {
            for (int i = 0; i < params.length; i++) ps.setObject (i + 1, params[i]);
            ResultSet rs = ps.executeQuery();
            while (rs.next())
            {
                ArrayList<Object> row = new ArrayList<>();
                // Values are read by position, so duplicate column names do not collide.
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) row.add (rs.getObject (i));
                rows.add (row);
            }
        }
        return rows;
    }

    @Test
    void databasesUsersAndUrls() throws Exception
    {
        assertTrue (DbPaths.isValidDb ("7/CONT_2025_1"));
        // False for a database that was never created.
        assertFalse (DbPaths.isValidDb ("7/CONT_2024_1"));
        assertTrue (DbPaths.hasDbFiles ("home/7/CONT") && new File ("home/7/CONT/PAGES.dat").exists() && new File ("home/7/CONT/BD4.version").exists());
        assertEquals ("jdbc:bd4://localhost:4400/7/CONT", cont.getMetaData().getURL());
        assertEquals ("DBA", cont.getMetaData().getUserName());
        // The host and port are dropped, leaving the tenant path "7/CONT".
        assertEquals ("7/CONT", DbPaths.parseDbUrl (cont.getMetaData().getURL()));
        assertEquals ("jdbc:bd4://7/CONT_2025_1", year.getMetaData().getURL());
        // Both a wrong password and a missing database fail to connect.
        assertThrows (SQLException.class, () -> ConnectionFactory.connect ("jdbc:bd4://7/CONT", "DBA", "MAL"));
        assertThrows (SQLException.class, () -> ConnectionFactory.connect ("jdbc:bd4://7/CONT_2024_1", "DBA", "SQL"));

        cont.createStatement().executeUpdate ("INSERT INTO SYS.USERS (LOGIN,USERGROUP,NAME,PASSWD) VALUES ('ANA','ADMIN','Ana','clave')");
        try (BaseConnection ana = ConnectionFactory.connect ("jdbc:bd4://7/CONT", "ana", "clave"))
        {
            assertEquals ("ANA", ana.getSessionInfo().getUserName());
            // ADMIN alone cannot create databases. Between sudoBegin and sudoEnd it can, and after
            // sudoEnd DROP is refused again.
            assertThrows (SQLException.class, () -> ana.createStatement().executeUpdate ("CREATE DATABASE CONT_2025_2"));
            ana.sudoBegin();
            ana.createStatement().executeUpdate ("CREATE DATABASE CONT_2025_2");
            ana.sudoEnd();
            assertThrows (SQLException.class, () -> ana.createStatement().executeUpdate ("DROP DATABASE CONT_2025_2"));
        }
        assertEquals (List.of (List.of ("ANA", "ADMIN")), rows (cont, "SELECT LOGIN,USERGROUP FROM SYS.USERS WHERE LOGIN<>'DBA'"));
        // DBA drops the database, and its folder disappears.
        cont.createStatement().executeUpdate ("DROP DATABASE CONT_2025_2");
        assertFalse (new File ("home/7/CONT_2025_2").exists());
    }

    @Test
    void valuesIndexRangesAndCatalog() throws Exception
    {
        assertTrue (DbSession.tableExistsIn (year, "ASIENTOS"));
        assertFalse (DbSession.tableExistsIn (year, "NADA"));
        assertTrue (DbSession.columnExistsIn (year, "ASIENTOS", "CAMBIO"));
        assertFalse (DbSession.columnExistsIn (year, "ASIENTOS", "NADA"));

        List<Object> first = rows (year, "SELECT FECHA,DEBE,CAMBIO,DOC FROM ASIENTOS WHERE CODIGO=1").get (0);
        assertEquals (List.of (new XDate (20250110), new BigDecimal ("10.50"), new BigDecimal ("1.2345"), "D0"), first);
        assertTrue (first.get (0) instanceof XDate);
        assertEquals (List.of (List.of (1)), rows (year, "SELECT COUNT FROM ASIENTOS WHERE DOC=NULL"));

        String byDate = "SELECT CODIGO FROM ASIENTOS ORDER BY FECHA,CODIGO INDEX FECHA>?,CODIGO>?";
        // Key order is (05-01,2), (05-01,3), (10-01,1), (20-01,4). A null date disables the whole
        // composite bound, so CODIGO>1 alone still returns code 1. With (05-01-2025, 3), the range
        // starts inclusively at that key pair, giving 3, 1, 4.
        assertEquals (List.of (List.of (2), List.of (3), List.of (1), List.of (4)), rows (year, byDate, null, 1), "un límite nulo no limita");
        assertEquals (List.of (List.of (3), List.of (1), List.of (4)), rows (year, byDate, new XDate (20250105), 3), "límite compuesto e inclusivo");
        // In descending order, this range returns codes 2 then 1.
        assertEquals (List.of (List.of (2), List.of (1)), rows (year, "SELECT CODIGO FROM ASIENTOS ORDER BY CODIGO DESC INDEX CODIGO>?,CODIGO<1", 2), "descendente");
        // Walking dates downward from 20-01, the bound keeps 4 and then 1 at 10-01 inclusive, and
        // excludes the two 05-01 rows.
        assertEquals (List.of (List.of (4), List.of (1)), rows (year, "SELECT CODIGO FROM ASIENTOS ORDER BY FECHA DESC,CODIGO DESC INDEX FECHA<'10-01-2025'"));
        assertEquals (List.of (List.of ("APUNTES", 1)), rows (year, "SELECT TBNAME,TREESEQ FROM SYS.FOREIGNKEYS WHERE REFTBNAME='ASIENTOS'"));
        // Equality bounds on the leading index columns select the single key column of APUNTES'
        // first tree.
        assertEquals (List.of (List.of ("ASIENTO")), rows (year, "SELECT COLNAME FROM SYS.COLSTREES ORDER BY CREATOR,TBNAME,TREESEQ,COLSEQ INDEX CREATOR='DBA',TBNAME=?,TREESEQ=1", "APUNTES"));
    }

    @Test
    void outerJoinLabelsAndAlterWithPositions() throws Exception
    {
        try (PreparedStatement ps = year.prepareStatement ("SELECT CODIGO,FECHA,L.FECHA,L.VALOR FROM ASIENTOS,APUNTES L WHERE CODIGO*=L.ASIENTO AND 1*=L.LINEA ORDER BY CODIGO"))
        {
            ResultSet rs = ps.executeQuery();
            assertEquals ("FECHA", rs.getMetaData().getColumnName (3));
            assertEquals ("L.FECHA", rs.getMetaData().getColumnLabel (3));
            List<Object> values = new ArrayList<>();
            while (rs.next()) values.add (rs.getObject ("CODIGO") + ":" + rs.getObject ("FECHA") + ":" + rs.getObject ("L.FECHA") + ":" + rs.getBigDecimal ("VALOR"));
            assertEquals (List.of ("1:10-01-2025:10-01-2025:10.50", "2:05-01-2025:null:null", "3:05-01-2025:null:null", "4:20-01-2025:null:null"), values);
        }
        // X is joined only to L, so it becomes outer as well. Entry 1 joins X 1 (DOC D0) and is
        // kept. Entry 2 joins X 2 and fails both OR terms. Entries 3 and 4 have no line and pass
        // CODIGO>2.
        assertEquals (List.of (List.of (1, 1), Arrays.asList (3, null), Arrays.asList (4, null)), rows (year, "SELECT CODIGO,X.CODIGO FROM ASIENTOS,APUNTES L,ASIENTOS X"
            + " WHERE CODIGO*=L.ASIENTO AND L.LINEA=X.CODIGO AND (CODIGO>2 OR X.DOC='D0') ORDER BY CODIGO"), "X, unida sólo a L, es externa; el OR filtra en WHERE");
        // QUERY runs once per outer row with that row's DOC. For row 4 the argument is null, and
        // DOC=? counts the one null row.
        assertEquals (List.of (List.of (1)), rows (year, "SELECT Q.N FROM ASIENTOS,QUERY('N INTEGER','SELECT COUNT(*) FROM ASIENTOS WHERE DOC=?',DOC) Q WHERE CODIGO=4"),
            "en QUERY, col=? con un argumento nulo encuentra los nulos");

        Statement st = year.createStatement();
        st.executeUpdate ("CREATE TABLE DIARIOS (CODIGO INTEGER NOT NULL,NOMBRE CHAR(30),FECHA DATE,TIPO CHAR,PRIMARY KEY (CODIGO))");
        st.executeUpdate ("CREATE TABLE DIARIOLIN (DIARIO INTEGER NOT NULL,LINEA INTEGER NOT NULL,PRIMARY KEY (DIARIO,LINEA),FOREIGN KEY (DIARIO) REFERENCES DIARIOS)");
        st.executeUpdate ("INSERT INTO DIARIOS (CODIGO,NOMBRE,TIPO) VALUES (1,'General','G')");
        st.executeUpdate ("INSERT INTO DIARIOLIN (DIARIO,LINEA) VALUES (1,1)");
        // Positions are zero-based and applied in order. CODIGO,NOMBRE,FECHA,TIPO becomes
        // CODIGO,NOMBRE,ACTIVO,FECHA,TIPO, then EJERCICIO is put first, then FECHA is dropped. The
        // existing row gets false in the NOT NULL bit column.
        st.executeUpdate ("ALTER TABLE DIARIOS (ADD 2 ACTIVO BIT NOT NULL,ADD 0 EJERCICIO INTEGER,DROP FECHA,ADD UNIQUE (NOMBRE,CODIGO),ADD INDEX (TIPO,CODIGO))");
        st.executeUpdate ("COMMENT ON DIARIOS IS 'Diarios'");
        try (ResultSet rs = st.executeQuery ("SELECT * FROM DIARIOS"))
        {
            List<String> names = new ArrayList<>();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) names.add (rs.getMetaData().getColumnName (i));
            assertEquals (List.of ("EJERCICIO", "CODIGO", "NOMBRE", "ACTIVO", "TIPO"), names);
            rs.next();
            assertEquals (false, rs.getObject ("ACTIVO"));
        }
        st.executeUpdate ("ALTER TABLE DIARIOS (DROP UNIQUE (NOMBRE,CODIGO),ALTER NOMBRE CHAR(40) NOT NULL)");
        // NOMBRE is now NOT NULL, so an insert that leaves it out fails.
        assertThrows (SQLException.class, () -> st.executeUpdate ("INSERT INTO DIARIOS (CODIGO,ACTIVO) VALUES (2,TRUE)"));
        assertEquals (List.of (List.of ("Diarios")), rows (year, "SELECT REMARKS FROM SYS.TABLES WHERE NAME='DIARIOS'"));
        List<List<Object>> script = rows (year, "GET DATABASE SCRIPT");
        // The generated script emits the added index and the foreign key as separate ALTER TABLE
        // statements.
        assertTrue (script.contains (List.of ("ALTER TABLE DIARIOS (ADD INDEX (TIPO,CODIGO))")), script.toString());
        assertTrue (script.contains (List.of ("ALTER TABLE APUNTES (ADD FOREIGN KEY (ASIENTO) REFERENCES ASIENTOS ON DELETE CASCADE)")));
        // CASCADE carries the key change from DIARIOS 1 to 5 into the referencing DIARIOLIN row.
        assertEquals (1, st.executeUpdate ("UPDATE CASCADE DIARIOS SET CODIGO=5 WHERE CODIGO=1"));
        assertEquals (List.of (List.of (5)), rows (year, "SELECT DIARIO FROM DIARIOLIN"));
    }

    @Test
    void callRegisteredProcedureAndTableFunction() throws Exception
    {
        // After registration, newProcedure builds a Counter for the name, and unknown names throw.
        XDriver.register ("CONTADOR", Counter.class);
        assertTrue (DbSession.newProcedure ("CONTADOR") instanceof Counter);
        assertThrows (SQLException.class, () -> DbSession.newProcedure ("NINGUNO"));
        try (PreparedStatement call = year.prepareStatement ("CALL CONTADOR (?,'X')"))
        {
            call.setObject (1, 7);
            assertEquals (List.of (10, 1, new XDate (20250101)), firstRow (call.executeQuery()));
            // Running the same prepared CALL again reuses one Counter instance, so VECES reaches
            // 2.
            assertEquals (2, firstRow (call.executeQuery()).get (1), "la instancia dura lo que la sentencia");
        }
        // An anonymous session bound to year serves only to create an SQLQuery.
        DbSession session = new TypedDbSession()
        {
            @Override
            public SQLRow nextRow()
            {
                return null;
            }
        };
        session.setConnection (year);
        try (SQLQuery query = session.newQuery ("CALL CONTADOR"))
        {
            query.run();
            assertEquals (10, query.getInt ("CODIGO"));
            assertEquals (new XDate (20250101), query.getDate ("FECHA"));
        }
        // CONTADOR acts as a table function with each row's CODIGO as its argument. INDEX CODIGO<3
        // limits the outer rows to 1 and 2.
        assertEquals (List.of (List.of (1, 10), List.of (2, 10)), rows (year, "SELECT CODIGO,C.CODIGO FROM ASIENTOS,CONTADOR (CODIGO) C WHERE C.VECES<=2 ORDER BY CODIGO INDEX CODIGO<3"));
    }

    private static List<Object> firstRow (ResultSet rs) throws SQLException
    {
        assertTrue (rs.next());
        List<Object> row = new ArrayList<>();
        // Reads by column name, unlike rows, which reads by position.
        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) row.add (rs.getObject (rs.getMetaData().getColumnName (i)));
        return row;
    }

    @Test
    void scriptProcedureThroughCall() throws Exception
    {
        // SERIE.js keeps the count and a cursor in script globals between run and next. next
        // returns null after n rows.
        Files.writeString (new File ("home/SERIE.js").toPath(), "var n, i;\n"
            + "function run(xa) { n = xa.get(0); i = 0; setReturnRowType('N INTEGER,TEXTO CHAR'); }\n"
            + "function next() { if (i >= n) return null; i++; var r = newReturnRow(); r.set('N', i); r.set('TEXTO', 'fila ' + i); return r; }\n");
        // MARCAR returns no rows and writes its argument into DOC of entry 2, so executeUpdate
        // reports 0.
        Files.writeString (new File ("home/MARCAR.js").toPath(),
            "function run(xa) { var st = prepareStatement('UPDATE ASIENTOS SET DOC=? WHERE CODIGO=2'); st.setObject(1, xa.get(0)); st.executeUpdate(); clear(st); }\n");
        assertEquals (List.of (List.of (1, "fila 1"), List.of (2, "fila 2")), rows (year, "CALL SERIE (?)", 2));
        try (PreparedStatement call = year.prepareStatement ("CALL MARCAR (?)"))
        {
            call.setObject (1, "SCRIPT");
            assertEquals (0, call.executeUpdate());
        }
        assertEquals (List.of (List.of ("SCRIPT")), rows (year, "SELECT DOC FROM ASIENTOS WHERE CODIGO=2"));
    }
}
