package accounting;

import bd4.jdbc.RowSource;
import bd4.jdbc.SQLQuery;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

/**
 *
 * Rellena la tabla temporal #IVA con los registros de IVA, una fila
 * por base imponible,  o por operación en el caso de operaciones no
 * sujetas a IVA.
 *
 * Los argumentos son:
 *
 *     año, tabla {IVAREP, IVASOP}
 *
 * Si no hay argumentos, el cursor será de #IVA.
 *
 */

public class VatRegisterSource extends RowSource {

  private String tableName;
  private PreparedStatement insertStatement;
  private PreparedStatement lookupStatement;

  private SQLQuery rowQuery;
  private final SQLRow currentRow = new SQLRow(ROW_TYPE);

  @Override
  public bd4.jdbc.SQLRowType rowType(XArray args) {
    // Without arguments the source reads #IVA with ROW_TYPE. With arguments it only fills #IVA and
    // exposes no columns.
    return ((XArray) args.get(0)).isEmpty() ? ROW_TYPE : emptyRowType;
  }

  @Override
  public void setArguments(XArray args) throws SQLException {
    assert args.size() == 1;
    Iterator<Object> it = ((XArray) args.get(0)).iterator();
    // Drops statements prepared for the previous table name and any open cursor. openRows relies
    // on this to find rowQuery null.
    close();
    if (hasArguments()) {
      Integer year = (Integer) it.next();
      tableName = (String) it.next();
      assert !it.hasNext();
      loadYear(year);
    }
    else {
      assert !it.hasNext();
      // Reads the #IVA filled by an earlier call with arguments.
      openRows();
    }
  }

  private void loadYear(Integer year) throws SQLException {
    GregorianCalendar c = new GregorianCalendar();
    XDate dateYear;
    XDate dateYear2;
    XDate dateYear00;
    XDate dateYear31;
    c.set(Calendar.YEAR, year);
    c.set(Calendar.DAY_OF_YEAR, c.getActualMinimum(Calendar.DAY_OF_YEAR));
    // For year Y these are 1 January of Y, 31 December of Y, 1 January of Y-1 and 31 December of
    // Y+1.
    dateYear = new XDate(c);
    c.set(Calendar.DAY_OF_YEAR, c.getActualMaximum(Calendar.DAY_OF_YEAR));
    dateYear2 = new XDate(c);
    c.setTime(dateYear);
    c.add(Calendar.YEAR, -1);
    dateYear00 = new XDate(c);
    c.setTime(dateYear2);
    c.add(Calendar.YEAR, 1);
    dateYear31 = new XDate(c);
    createTempTable();
    /*
     * Proceso especial de RECC para libro de facturas recibidas.
     */
    if (!isOutputVat()) {
      /*
       * Cargar operaciones RECC del año anterior y del año en curso.
       */
      loadRecords(dateYear00, dateYear2, true);
      /*
       * Cargar pagos RECC desde el año anterior hasta el final del
       * año siguiente.
       */
      loadReccPayments(dateYear00, dateYear31);
      /*
       * Depurar registros RECC sin ninguna fila dentro del año.
       */
      purgeRecc(dateYear, dateYear2);
    }
    /*
     * Cargar año en curso completo (operaciones ordinarias).
     */
    loadRecords(dateYear, dateYear2, false);
    /*
     * Cargar registros DUA.
     */
    loadDuaRecords(dateYear, dateYear2);
  }

  private void createTempTable() throws SQLException {
    progress("Creando tabla temporal...");
    try (Statement st = createStatement()) {
      st.executeUpdate("CREATE TABLE #IVA ("
          + "ANYO      INTEGER NOT NULL,"
          + "SERIE     CHAR(2) NOT NULL,"
          + "NUMERO    INTEGER NOT NULL,"
          + "ORDEN     INTEGER NOT NULL,"
          + "FECHA     DATE    NOT NULL,"
          + "FECHAOPE  DATE,"
          + "DOCUMENTO CHAR(25),"
          + "TIPONIF   CHAR(2),"
          + "CODPAIS   CHAR(2),"
          + "DNICIF    CHAR(15),"
          + "NOMBRE    CHAR(40),"
          + "CLAVE     CHAR(2),"
          + "IMPORTE   DECIMAL,"
          + "IVABIM    DECIMAL,"
          + "IVAPOR    DECIMAL,"
          + "IVAIMP    DECIMAL,"
          + "RECPOR    DECIMAL,"
          + "RECIMP    DECIMAL,"
          + "BASERET   DECIMAL(2),"
          + "PORRET    DECIMAL(2),"
          + "IMPRET    DECIMAL(2),"
          + "CONTRAP   CHAR(40),"
          + "FECHAPAG  DATE,"
          + "METODO    CHAR(2),"
          + "FORMAPAGO CHAR(34),"
          + "IVANUL    BIT NOT NULL,"
          + "PRIMARY KEY (ANYO,SERIE,NUMERO,ORDEN))");
    }
  }

  /**
   * Almacenamos todos los campos en una única operación insert.
   */
  private void insertRow(
      Integer anyo,
      String serie,
      Integer numero,
      Integer orden,
      XDate fechaReg,
      XDate fechaOpe,
      String documento,
      Integer tipoNif,
      String codPais,
      String dniCif,
      String nombre,
      String clave,
      BigDecimal importe,
      BigDecimal ivaBim,
      BigDecimal ivaPor,
      BigDecimal ivaImp,
      BigDecimal recPor,
      BigDecimal recImp,
      BigDecimal baseRet,
      BigDecimal porRet,
      BigDecimal impRet,
      String contrap,
      XDate fechaPag,
      String metodo,
      String formaPago,
      boolean anulado) throws SQLException {
    if (insertStatement == null) {
      insertStatement = prepareInsert("#IVA",
          "ANYO",
          "SERIE",
          "NUMERO",
          "ORDEN",
          "FECHA",
          "FECHAOPE",
          "DOCUMENTO",
          "TIPONIF",
          "CODPAIS",
          "DNICIF",
          "NOMBRE",
          "CLAVE",
          "IMPORTE",
          "IVABIM",
          "IVAPOR",
          "IVAIMP",
          "RECPOR",
          "RECIMP",
          "BASERET",
          "PORRET",
          "IMPRET",
          "CONTRAP",
          "FECHAPAG",
          "METODO",
          "FORMAPAGO",
          "IVANUL");
    }
    int i = 1;
    insertStatement.setObject(i++, anyo);
    insertStatement.setObject(i++, serie);
    insertStatement.setObject(i++, numero);
    insertStatement.setObject(i++, orden);
    insertStatement.setObject(i++, fechaReg);
    insertStatement.setObject(i++, fechaOpe);
    insertStatement.setObject(i++, documento);
    // tipoNif is unboxed to int here, so it must not be null.
    insertStatement.setObject(i++, twoDigitSuffix(tipoNif));
    insertStatement.setObject(i++, codPais);
    insertStatement.setObject(i++, dniCif);
    insertStatement.setObject(i++, nombre);
    insertStatement.setObject(i++, clave);
    insertStatement.setObject(i++, importe);
    insertStatement.setObject(i++, ivaBim);
    insertStatement.setObject(i++, ivaPor);
    insertStatement.setObject(i++, ivaImp);
    insertStatement.setObject(i++, recPor);
    insertStatement.setObject(i++, recImp);
    insertStatement.setObject(i++, baseRet);
    insertStatement.setObject(i++, porRet);
    insertStatement.setObject(i++, impRet);
    insertStatement.setObject(i++, contrap);
    insertStatement.setObject(i++, fechaPag);
    insertStatement.setObject(i++, metodo);
    insertStatement.setObject(i++, formaPago);
    insertStatement.setObject(i++, anulado);
    insertStatement.executeUpdate();
  }

  /**
   * Código de dos cifras ("02", "03", ...); vacío para 1.
   */
  private String twoDigitSuffix(int n) {
    // For example, 2 gives "102" and then "02". Only 0 to 99 give two digits.
    return n == 1 ? "" : Integer.toString(100 + n).substring(1);
  }

  /**
   * Leer registros de una tabla de IVA entre dos fechas de registro.
   *
   * clave es "07" para las operaciones RECC y null en otro caso.
   */
  private void loadRecords(XDate f1, XDate f2, boolean recc)
      throws SQLException {
    progress("Leyendo registros de IVA...");
    // RECC processing applies only to received invoices.
    assert !recc || !isOutputVat();
    // For example, IVAREP gives IVASREP and IVASOP gives IVASSOP.
    String T = "IVAS" + tableName.substring(3);
    String clave = recc ? "07" : null;
    StringBuilder s = new StringBuilder();
    s.append("SELECT ANYO,SERIE,NUMERO,FECHAREG,");
    s.append("DOCUMENTO,FECHADOC,FECHAOPE,");
    s.append("C.NOMBREF,C.TIPONIF,C.DNICIF,C.CODPAIS,");
    // Solo en recibidas, nombre, país, tipo y nif del emisor.
    if (!isOutputVat()) {
      s.append("NOMBREF,CODPAIS,TIPONIF,DNICIF,");
    }
    s.append("DUANUMERO,DUAFECHA,CAMBIO,BASEEX,GASTOSF,");
    s.append("BASERET,PORRET,IMPRET,S.CONTRAP");
    for (int i = 1; i <= 5; i++) {
      s.append(",IVABIM" + i);
      s.append(",IVAPOR" + i);
      s.append(",IVAIMP" + i);
      s.append(",RECBIM" + i);
      s.append(",RECPOR" + i);
      s.append(",RECIMP" + i);
    }
    // Solo en emitidas, el campo común de IVANUL.
    if (isOutputVat()) {
      s.append(",N.ANYO");
    }
    s.append(" FROM " + tableName + "," + T + " S,CONTACTOS C");
    // Solo en emitidas, la tabla IVANUL.
    if (isOutputVat()) {
      s.append(",IVANUL N");
    }
    s.append(" WHERE SERIE=S.CODIGO ");
    s.append("AND CONTIP=C.TIPO AND CONCOD=C.CODIGO ");
    // Solo en emitidas, join a IVANUL.
    if (isOutputVat()) {
      // *= is an outer join. Invoices with no IVANUL entry are kept with N.ANYO null, and that
      // null is how anulado is decided below.
      s.append("AND ANYO*=N.ANYO AND SERIE*=N.SERIE ");
      s.append("AND NUMERO*=N.NUMERO ");
    }
    // Se excluyen las facturas duales.
    s.append("AND S.TIPOFAC<>'D' ");
    // Solo en recibidas, se excluyen las DUA y se filtra por RECC.
    if (!isOutputVat()) {
      // Drops exactly the invoices that loadDuaRecords selects with TIPOPER 'X' and DUA, so those
      // are registered by their DUA rows instead.
      s.append("AND (S.TIPOPER<>'X' OR NOT S.DUA) ");
      // Appends the literal true or false.
      s.append("AND RECC=" + recc + " ");
    }
    s.append("ORDER BY FECHAREG,ANYO,SERIE,NUMERO ");
    s.append("INDEX FECHAREG>'" + f1 + "'");
    s.append(",FECHAREG<'" + f2 + "'");

    try (SQLQuery q = query(s.toString())) {
      q.run();
      while (q.hasNext()) {
        addRecordRows(q, clave);
        q.next();
      }
    }
  }

  /**
   * Agregar un registro a la tabla temporal: una fila por cada tipo
   * de IVA con base distinta de cero y otra para la base exenta. La
   * retención y la contrapartida van solo en la primera fila. La
   * fecha de pago y las formas de pago no se introducen aquí.
   */
  private void addRecordRows(SQLQuery q, String clave) throws SQLException {
    Integer anyo = q.getInteger("ANYO");
    String serie = q.getString("SERIE");
    Integer numero = q.getInteger("NUMERO");
    int orden = 1;
    String documento = q.getString("DOCUMENTO");
    XDate fechaReg = q.getDate("FECHAREG");
    XDate fechaOpe = q.getDate("FECHAOPE");
    Integer tipoNif = q.getInteger("C.TIPONIF");
    String codPais = q.getString("C.CODPAIS");
    String dniCif = q.getString("C.DNICIF");
    String nombre = q.getString("C.NOMBREF");
    // N.ANYO is only selected for IVAREP, so the isOutputVat test must come first.
    boolean anulado = isOutputVat() && q.get("N.ANYO") != null;
    // A non-null NOMBREF on a received invoice replaces all four contact fields together, never
    // just the name.
    if (!isOutputVat() && q.get("NOMBREF") != null) {
      nombre = q.getString("NOMBREF");
      codPais = q.getString("CODPAIS");
      tipoNif = q.getInteger("TIPONIF");
      dniCif = q.getString("DNICIF");
    }
    // A cancelled invoice gives a single row with identity fields only and no amounts.
    if (anulado) {
      insertRow(anyo, serie, numero, orden++, fechaReg, fechaOpe,
          documento, tipoNif, codPais, dniCif, nombre, clave,
          null, null, null, null, null, null,
          null, null, null, null, null, null,
          null, true);
      return;
    }
    BigDecimal baseRet = getBase(q, "BASERET");
    BigDecimal porRet = q.getBigDecimal("PORRET");
    BigDecimal impRet = computeImp(q, "BASERET", "PORRET", "IMPRET");
    String contrap = lookupAccountName(anyo, serie, numero);
    for (int i = 1; i <= 5; i++) {
      BigDecimal ivaBim = getBase(q, "IVABIM" + i);
      BigDecimal ivaPor = q.getBigDecimal("IVAPOR" + i);
      BigDecimal ivaImp = getImp(q, "IVA", i);
      BigDecimal recPor = q.getBigDecimal("RECPOR" + i);
      BigDecimal recImp = getImp(q, "REC", i);
      // The row total is base plus VAT plus surcharge. For example, 100.00 + 21.00 + 5.20 =
      // 126.20.
      BigDecimal impTotal = ivaBim.add(ivaImp).add(recImp);
      if (ivaBim.signum() != 0) {
        insertRow(anyo, serie, numero, orden++, fechaReg, fechaOpe,
            documento, tipoNif, codPais, dniCif, nombre, clave,
            impTotal, ivaBim, ivaPor, ivaImp, recPor, recImp,
            baseRet, porRet, impRet, contrap, null, null, null, false);
        // En este punto ya hemos puesto la retención y la contrapartida.
        baseRet = null;
        porRet = null;
        impRet = null;
        contrap = null;
      }
    }
    // Each part is converted and rounded on its own before adding.
    BigDecimal baseEx = getBase(q, "BASEEX").add(getBase(q, "GASTOSF"));
    if (baseEx.signum() != 0) {
      insertRow(anyo, serie, numero, orden++, fechaReg, fechaOpe,
          documento, tipoNif, codPais, dniCif, nombre, clave,
          baseEx, baseEx, Constants.ZERO, Constants.ZERO, null, null,
          baseRet, porRet, impRet, contrap, null, null, null, false);
    }
  }

  /**
   * Leer el nombre de la primera cuenta de contrapartida de una
   * factura; null si no hay ninguna.
   */
  private String lookupAccountName(Integer anyo, String serie, Integer numero)
      throws SQLException {
    if (lookupStatement == null) {
      // For example, IVAREP gives IVADREP and IVASOP gives IVADSOP. It is prepared once per table,
      // and close() drops it when the table changes.
      String T = "IVAD" + tableName.substring(3);
      String s = "SELECT C.NOMBRE FROM " + T
          + ",CUENTAS C WHERE CUENTA=C.CODIGO "
          + "ORDER BY ANYO,SERIE,NUMERO,CODIGO "
          + "INDEX ANYO=?,SERIE=?,NUMERO=?";
      lookupStatement = prepare(s);
      lookupStatement.setFetchSize(1);
    }
    int i = 1;
    lookupStatement.setObject(i++, anyo);
    lookupStatement.setObject(i++, serie);
    lookupStatement.setObject(i++, numero);
    ResultSet rs = lookupStatement.executeQuery();
    return rs.next() ? rs.getString(1) : null;
  }

  /**
   * Leer registros DUA. No ocurre nada en IVAREP.
   */
  private void loadDuaRecords(XDate f1, XDate f2) throws SQLException {
    if (isOutputVat()) {
      return;
    }
    progress("Leyendo registros DUA...");
    StringBuilder s = new StringBuilder();
    s.append("SELECT ANYO,SERIE,NUMERO,DUAFECHA,DUAFECHAREG,");
    s.append("FECHADOC,FECHAOPE,");
    s.append("C.NOMBREF,C.TIPONIF,C.DNICIF,C.CODPAIS,");
    s.append("DUANUMERO,DUABASEEX");
    for (int i = 1; i <= 5; i++) {
      s.append(",DUABIM" + i);
      s.append(",DUAPOR" + i);
      s.append(",DUAIMP" + i);
    }
    s.append(" FROM IVASOP,IVASSOP S,CONTACTOS C ");
    s.append("WHERE SERIE=S.CODIGO ");
    s.append("AND CONTIP=C.TIPO AND CONCOD=C.CODIGO ");
    s.append("AND S.TIPOPER='X' AND S.DUA ");
    s.append("ORDER BY DUAFECHAREG,ANYO,SERIE,NUMERO ");
    s.append("INDEX DUAFECHAREG>'" + f1 + "'");
    s.append(",DUAFECHAREG<'" + f2 + "'");
    try (SQLQuery q = query(s.toString())) {
      q.run();
      while (q.hasNext()) {
        /*
         * Factura del libro de facturas recibidas.
         */
        Integer anyoFac = q.getInteger("ANYO");
        String serieFac = q.getString("SERIE");
        Integer numeroFac = q.getInteger("NUMERO");
        // ORDEN restarts at 1 here. The ordinary load excludes these invoices, so their keys do
        // not clash.
        int orden = 1;
        /*
         * Datos de la DUA asociada.
         */
        String duaNumero = q.getString("DUANUMERO");
        // DUA rows use the DUA register date as FECHA and the DUA number as DOCUMENTO. Their
        // amounts are taken without exchange conversion.
        XDate duaFecha = q.getDate("DUAFECHAREG");
        XDate fechaOpe = q.getDate("FECHAOPE");
        Integer tipoNif = q.getInteger("C.TIPONIF");
        String codPais = q.getString("C.CODPAIS");
        String dniCif = q.getString("C.DNICIF");
        String nombre = q.getString("C.NOMBREF");
        for (int i = 1; i <= 5; i++) {
          BigDecimal duaBim = q.getBigDecimal("DUABIM" + i);
          BigDecimal duaPor = q.getBigDecimal("DUAPOR" + i);
          BigDecimal duaImp = q.getBigDecimal("DUAIMP" + i);
          BigDecimal impTotal = duaBim.add(duaImp);
          /*
           * Insertar una línea del registro de IVA por el IVA pagado
           * en esta DUA.
           */
          if (duaBim.signum() != 0) {
            insertRow(anyoFac, serieFac, numeroFac, orden++,
                duaFecha, fechaOpe,
                duaNumero, tipoNif, codPais, dniCif, nombre, null,
                impTotal, duaBim, duaPor, duaImp, null, null,
                null, null, null, null, null, null, null, false);
          }
        }
        /*
         * Base exenta de esta DUA.
         */
        BigDecimal duaBase = q.getBigDecimal("DUABASEEX");
        if (duaBase.signum() != 0) {
          insertRow(anyoFac, serieFac, numeroFac, orden++,
              duaFecha, fechaOpe,
              duaNumero, tipoNif, codPais, dniCif, nombre, null,
              duaBase, duaBase, Constants.ZERO, Constants.ZERO, null, null,
              null, null, null, null, null, null, null, false);
        }
        q.next();
      }
    }
  }

  /**
   * Leer pagos asociados a RECC. No ocurre nada en IVAREP.
   */
  private void loadReccPayments(XDate f1, XDate f2) throws SQLException {
    if (isOutputVat()) {
      return;
    }
    progress("Leyendo pagos RECC...");
    StringBuilder s = new StringBuilder();
    s.append("SELECT CAMBIO,IMPORTE,FECHAPAG,BANCO,CODIGO,I.ANYO,");
    s.append("I.SERIE,I.NUMERO,I.DOCUMENTO,I.FECHAREG,I.FECHAOPE,");
    s.append("C.NOMBREF,C.CODPAIS,C.TIPONIF,C.DNICIF,");
    s.append("I.NOMBREF,I.CODPAIS,I.TIPONIF,I.DNICIF,");
    s.append("B.IBAN,B.ENTIDAD,B.SUCURSAL,B.DCONTROL,B.NCUENTA,");
    s.append("T.SERIE,T.NUMERO ");
    s.append("FROM PAGOS,PAGOSIVA P,#IVA X,IVASOP I,");
    s.append("CONTACTOS C,BANCOS B,PAGOSTAL T ");
    s.append("WHERE CODIGO=P.PAGO ");
    s.append("AND P.ANYO=X.ANYO AND P.SERIE=X.SERIE ");
    // Only the ORDEN 1 row of each invoice joins here, so a payment yields one row however many
    // rate rows its invoice has. Only RECC invoices already in #IVA count, which is why the RECC
    // records must be loaded before this runs. An RECC invoice that produced no rows at all gets
    // no payment rows.
    s.append("AND P.NUMERO=X.NUMERO AND 1=X.ORDEN ");
    s.append("AND P.ANYO=I.ANYO AND P.SERIE=I.SERIE ");
    s.append("AND P.NUMERO=I.NUMERO ");
    s.append("AND I.CONTIP=C.TIPO AND I.CONCOD=C.CODIGO ");
    s.append("AND BANCO=B.CODIGO AND CODIGO*=T.PAGO ");
    s.append("AND I.RECC ");
    s.append("ORDER BY FECHAPAG,CODIGO INDEX ");
    s.append("FECHAPAG>'" + f1 + "',FECHAPAG<'" + f2 + "'");
    try (SQLQuery q = query(s.toString())) {
      q.run();
      while (q.hasNext()) {
        /*
         * En este punto, el pago ya ha sido filtrado según FECHAPAG.
         */
        BigDecimal impTotal = getBase(q, "IMPORTE");
        /*
         * La factura asociada al pago se lee de IVASOP.
         */
        Integer anyoFac = q.getInteger("I.ANYO");
        String serieFac = q.getString("I.SERIE");
        Integer numeroFac = q.getInteger("I.NUMERO");
        // Each payment of an invoice gets its own ORDEN from the payment code, so rows stay unique
        // under the primary key. For example, CODIGO 12 gives ORDEN 16.
        Integer o = 4 + q.getInt("CODIGO");
        String documento = q.getString("I.DOCUMENTO");
        XDate fOpe = q.getDate("I.FECHAOPE");
        String nombre = q.getString("C.NOMBREF");
        String codPais = q.getString("C.CODPAIS");
        Integer tipoNif = q.getInteger("C.TIPONIF");
        String dniCif = q.getString("C.DNICIF");
        XDate fPag = q.getDate("FECHAPAG");
        String cCorr = buildAccountNumber(q);
        // An account number yields METODO "05" and the account text. Without one it yields "04"
        // and "Efectivo".
        String mPago = cCorr == null ? "04" : "05";
        String fPago = cCorr == null ? "Efectivo" : cCorr;
        if (q.get("I.NOMBREF") != null) {
          nombre = q.getString("I.NOMBREF");
          codPais = q.getString("I.CODPAIS");
          tipoNif = q.getInteger("I.TIPONIF");
          dniCif = q.getString("I.DNICIF");
        }
        insertRow(anyoFac, serieFac, numeroFac, o, fPag, fOpe,
            documento, tipoNif, codPais, dniCif, nombre, "07",
            impTotal, null, null, null, null, null,
            null, null, null, null, fPag, mPago, fPago, false);
        q.next();
      }
    }
  }

  /**
   * Lee la cuenta corriente del banco del pago, con el IBAN y, si este
   * no pasa de 4 caracteres, las partes de la cuenta. Devuelve null si
   * no hay IBAN ni entidad.
   */
  private String buildAccountNumber(SQLQuery q) {
    String iban = q.getString("B.IBAN");
    String bic = q.getString("B.ENTIDAD");
    if (iban == null) {
      if (bic == null) {
        return null;
      }
      iban = "";
    }
    // An IBAN longer than 4 characters is returned alone. A shorter one is taken as a prefix. For
    // example, a 4-character IBAN plus its parts gives IBAN-ENTIDAD-SUCURSAL-DCONTROL-NCUENTA, and
    // with no IBAN the result starts at the entity.
    if (iban.length() > 4 || bic == null) {
      return iban;
    }
    if (iban.length() > 0) {
      iban += "-";
    }
    iban += bic
        + "-"
        + q.getString("B.SUCURSAL")
        + "-"
        + q.getString("B.DCONTROL")
        + "-"
        + q.getString("B.NCUENTA");
    return iban;
  }

  /**
   * Eliminar de #IVA las facturas que no tengan ninguna fila con FECHA
   * dentro del intervalo indicado. #IVA se recorre ordenada por año,
   * serie y número, y cada vez que cambia la clave se comprueba si la
   * factura anterior tuvo alguna fila en el intervalo.
   */
  private void purgeRecc(XDate f1, XDate f2) throws SQLException {
    progress("Depurando RECC...");
    Integer anyo1 = null;
    String serie1 = null;
    Integer numero1 = null;
    // Starts true so the first key change, where the previous key is still null, deletes nothing.
    // On an empty #IVA it stays true and the final check deletes nothing either.
    boolean hubo_pago = true;
    String s = "SELECT ANYO,SERIE,NUMERO,FECHA "
        + "FROM #IVA ORDER BY ANYO,SERIE,NUMERO,ORDEN";
    try (SQLQuery q = query(s)) {
      s = "DELETE FROM #IVA "
          + "WHERE ANYO=? AND SERIE=? AND NUMERO=?";
      try (PreparedStatement p = prepare(s)) {
        q.run();
        while (q.hasNext()) {
          Integer anyo2 = q.getInteger("ANYO");
          String serie2 = q.getString("SERIE");
          Integer numero2 = q.getInteger("NUMERO");
          XDate e_pa = q.getDate("FECHA");
          if (!equal(anyo1, anyo2)
              || !equal(serie1, serie2)
              || !equal(numero1, numero2)) {
            if (!hubo_pago) {
              deleteRow(p, anyo1, serie1, numero1);
            }
            anyo1 = anyo2;
            serie1 = serie2;
            numero1 = numero2;
            hubo_pago = false;
          }
          // Both bounds are inclusive. One row dated on the first or last day of the year keeps
          // the whole invoice.
          if (e_pa.compareTo(f1) >= 0
              && e_pa.compareTo(f2) <= 0) {
            hubo_pago = true;
          }
          q.next();
        }
        if (!hubo_pago) {
          deleteRow(p, anyo1, serie1, numero1);
        }
      }
    }
  }

  /**
   * Elimina de #IVA una factura RECC sin filas en el intervalo.
   */
  private void deleteRow(
      PreparedStatement p,
      Integer anyo,
      String serie,
      Integer numero) throws SQLException {
    int i = 1;
    p.setObject(i++, anyo);
    p.setObject(i++, serie);
    p.setObject(i++, numero);
    // Every key passed here was just read from #IVA, so deleting nothing is treated as an error.
    if (p.executeUpdate() == 0) {
      throw new SQLException("Error al depurar RECC.");
    }
  }

  /**
   * Importe de la columna traducido al euro con el cambio, redondeado
   * a 2 decimales.
   */
  private BigDecimal getBase(SQLQuery q, String fName) {
    BigDecimal base = q.getBigDecimal(fName);
    BigDecimal cambio = q.getBigDecimal("CAMBIO");
    // CAMBIO must not be null. With a rate of 1 the value and its scale are kept unchanged.
    // Otherwise it is rounded HALF_UP to 2 decimals, for example 10.00 × 1.115 = 11.15.
    if (cambio.compareTo(Constants.ONE) != 0) {
      base = base.multiply(cambio).setScale(2, RoundingMode.HALF_UP);
    }
    return base;
  }

  /**
   * Cuota de IVA o de recargo traducida al euro.
   */
  private BigDecimal getImp(SQLQuery q, String fPre, int i) {
    return computeImp(q, fPre + "BIM" + i, fPre + "POR" + i, fPre + "IMP" + i);
  }

  /**
   * Sin cambio, la cuota de la tabla; con cambio, la base en euros por
   * el porcentaje.
   */
  private BigDecimal computeImp(
      SQLQuery q,
      String fBase,
      String fPor,
      String fImp) {
    BigDecimal cambio = q.getBigDecimal("CAMBIO");
    if (cambio.compareTo(Constants.ONE) == 0) {
      return q.getBigDecimal(fImp);
    }
    // With an exchange rate the stored quota is ignored and recomputed from the rounded base. For
    // example, a base of 100 at rate 0.9 gives 90.00, and at 21 % that gives 18.90.
    return getBase(q, fBase).multiply(q.getBigDecimal(fPor))
        .divide(Constants.HUNDRED, 2, RoundingMode.HALF_UP);
  }

  private boolean isOutputVat() {
    if ("IVAREP".equals(tableName)) {
      return true;
    }
    if ("IVASOP".equals(tableName)) {
      return false;
    }
    // Any table other than IVAREP or IVASOP, including null, is rejected.
    throw new AssertionError();
  }

  private void openRows() throws SQLException {
    assert rowQuery == null;
    String s = "SELECT * FROM #IVA ORDER BY ANYO,SERIE,NUMERO,ORDEN";
    rowQuery = query(s);
    rowQuery.run();
  }

  @Override
  public SQLRow nextRow() throws SQLException {
    if (!rowQuery.hasNext()) {
      return null;
    }
    // The same SQLRow instance is returned on every call, so callers must copy it before asking
    // for the next row.
    currentRow.set(rowQuery);
    rowQuery.next();
    return currentRow;
  }

  @Override
  public void close() {
    closeQuietly(insertStatement);
    insertStatement = null;
    closeQuietly((AutoCloseable) rowQuery);
    rowQuery = null;
    closeQuietly(lookupStatement);
    lookupStatement = null;
  }

  private static final SQLRowType ROW_TYPE = new SQLRowType();

  static {
    ROW_TYPE.add("FECHA", Types.DATE);
    ROW_TYPE.add("FECHAOPE", Types.DATE);
    ROW_TYPE.add("SERIE", Types.CHAR);
    ROW_TYPE.add("NUMERO", Types.INTEGER);
    ROW_TYPE.add("DOCUMENTO", Types.CHAR);
    ROW_TYPE.add("TIPONIF", Types.CHAR);
    ROW_TYPE.add("CODPAIS", Types.CHAR);
    ROW_TYPE.add("DNICIF", Types.CHAR);
    ROW_TYPE.add("NOMBRE", Types.CHAR);
    ROW_TYPE.add("CLAVE", Types.CHAR);
    ROW_TYPE.add("IMPORTE", Types.DECIMAL);
    ROW_TYPE.add("IVABIM", Types.DECIMAL);
    ROW_TYPE.add("IVAPOR", Types.DECIMAL);
    ROW_TYPE.add("IVAIMP", Types.DECIMAL);
    ROW_TYPE.add("RECPOR", Types.DECIMAL);
    ROW_TYPE.add("RECIMP", Types.DECIMAL);
    ROW_TYPE.add("BASERET", Types.DECIMAL);
    ROW_TYPE.add("PORRET", Types.DECIMAL);
    ROW_TYPE.add("IMPRET", Types.DECIMAL);
    ROW_TYPE.add("CONTRAP", Types.CHAR);
    ROW_TYPE.add("FECHAPAG", Types.DATE);
    ROW_TYPE.add("METODO", Types.CHAR);
    ROW_TYPE.add("FORMAPAGO", Types.CHAR);
    ROW_TYPE.add("IVANUL", Types.BIT);
  }

}
