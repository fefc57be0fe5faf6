/*
 * Writes VAT register records for sales (IVAREP) or purchases (IVASOP) and keeps their journal
 * entry, account breakdown (IVADREP/IVADSOP), payment dues and tax-sending state in step with
 * them. Each save, update or delete first calls prepareRow, which clears the per-record series
 * flags, reads the PARIVA settings once and reads the supplier flags. validateSerie then loads the
 * series flags that every later check and posting reads, so that call order must hold. Validation
 * covers the fiscal year, date order, lock date, DUA consistency, exempt and cash-criterion rules,
 * duplicates, and whether a sales invoice is the last of its series or already sent. Posting
 * builds a journal entry from the five rate slots converted by CAMBIO; dues then go to
 * IvaSalesDispatcher or IvaPurchDispatcher with the unconverted net amount.
 */
package accounting;

import bd4.jdbc.ColumnSource;
import bd4.jdbc.SQLQuery;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import lib.util.SystemInfo;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;
import lib.util.XTime;

/**
 * Instance state lives per command and per instance. prepareRow clears the series fields and
 * validateSerie and loadDuaData refill them. Prepared statements and helpers are created lazily on
 * the shared connection and are released by close(). PARIVA and IVATIPOS values stay cached for
 * the whole life of the instance.
 */
public class VatRegister extends BaseRegister {

//----------------------------------- Atributos --------------------------------------------

  private PreparedStatement stQuery;                  // Query insertar facturas rectificadas
  /**
   * Its column list is fixed by the register open when it is first prepared; purchases add DUA and
   * DOCAUTO.
   */
  private PreparedStatement stQuerySerie;             // Query leer serie de IVA
  private PreparedStatement stNextRecord;             // Query leer registro siguiente
  private PreparedStatement stPrevRecord;             // Query leer registro anterior
  /**
   * Its target table, IVADREP or IVADSOP, is chosen once, at first preparation.
   */
  private PreparedStatement stDeleteB;                // Query borrar detalle IVADREP/IVADSOP
  private PreparedStatement stInsertB;                // Query insertar detalle IVADREP/IVADSOP
  private PreparedStatement stDua;                    // Query leer datos dua importación
  private PreparedStatement stTransitario;            // Query comprobar unicidad transitario
  private PreparedStatement stClientL;                // Query leer cuenta del contacto
  private PreparedStatement stProveedor;              // Query leer criterio de caja y cuenta de retención del proveedor
  private PreparedStatement stAcreedor;               // Query leer criterio de caja y cuenta de retención del acreedor
  private PreparedStatement stUpdateEntry;            // Query actualizar ASIENTO
  private PreparedStatement stDuaDetail;              // Query leer detalle registro transitario
  /**
   * Looks up the same contact's purchase records within six months either side of FECHAREG.
   */
  private PreparedStatement stBases;                  // Query detección de duplicados
  /**
   * Its lookup table is chosen once, at first preparation, from the tax mode and the register.
   */
  private PreparedStatement stSii;                    // Query consultar si una factura se ha enviado a la Agencia Tributaria
  private PreparedStatement stSaleInvoice;            // Query leer factura de venta
  private PreparedStatement stTicket;                 // Query leer ticket
  /**
   * Stays null until the first checkNotSaleInvoice call, then holds the cached answer for the life
   * of the instance.
   */
  private Boolean hayVenfacturas;                     // Indica si existe la tabla VENFACTURAS

  private SQLQuery quCliente;                         // Query para leer datos de clientes
  private DateEncoder checkYear;                      // Comprobador de ejercicio
  private JournalEntry journalWriter;                 // Insertador de asientos
  private JournalLine lineWriter;                     // Insertador de líneas de asiento
  private IvaSalesDispatcher salesSender;             // Envío de vencimientos de IVA repercutido
  private IvaPurchDispatcher purchSender;             // Envío de vencimientos de IVA soportado
  /**
   * Created on the first delete; it loads the related records before the row is removed and queues
   * their removal afterwards.
   */
  private ListLoader siiQueue;                        // Cargador de registros relacionados
  /**
   * Shared buffer, cleared and refilled before every dispatcher call, so its contents only hold
   * until the next send.
   */
  private XArray sqlParams = new XArray();            // Vector de parámetros en el envío
  /**
   * Reset to null by prepareRow and set by validateSerie; isReverseChargeEntry unboxes it, so it
   * must be loaded before any posting.
   */
  private Boolean isISP;                              // Inversión del sujeto pasivo
  private Boolean isDua;                              // Importación DUA de la serie
  /**
   * Read only for purchases; it stays null for sales, and null counts as false wherever it is
   * tested.
   */
  private Boolean isDocAuto;                          // Documento automático
  private Boolean isExempt;                           // La serie sólo admite bases exentas
  /**
   * Set per record by loadSupplierFlags from the supplier's RECC; it is always false for sales.
   */
  private boolean cashCriterion;                      // Sujeto pasivo del régimen especial del criterio de caja
  private String cuentaRetencionContacto;             // Cuenta de retención del proveedor o acreedor
  /**
   * Compared against "D" (deferred) and "X" (rectified); set by validateSerie from TIPOFAC.
   */
  private String tipoFactura;                         // Tipo de la factura
  /**
   * Compared against "N", "I" and "X", which pick national, intra-community and import accounts in
   * createEntry.
   */
  private String tipoOper;                            // Tipo de operación del IVA
  /**
   * Both stay null unless loadDuaData read the DUA invoice referenced by a forwarder invoice. ivaB
   * is the sum of its five DUA VAT amounts.
   */
  private BigDecimal tariffsB;                        // Aranceles DUA importación
  private BigDecimal ivaB;                            // IVA DUA importación
  private String cuentaPDiarioR;                      // Cuenta de pronto pago de clientes
  private String cuentaPDiarioS;                      // Cuenta de pronto pago de proveedores
  private String cuentaGFinancieroR;                  // Cuenta de gastos financieros de clientes
  private String cuentaGFinancieroS;                  // Cuenta de gastos financieros de proveedores
  private String cuentaRetencionR;                    // Cuenta de retención de clientes
  private String cuentaRetencionS;                    // Cuenta de retención de proveedores
  private String cuentaIvaCriterioCaja;               // Cuenta de IVA del criterio de caja
  private String cuentaAutoIVAAIIB;                   // Cuenta de IVA de importación
  private String cuentaDuaAIIB;                       // Cuenta DUA del transitario
  private String cuentaIvaIntraeur;                   // Cuenta de IVA intracomunitario repercutido
  private String cuentaIvaIntrEU;                     // Cuenta de IVA intracomunitario soportado
  private String ispRepEspC;                          // Cuenta de inversión sujeto pasivo repercutido nacional
  private String ispRepImpC;                          // Cuenta de inversión sujeto pasivo repercutido importación
  private String ispRepEurC;                          // Cuenta de inversión sujeto pasivo repercutido intracomunitario
  private String ispSopEspC;                          // Cuenta de inversión sujeto pasivo soportado nacional
  private String ispSopImpC;                          // Cuenta de inversión sujeto pasivo soportado importación
  private String ispSopEurC;                          // Cuenta de inversión sujeto pasivo soportado intracomunitario
  private String splitSalesAccount;                   // Cuenta de suplidos repercutidos
  private String splitPurchAccount;                   // Cuenta de suplidos soportados
  /**
   * The journal and concept codes keep null when PARIVA holds null, because they are read with
   * getObject.
   */
  private Integer cuentaDiarioVentas;                 // Diario de ventas
  private Integer cuentaDiarCompras;                  // Diario de compras
  private Integer cuentaConPosI;                      // Concepto positivo de IVA repercutido
  private Integer cuentaConNegI;                      // Concepto negativo de IVA repercutido
  private Integer cuentaConPosS;                      // Concepto positivo de IVA soportado
  private Integer cuentaConNegS;                      // Concepto negativo de IVA soportado
  private boolean equivalenceSurcharge;               // Criterio de recargo de equivalencia
  private boolean errorOnNumberSales;                 // Error por orden de fechas en facturas de venta
  private boolean warnOnNumberPurchases;              // Aviso por orden de fechas en facturas de compra
  private boolean warnDuplicates;                     // Aviso por factura duplicada
  /**
   * A null value means no sending is configured; checkNotSent and the TRIBPDTENV flag depend on
   * that.
   */
  private Integer taxMode;                            // Modo de envío a la Agencia Tributaria
  /**
   * Records dated on or before this date are refused; a null value disables the lock.
   */
  private XDate fechaBloqueo;                         // Fecha de bloqueo
  /**
   * Each array has five entries, and index i belongs to rate slot i+1, i.e. IVABIM(i+1) and
   * IVAIMP(i+1).
   */
  private String[] cuentaIvaRepItem;                  // Cuentas del IVA repercutido
  private String[] cuentaIvaSopItem;                  // Cuentas del IVA soportado
  private String[] cuentaRecItem;                     // Cuentas de recargo de equivalencia repercutido
  private String[] cuentaRecSopItem;                  // Cuentas de recargo de equivalencia soportado
  private String[] ctaIvaDifRep;                      // Cuentas de IVA diferido repercutido
  private String[] ctaIvaDifSop;                      // Cuentas de IVA diferido soportado

//------------------------------------------------------------------------------------------

  @Override
  public void run(XArray parms) throws SQLException {

    // Only the exact four-element form takes the local path: INSERT, then IVAREP or IVASOP, an
    // XMap of column values and an XArray of save parameters. Every other command, including
    // INSERT with another shape, goes to the inherited run.
    if (parms.size()==4 && "INSERT".equals(parms.get(0)) &&
        ("IVAREP".equals(parms.get(1)) || "IVASOP".equals(parms.get(1))) &&
        parms.get(2) instanceof XMap &&
        parms.get(3) instanceof XArray)
      saveRecord((String)parms.get(1),(XMap)parms.get(2),(XArray)parms.get(3));
    else
      super.run(parms);
  }

//------------------------------------------------------------------------------------------

  public void saveType(String type) throws SQLException {

    // Only these two tables are valid, because isSalesRegister derives the register side from the
    // table name and throws AssertionError for any other.
    assert type.equals("IVAREP") || type.equals("IVASOP");
    // Opens the table with ANYO, SERIE and NUMERO as its key column list.
    openTable(type,"ANYO,SERIE,NUMERO",true);
  }

//------------------------------------------------------------------------------------------

  @Override
  protected void defineColumns(SQLRowType r) {

    // Adds four columns to the inherited set. ASIENTO and DOCUMENTO are written back after the
    // insert by updateEntryNumber. ERRORFECHA and DUPLICADO carry the warning texts that
    // validateRegister and markDuplicate put in the result row.
    super.defineColumns(r);
    r.add("ASIENTO",Types.INTEGER);
    r.add("DOCUMENTO",Types.CHAR);
    r.add("ERRORFECHA",Types.CHAR);
    r.add("DUPLICADO",Types.CHAR);
  }

//------------------------------------------------------------------------------------------

  private void saveRecord(String tabla, XMap params, XArray tipos) throws SQLException {

    // The table must be opened first, because the row, its columns and isSalesRegister all depend
    // on it.
    saveType(tabla);
    getRow().set(params);
    // tipos becomes the positional parameter list that save() unpacks: three Booleans (create
    // entry, create dues, check duplicates), then the optional detail and payment arrays.
    setParameters(tipos);
    save();
    // RECTIFD is read from the incoming map, not from the saved row, and only the sales register
    // records rectified invoices. It runs after save() so that the row holds the key values save()
    // left.
    if (isSalesRegister() && params.getString("RECTIFD")!=null)
      insertRectifiedInvoices(params.getString("RECTIFD"));
    finishCommand();
  }

//------------------------------------------------------------------------------------------

  private void insertRectifiedInvoices(String rectifd) throws SQLException {

    // Prepared on first use and reused for every later reference of every later invoice.
    if (stQuery==null)
      stQuery = prepareInsert("IVAREPR",new String[] { "ANYO", "SERIE", "NUMERO", "RANYO", "RSERIE", "RNUMERO" });

    // The new invoice's key fills parameters 1 to 3 once. Each rectified reference rebinds only 4
    // to 6 through h, which restarts at the value of k on every pass.
    int k = 1;
    stQuery.setObject(k++,getRow().getInteger("ANYO"));
    stQuery.setObject(k++,getRow().getString("SERIE"));
    stQuery.setObject(k++,getRow().getInteger("NUMERO"));

    // RECTIFD is a comma-separated list, and each item is split on '.' or '-' into year, series
    // and number. For example, "7-A.15" gives year 7, series "A" and number 15, and one IVAREPR
    // row is inserted per item. An empty list inserts nothing.
    StringTokenizer st = new StringTokenizer(rectifd,",");
    while (st.hasMoreTokens()) {
      String factura = st.nextToken().trim();
      StringTokenizer sp = new StringTokenizer(factura,".-");
      // An item without exactly three parts, such as "A.15", or one whose series itself holds '.'
      // or '-', aborts the whole command with the document in the message. A non-numeric year or
      // number throws NumberFormatException from Integer.valueOf.
      if (sp.countTokens()!=3) throw buildError("Documento mal formado: "+factura);
      Integer rAnyo = Integer.valueOf(sp.nextToken());
      String rSerie = sp.nextToken();
      Integer rNumero = Integer.valueOf(sp.nextToken());
      if (sp.hasMoreTokens())
        throw new AssertionError();
      int h = k;
      stQuery.setObject(h++,rAnyo);
      stQuery.setObject(h++,rSerie);
      stQuery.setObject(h++,rNumero);
      stQuery.executeUpdate();
    }
  }

//------------------------------------------------------------------------------------------

  @Override
  public void save() throws SQLException {

    // Interpretar parámetros

    Iterator it = ((XArray)getParameters()).iterator();
    // The parameters are positional and must come in this order with Booleans in the first three
    // places. A shorter list throws NoSuchElementException and a wrong type throws
    // ClassCastException.
    boolean withEntry = ((Boolean)it.next()).booleanValue();
    boolean withPayments = ((Boolean)it.next()).booleanValue();
    boolean checkDuplicates = ((Boolean)it.next()).booleanValue();
    // details is the account breakdown as [account, imputation, amount] arrays. When payments is
    // given, it is passed to the dues dispatcher in place of the row's DFPAGO1 and DFPAGO2.
    XArray details = !it.hasNext() ? null : (XArray)it.next();
    XArray payments = !it.hasNext() ? null : (XArray)it.next();
    assert !it.hasNext();

    SQLRow row = getRow();

    // Validación

    prepareRow(row,true);
    // Loads the series flags that every later step relies on, so it must stay before checkLockDate
    // and the TIPOFAC test; despite its name it writes nothing.
    validateAndSave(checkDuplicates);

    // The insert is refused when its date falls on or before the lock date. After that, TRIBPDTENV
    // marks the record as pending to send. For sales this happens whenever any sending mode is
    // configured; for purchases, only in SII mode.
    checkLockDate(row);

    // Guardar cambios

    if (isSalesRegister())
      setValue("TRIBPDTENV",Boolean.valueOf(taxMode!=null));
    else
      setValue("TRIBPDTENV",Boolean.valueOf(TaxParams.isSiiMode(taxMode)));
    // The registration time is filled only for sales, and only when the caller left it empty.
    if (isSalesRegister() && row.isNull("HORAREG"))
      setValue("HORAREG",new XTime());

    // Series of TIPOFAC X (rectified) are refused for new records; the test comes after
    // validation, because tipoFactura is only known then.
    if (tipoFactura.equals("X"))
      throw buildError("Las facturas rectificadas ya no están soportadas.");

    // Sales always return true and get a placeholder "NULL" in DOCUMENTO when none was given, so
    // the row is inserted with a value there. Purchases return true only for DOCAUTO series.
    boolean markedDocument = markDocumentNumber();
    super.save();

    // Runs after the insert, so the new row is itself the highest number of its series and year.
    // It fails if a later number or a record of the next year in the same series already exists,
    // or if the key belongs to a sales invoice or ticket.
    if (isSalesRegister())
      checkLastInSerie(row,"insertar");

    // DOCUMENTO becomes SERIE.NUMERO, prefixed with ANYO- for DOCAUTO purchase series, and this
    // replaces any DOCUMENTO given for a sale. For example, series A, number 15, year 7 gives
    // "A.15", or "7-A.15" for DOCAUTO.
    if (markedDocument)
      buildDocumentNumber();

    // Crear asiento

    if (withEntry)
      createEntry(details);

    // Insertar detalle

    if (details!=null)
      insertDetails(details);

    // Crear vencimientos

    if (withPayments)
      dispatchAmounts(payments);

    // ASIENTO from createEntry and DOCUMENTO from buildDocumentNumber were set on the row after it
    // was inserted, so this separate UPDATE stores them. createEntry and the sales dues read
    // DOCUMENTO, which is why they run after buildDocumentNumber.
    if (withEntry || markedDocument)
      updateEntryNumber();
  }

//------------------------------------------------------------------------------------------

  private void updateEntryNumber() throws SQLException {

    // The table name is fixed into the statement when it is first prepared.
    if (stUpdateEntry==null)
      stUpdateEntry = prepareStatement(
          "UPDATE "+getTableName()+" SET ASIENTO=?,DOCUMENTO=? WHERE ANYO=? AND SERIE=? AND NUMERO=?");
    SQLRow row = getRow();
    int k = 1;
    stUpdateEntry.setObject(k++,row.get("ASIENTO"));
    stUpdateEntry.setObject(k++,row.get("DOCUMENTO"));
    stUpdateEntry.setObject(k++,row.get("ANYO"));
    stUpdateEntry.setObject(k++,row.get("SERIE"));
    stUpdateEntry.setObject(k++,row.get("NUMERO"));
    // An UPDATE that matches no row raises a SQLException without a message, which stops the
    // command.
    if (stUpdateEntry.executeUpdate()==0)
      throw new SQLException();
  }

//------------------------------------------------------------------------------------------

  @Override
  public void update() throws SQLException {

    // Interpretar parámetros

    Iterator it = ((XArray)getParameters()).iterator();
    // Same positional layout as save() but without the payments array, so recreated dues always
    // take DFPAGO1 and DFPAGO2 from the row.
    boolean withEntry = ((Boolean)it.next()).booleanValue();
    boolean withPayments = ((Boolean)it.next()).booleanValue();
    boolean checkDuplicates = ((Boolean)it.next()).booleanValue();
    XArray details = !it.hasNext() ? null : (XArray)it.next();
    assert !it.hasNext();

    SQLRow row = getRow();
    SQLRow rowA = getOldRow();

    // Validación

    prepareRow(row,false);
    validateAndSave(checkDuplicates);

    // Both the old and the new dates are checked, so a record can be moved neither out of nor into
    // the locked period.
    checkLockDate(rowA);
    checkLockDate(row);
    // Any record whose old row has DIFANYO set is refused here, whatever its invoice type; delete
    // refuses it only for deferred series.
    checkNotClosedModify();

    // Changes limited to payment terms, operation date, suplidos, DUA number or date, the
    // pending-send flag or observations skip the last-in-series and already-sent checks.
    if (hasChangedColumns()) {
      if (isSalesRegister())
        checkLastInSerie(row,"modificar");
      checkNotSent(row);
    }

    // Actualizar detalle

    deleteDetails();

    // The stored detail rows were deleted unconditionally just before, so a null details leaves
    // the record with no breakdown.
    if (details!=null)
      insertDetails(details);

    // Actualizar asiento

    if (withEntry) {
      // The old entry is deleted first. createEntry then builds the new one and sets ASIENTO on
      // the row, or clears it when the invoice totals zero.
      if (!rowA.isNull("ASIENTO"))
        deleteEntry(rowA.getInteger("ASIENTO"));
      createEntry(details);
    }

    // Runs after createEntry, so the ASIENTO value it set is already on the row being updated.
    super.update();

    // Recrear vencimientos

    if (withPayments) {
      // The old dues, keyed from the old row, are removed before new ones are generated from the
      // updated row.
      dispatchEntry();
      dispatchAmounts(null);
    }
  }

//------------------------------------------------------------------------------------------

  private boolean hasChangedColumns() {

    // Compares every column of the new and old row, then drops the columns listed here. For
    // example, a change to OBSERV alone leaves the set empty and returns false.
    HashSet v = getRow().getDifferentColumns(getOldRow());
    v.remove("FORMAPAGO");
    v.remove("DFPAGO1");
    v.remove("DFPAGO2");
    v.remove("FECHAOPE");
    v.remove("SUPLIDOS");
    v.remove("DUANUMERO");
    v.remove("DUAFECHA");
    v.remove("TRIBPDTENV");
    v.remove("OBSERV");
    return !v.isEmpty();
  }

//------------------------------------------------------------------------------------------

  private void checkNotSent(SQLRow row) throws SQLException {

    // With no sending mode there is nothing to look up, so any record may change.
    if (taxMode==null)
      return; // Sin envío a la Agencia Tributaria
    // Purchases in SII mode that are still flagged TRIBPDTENV have not been sent, so they pass
    // without a lookup.
    if (TaxParams.isSiiMode(taxMode) && !isSalesRegister() && row.getBoolean("TRIBPDTENV"))
      return;

    // VeriFactu and TicketBAI track only sales, so purchases return before anything is prepared.
    // Every other configured mode is SII, with one table per register.
    if (stSii==null) {
      String tabla;
      if (TaxParams.isVeriFactu(taxMode)) {
        if (!isSalesRegister())
          return;
        tabla = "VRFTFAC";
      }
      else if (TaxParams.isTicketBaiMode(taxMode)) {
        if (!isSalesRegister())
          return;
        tabla = "TBAIFAC";
      }
      else {
        assert TaxParams.isSiiMode(taxMode);
        tabla = isSalesRegister() ? "SIIIVAREP" : "SIIIVASOP";
      }
      StringBuilder q = new StringBuilder();
      q.append("SELECT ANYO FROM "+tabla+" ORDER BY ANYO,SERIE,NUMERO INDEX ANYO=?,SERIE=?,NUMERO=?");
      stSii = prepareStatement(q.toString());
      // Only existence matters, so a single row is fetched.
      stSii.setFetchSize(1);
    }

    Integer anyo = row.getInteger("ANYO");
    String serie = row.getString("SERIE");
    Integer numero = row.getInteger("NUMERO");

    int k = 1;
    stSii.setObject(k++,anyo);
    stSii.setObject(k++,serie);
    stSii.setObject(k++,numero);
    ResultSet rs = stSii.executeQuery();
    // Any row found for the key means the invoice has already been sent, and it can be neither
    // changed nor deleted.
    if (rs.next())
      throw new SQLException(
          "La factura "+anyo+"-"+serie+"."+numero+" ya se ha "+
          "enviado a la Agencia Tributaria.\n"+
          "No se puede modificar ni borrar.");
  }

//------------------------------------------------------------------------------------------

  @Override
  public void delete() throws SQLException {

    // Delete works on the old row, i.e. the record as stored.
    SQLRow row = getOldRow();

    if (isSalesRegister())
      checkLastInSerie(row,"borrar");

    // prepareRow clears TIPOFAC, TIPOPER and the DUA flags; validateSerie reloads them.
    // checkLockDate and checkNotClosedDelete read those values, so this order must be kept.
    prepareRow(row,false);
    validateSerie(row);

    checkNotSent(row);
    checkLockDate(row);
    checkNotClosedDelete();

    // The dues are removed before the record itself.
    dispatchEntry();
    // The related records are loaded while the row still exists. They are queued for removal only
    // after the record and its entry have been deleted.
    List items = buildSiiList(row);

    super.delete();

    // The journal entry goes only after the record delete has succeeded.
    if (!row.isNull("ASIENTO"))
      deleteEntry(row.getInteger("ASIENTO"));

    siiQueue.queueRemovals(items);
  }

//------------------------------------------------------------------------------------------

  private List buildSiiList(SQLRow row) throws SQLException {
    // Created on first use and sharing this object's connection.
    if (siiQueue==null) {
      siiQueue = new ListLoader();
      siiQueue.shareConnection(this);
    }
    // Looks up by the register's table, its key columns and the row's ANYO, SERIE and NUMERO.
    return siiQueue.loadRecords(getTableName(),getKeyColumns(),new Object[] { row.get("ANYO"), row.get("SERIE"), row.get("NUMERO") });
  }

//------------------------------------------------------------------------------------------

  private void prepareRow(SQLRow row, boolean b) throws SQLException {

    // The per-record series values are cleared so nothing read for the previous record carries
    // over. Until validateSerie runs again, isISP and tipoFactura are null and fail on use.
    isExempt = null;
    isDocAuto = null;
    isDua = null;
    isISP = null;
    tipoOper = null;
    tipoFactura = null;
    ivaB = null;
    tariffsB = null;
    // PARIVA is read only once per instance, but the supplier flags are read on every call.
    loadParameters();
    loadSupplierFlags(row);

    // On insert into purchases, TRDUDAT gets false, and the DUA exempt base and the base, percent
    // and amount of each of the five slots get zero through setValue.
    if (b && !isSalesRegister()) {
      setValue("TRDUDAT",Boolean.valueOf(false));
      setValue("DUAARANCEL",Constants.ZERO);
      setValue("DUABASEEX",Constants.ZERO);
      for (int i=1; i<=5; i++) {
        setValue("DUABIM"+i,Constants.ZERO);
        setValue("DUAPOR"+i,Constants.ZERO);
        setValue("DUAIMP"+i,Constants.ZERO);
      }
    }
  }

//------------------------------------------------------------------------------------------

  private void loadParameters() throws SQLException {

    // cuentaConNegS serves as the loaded marker, so once it holds a value the cached settings are
    // reused. When CONNEGS is null in PARIVA, the query runs again on every call.
    if (cuentaConNegS!=null) return;

    StringBuilder q = new StringBuilder();
    q.append("SELECT DPPAGOR,DPPAGOS,GASFINR,GASFINS,RETFISR,RETFISS,IVARECC,IVAIMPORT,TRDUDAT,");
    q.append("INTRAREP,INTRASOP,ISPRNACION,ISPRIMPORT,ISPRINTRA,IVAREPSPL,");
    q.append("ISPSNACION,ISPSIMPORT,ISPSINTRA,IVASOPSPL,DIARIOR,DIARIOS,CONPOSR,CONNEGR,CONPOSS,CONNEGS,");
    // All settings come from the single PARIVA row with CODIGO=1.
    q.append("REQUIV,ERRNUMR,AVINUMS,AVIDUPS,FECHABLOQ FROM PARIVA WHERE CODIGO=1");
    try (
      PreparedStatement st = prepareStatement(q.toString());
    ) {
      ResultSet rs = st.executeQuery();
      rs.next();
      cuentaPDiarioR = rs.getString("DPPAGOR");
      cuentaPDiarioS = rs.getString("DPPAGOS");
      cuentaGFinancieroR = rs.getString("GASFINR");
      cuentaGFinancieroS = rs.getString("GASFINS");
      cuentaRetencionR = rs.getString("RETFISR");
      cuentaRetencionS = rs.getString("RETFISS");
      cuentaIvaCriterioCaja = rs.getString("IVARECC");
      cuentaAutoIVAAIIB = rs.getString("IVAIMPORT");
      // This is the forwarder DUA account from PARIVA, not the row's TRDUDAT flag of the same
      // name.
      cuentaDuaAIIB = rs.getString("TRDUDAT");
      cuentaIvaIntraeur = rs.getString("INTRAREP");
      cuentaIvaIntrEU = rs.getString("INTRASOP");
      ispRepEspC = rs.getString("ISPRNACION");
      ispRepImpC = rs.getString("ISPRIMPORT");
      ispRepEurC = rs.getString("ISPRINTRA");
      ispSopEspC = rs.getString("ISPSNACION");
      ispSopImpC = rs.getString("ISPSIMPORT");
      ispSopEurC = rs.getString("ISPSINTRA");
      splitSalesAccount = rs.getString("IVAREPSPL");
      splitPurchAccount = rs.getString("IVASOPSPL");
      // Read with getObject so that a null column stays null instead of becoming zero.
      cuentaDiarioVentas = (Integer)rs.getObject("DIARIOR");
      cuentaDiarCompras = (Integer)rs.getObject("DIARIOS");
      cuentaConPosI = (Integer)rs.getObject("CONPOSR");
      cuentaConNegI = (Integer)rs.getObject("CONNEGR");
      cuentaConPosS = (Integer)rs.getObject("CONPOSS");
      cuentaConNegS = (Integer)rs.getObject("CONNEGS");
      equivalenceSurcharge = rs.getBoolean("REQUIV");
      errorOnNumberSales = rs.getBoolean("ERRNUMR");
      warnOnNumberPurchases = rs.getBoolean("AVINUMS");
      warnDuplicates = rs.getBoolean("AVIDUPS");
      fechaBloqueo = (XDate)rs.getObject("FECHABLOQ");
      // A null result means no sending to the tax agency; it is read together with the other
      // settings, so it is cached the same way.
      taxMode = TaxParams.readTaxConfig(this);
    }
  }

//------------------------------------------------------------------------------------------

  private void loadVatTypes() throws SQLException {

    // The journal writer is created here even when the VAT types are already cached, because
    // createEntry uses it right after calling this method.
    if (journalWriter==null) {
      journalWriter = new JournalEntry();
      journalWriter.shareConnection(this);
    }

    // The arrays are loaded once per instance.
    if (cuentaIvaRepItem!=null) return;

    StringBuilder q = new StringBuilder();
    q.append("SELECT CIVAR,CIVAS,CRECR,CRECS,CIVARD,CIVASD FROM IVATIPOS ");
    // Reads IVATIPOS rows with CODIGO greater than 1 in code order. The first five rows fill
    // indexes 0 to 4, which createEntry matches to rate slots 1 to 5.
    q.append("ORDER BY CODIGO INDEX CODIGO>1");
    try (
      PreparedStatement st = prepareStatement(q.toString());
    ) {
      ResultSet rs = st.executeQuery();
      cuentaIvaRepItem = new String[5];
      cuentaIvaSopItem = new String[5];
      cuentaRecItem = new String[5];
      cuentaRecSopItem = new String[5];
      ctaIvaDifRep = new String[5];
      ctaIvaDifSop = new String[5];
      for (int i=0; i<5; i++) {
        // Columns are read by position in SELECT order: CIVAR, CIVAS, CRECR, CRECS, CIVARD and
        // CIVASD.
        final int c = 1;
        rs.next();
        cuentaIvaRepItem[i] = rs.getString(c+0);
        cuentaIvaSopItem[i] = rs.getString(c+1);
        cuentaRecItem[i] = rs.getString(c+2);
        cuentaRecSopItem[i] = rs.getString(c+3);
        ctaIvaDifRep[i] = rs.getString(c+4);
        ctaIvaDifSop[i] = rs.getString(c+5);
      }
    }
  }

//------------------------------------------------------------------------------------------

  private void validateSerie(SQLRow row) throws SQLException {

    String tabla = isSalesRegister() ? "IVASREP" : "IVASSOP";

    // The column list of the register that first prepared the statement is kept; purchases also
    // need DUA and DOCAUTO.
    if (stQuerySerie==null) {
      StringBuilder q = new StringBuilder();
      q.append("SELECT EXCLUSIVE EXENTO,TIPOFAC,TIPOREG,TIPOPER,ISP");
      if (!isSalesRegister())
        q.append(",DUA,DOCAUTO");
      q.append(" FROM "+tabla+" WHERE CODIGO=?");
      stQuerySerie = prepareStatement(q.toString());
    }

    String serie = row.getString("SERIE");
    stQuerySerie.setObject(1,serie);
    ResultSet rs = stQuerySerie.executeQuery();
    // An unknown series stops the command, and its message names the register side.
    if (!rs.next())
      throw new SQLException("No existe la serie '"+serie+"' de IVA "+(isSalesRegister() ? "repercutido." : "soportado."));

    // DUA and DOCAUTO are left null for sales; markDocumentNumber and checkLockDate never unbox
    // them on that side.
    if (!isSalesRegister()) {
      isDua = (Boolean)rs.getObject("DUA");
      isDocAuto = (Boolean)rs.getObject("DOCAUTO");
    }
    isISP = rs.getBoolean("ISP");
    isExempt = rs.getBoolean("EXENTO");
    tipoFactura = rs.getString("TIPOFAC");
    tipoOper = rs.getString("TIPOPER");

    String tipoReg = rs.getString("TIPOREG");
    // For deferred (TIPOFAC D) series, the error is raised only when TIPOREG is not the register's
    // own type (V or C) and TIPOPER is not N at the same time.
    if (tipoFactura.equals("D")) {
      if (isSalesRegister() && !tipoReg.equals("V") && !tipoOper.equals("N"))
        throw new SQLException("La serie '"+serie+"' diferida debe ser de tipo venta nacional.");
      else if (!isSalesRegister() && !tipoReg.equals("C") && !tipoOper.equals("N"))
        throw new SQLException("La serie '"+serie+"' diferida debe ser de tipo compra/gasto nacional.");
    }

    // Suppliers under the cash criterion, flagged by loadSupplierFlags, accept only national
    // series that are neither deferred, intra-community nor ISP. For sales cashCriterion is always
    // false, so these rules never apply there.
    if (cashCriterion) {
      if (tipoFactura.equals("D"))
        throw new SQLException("El régimen especial del criterio de caja no admite IVA diferido (serie '"+serie+"').");
      if (tipoReg.equals("I"))
        throw new SQLException("El régimen especial del criterio de caja no admite op. intracomunitarias (serie '"+serie+"').");
      if (!tipoOper.equals("N"))
        throw new SQLException("El régimen especial del criterio de caja sólo admite op. nacionales (serie '"+serie+"').");
      if (isISP)
        throw new SQLException("El régimen especial del criterio de caja no admite inversiones del sujeto pasivo (serie '"+serie+"').");
    }
  }

//------------------------------------------------------------------------------------------

  private JournalLine getLineWriter() {
    // One line writer is created on first use and shared by every line of every entry.
    if (lineWriter==null) {
      lineWriter = new JournalLine();
      lineWriter.shareConnection(this);
    }
    return lineWriter;
  }

  /**
   * Looks up the account's imputation through the line writer. It is used for lines that do not
   * come from the breakdown, which brings its own imputation.
   */
  private void addEntryLine(int linea, String cuenta, Integer concepto, String docum, String contrap,
      boolean esDebe, BigDecimal importe, String observ) throws SQLException {

    addEntryLineWithText(linea,cuenta,concepto,docum,contrap,esDebe,importe,
        getLineWriter().lookupImputation(cuenta),observ);
  }

  /**
   * Each call saves one journal line. ASIENTO is copied from the register row, which createEntry
   * has already set to the saved entry's code. FECHA comes from FECHAREG.
   */
  private void addEntryLineWithText(int linea, String cuenta, Integer concepto, String docum, String contrap,
      boolean esDebe, BigDecimal importe, String imp, String observ) throws SQLException {

    JournalLine w = getLineWriter();
    w.loadTable();
    SQLRow row = getRow();
    SQLRow dest = w.getRow();
    dest.set("ASIENTO",row);
    dest.set("LINEA",Integer.valueOf(linea));
    dest.set("FECHA",row,"FECHAREG");
    dest.set("CUENTA",cuenta);
    dest.set("CONCEP",concepto);
    dest.set("DOCUM",docum);
    dest.set("CONTRAP",contrap);
    dest.set("ESDEBE",Boolean.valueOf(esDebe));
    dest.set("VALOR",importe);
    dest.set("IMPUTACION",imp);
    dest.set("OBSERV",observ);
    w.save();
  }

//------------------------------------------------------------------------------------------

  private BigDecimal getConvertedBase(String campo) {

    SQLRow row = getRow();
    BigDecimal cambio = row.getBigDecimal("CAMBIO");
    // A CAMBIO of exactly one, compared by value so that 1.00 matches too, returns the stored
    // amount. Otherwise the amount is converted and rounded half-up to cents; for example, 10.05
    // at 1.5 gives 15.075, stored as 15.08.
    if (cambio.compareTo(Constants.ONE)==0)
      return row.getBigDecimal(campo);
    else
      return row.getBigDecimal(campo).multiply(cambio).setScale(2,RoundingMode.HALF_UP);
  }

  /**
   * With a unit rate, the stored amount column is used. Otherwise the amount is recomputed from
   * the converted base and the percentage rather than converted itself. For example, base 100.00
   * at rate 2 gives 200.00, and at 21 percent 42.00.
   */
  private BigDecimal convertAmount(String campo1, String campo2, String campo3) {

    SQLRow row = getRow();
    if (row.getBigDecimal("CAMBIO").compareTo(Constants.ONE)==0)
      return row.getBigDecimal(campo3);
    else {
      BigDecimal b = getConvertedBase(campo1);
      BigDecimal im = b.multiply(row.getBigDecimal(campo2));
      return im.divide(Constants.HUNDRED,2,RoundingMode.HALF_UP);
    }
  }

//------------------------------------------------------------------------------------------

  private String buildDocumentRef() {
    // Builds SERIE.NUMERO, plus a space and DOCUMENTO when one is present, cut to 20 characters;
    // for example "A.15 F-1234".
    SQLRow row = getRow();
    StringBuilder b = new StringBuilder(9);
    b.append(row.get("SERIE")); b.append('.'); b.append(row.get("NUMERO"));
    String doc = row.getString("DOCUMENTO");
    if (doc!=null) { b.append(' '); b.append(doc); }
    return b.length()>20 ? b.substring(0,20) : b.toString();
  }

//------------------------------------------------------------------------------------------

  private void deleteDetails() throws SQLException {

    // The table is chosen once, at first preparation.
    if (stDeleteB==null) {
      String table = isSalesRegister() ? "IVADREP" : "IVADSOP";
      stDeleteB = prepareStatement("DELETE FROM "+table+" WHERE ANYO=? AND SERIE=? AND NUMERO=?");
    }
    // Deletes by the current row's key.
    SQLRow row = getRow();
    int k = 1;
    stDeleteB.setObject(k++,row.get("ANYO"));
    stDeleteB.setObject(k++,row.get("SERIE"));
    stDeleteB.setObject(k++,row.get("NUMERO"));
    stDeleteB.executeUpdate();
  }

//------------------------------------------------------------------------------------------

  private void insertDetails(XArray details) throws SQLException {

    if (stInsertB==null) {
      String table = isSalesRegister() ? "IVADREP" : "IVADSOP";
      stInsertB = prepareStatement(
          "INSERT INTO "+table+
          "(ANYO,SERIE,NUMERO,CODIGO,CUENTA,IMPUTACION,IMPORTE) VALUES (?,?,?,?,?,?,?)");
    }

    // Key parameters 1 to 3 are bound once, and each detail rebinds parameters 4 to 7 by resetting
    // k to h.
    SQLRow row = getRow();
    int k = 1;
    stInsertB.setObject(k++,row.get("ANYO"));
    stInsertB.setObject(k++,row.get("SERIE"));
    stInsertB.setObject(k++,row.get("NUMERO"));

    int h = k;
    int c = 1;
    Iterator it = details.iterator();
    while (it.hasNext()) {
      k = h;
      XArray r = (XArray)it.next();
      stInsertB.setObject(k++,Integer.valueOf(c++));
      stInsertB.setObject(k++,r.get(0));
      stInsertB.setObject(k++,r.get(1));
      stInsertB.setObject(k++,r.get(2));
      stInsertB.executeUpdate();
    }
  }

//------------------------------------------------------------------------------------------

  private BigDecimal sumAmounts(BigDecimal[] importes) {
    // Starts from zero, so five zero slots give zero; a null element throws NullPointerException.
    BigDecimal total = Constants.ZERO;
    for (BigDecimal i : importes)
      total = total.add(i);
    return total;
  }

//------------------------------------------------------------------------------------------

  private boolean isSalesRegister() {
    // The register side follows only from the open table name. Any other name throws
    // AssertionError, whether or not assertions are enabled.
    switch (getTableName()) {
      case "IVAREP": return true;
      case "IVASOP": return false;
      default: throw new AssertionError();
    }
  }

//------------------------------------------------------------------------------------------

  private void createEntry(XArray details) throws SQLException {

    // No entry can be built without the breakdown, because the counterpart lines come only from
    // it.
    if (details==null)
      throw buildError("No se ha definido el desglose de bases.");

    SQLRow row = getRow();
    BigDecimal[] basaIVA = new BigDecimal[5];
    BigDecimal[] basaRE = new BigDecimal[5];
    BigDecimal[] imIVA = new BigDecimal[5];
    BigDecimal[] imRE = new BigDecimal[5];

    // Each of the five rate slots is converted to the company currency: bases by the exchange
    // rate, VAT and surcharge amounts recomputed from base and percentage.
    for (int i=1; i<=5; i++) {
      basaIVA[i-1] = getConvertedBase("IVABIM"+i);
      basaRE[i-1] = getConvertedBase("RECBIM"+i);
      imIVA[i-1] = convertAmount("IVABIM"+i,"IVAPOR"+i,"IVAIMP"+i);
      imRE[i-1] = convertAmount("RECBIM"+i,"RECPOR"+i,"RECIMP"+i);
    }

    BigDecimal basaexe = getConvertedBase("BASEEX");
    BigDecimal cobroB = getConvertedBase("PRONPAGO");
    BigDecimal gastosfB = getConvertedBase("GASTOSF");
    BigDecimal suplidos = getConvertedBase("SUPLIDOS");
    BigDecimal impretenc = convertAmount("BASERET","PORRET","IMPRET");

    BigDecimal totalia = sumAmounts(imIVA);
    BigDecimal totalIB = sumAmounts(basaIVA);
    BigDecimal totalir = sumAmounts(imRE);
    BigDecimal totalRB = sumAmounts(basaRE);

    // Contact amount without VAT: taxed bases, exempt base and financial expenses, minus
    // withholding, plus suplidos. For example, base 100 with 15 withheld gives 85.
    BigDecimal total = totalIB.add(basaexe).add(gastosfB).subtract(impretenc).add(suplidos);

    boolean isSales = isSalesRegister();
    // noRec holds for purchases when the equivalence-surcharge setting is off. Their surcharge
    // bases then count as part of the base and are not posted to surcharge accounts.
    boolean noRec = !equivalenceSurcharge && !isSales;
    if (noRec)
      total = total.add(totalRB);
    // totalBase is kept for reverse-charge entries, where the contact does not pay the VAT.
    BigDecimal totalBase = total;

    // El total incluye el importe de recargo de equivalencia en su caso

    total = total.add(totalia).add(totalir);
    // A zero total produces no journal entry and clears ASIENTO. For example, base 100 and VAT 21
    // with 15 withheld give 106, so the entry goes on.
    if (total.signum()==0) {
      row.setNull("ASIENTO");
      return;
    }

    // Preparativos

    loadVatTypes();

    // Sales put the contact on the debit side and purchases on the credit side; rectified invoices
    // swap both sides.
    boolean debe = isSales;
    boolean haber = !isSales;
    boolean isRectified = tipoFactura.equals("X");
    boolean isDeferred = tipoFactura.equals("D");

    if (isRectified) {
      debe = !debe;
      haber = !haber;
    }

    String[] tableIVAC = this.cuentaIvaRepItem;
    String[] tableC = this.cuentaIvaSopItem;

    // Deferred invoices post VAT to the deferred accounts and fail early when a used slot has
    // none.
    if (isDeferred) {
      tableIVAC = ctaIvaDifRep;
      tableC = ctaIvaDifSop;
      checkDeferredAccounts(imIVA);
    }

    // The entry header is saved first, with the row's ASIENTO as code, FECHAREG as date, and the
    // sales or purchase journal. The code the writer ends with is copied back to the row, because
    // every line refers to it.
    journalWriter.loadTable();
    SQLRow asientosw = journalWriter.getRow();
    asientosw.set("CODIGO",row.get("ASIENTO"));
    asientosw.set("FECHA",row.get("FECHAREG"));
    asientosw.set("DIARIO",isSales ? cuentaDiarioVentas : cuentaDiarCompras);
    journalWriter.save();
    row.set("ASIENTO",asientosw.get("CODIGO"));

    // Leer cliente/proveedor

    String ctaC = getContactAccount();
    // A negative total picks the register's negative concept, otherwise the positive one; the same
    // concept is used on every line.
    Integer conc = total.signum()<0 ? (isSales ? cuentaConNegI : cuentaConNegS)
        : (isSales ? cuentaConPosI : cuentaConPosS);
    // Sales show the invoice's DOCUMENTO; purchases show the SERIE.NUMERO reference.
    String docum = isSales ? row.getString("DOCUMENTO") : buildDocumentRef();

    // Línea del contacto

    int c = 1;
    // For reverse charge (a purchase on an ISP series or with TIPOPER I), the contact line carries
    // totalBase, because the VAT is posted between two VAT accounts instead. A zero amount writes
    // no contact line.
    BigDecimal total2 = isReverseChargeEntry() ? totalBase : total;
    if (total2.signum()!=0) {
      String contra = null;
      // With exactly one breakdown line, its account becomes the contact line's counterpart.
      if (details.size()==1)
        contra = (String)((XArray)details.get(0)).get(0);
      addEntryLine(c++,ctaC,conc,docum,contra,debe,total2,null);
    }

    // Lineas de contrapartida

    total = basaexe.add(cobroB).add(totalIB);
    if (noRec) {
      total = total.add(totalRB);
      if (!isReverseChargeEntry())
        total = total.add(totalir);
    }
    // The breakdown must add up to the exempt base, the prompt-payment amount and the taxed bases.
    // When noRec holds, it must also include the surcharge bases and, except in reverse charge,
    // the surcharge amounts.
    BigDecimal t = total;

    // Each non-zero breakdown amount goes to the side opposite the contact, with its own
    // imputation. Zero amounts get no line and leave t unchanged.
    for (Object it : details) {
      XArray arr = (XArray)it;
      String cuentaB = (String)arr.get(0);
      String imp = (String)arr.get(1);
      BigDecimal importe = (BigDecimal)arr.get(2);
      if (importe.signum()!=0) {
        t = t.subtract(importe);
        addEntryLineWithText(c++,cuentaB,conc,docum,ctaC,haber,importe,imp,null);
      }
    }


    // Any remainder aborts the command. For example, a sale with base 100, VAT 21 and prompt
    // payment 2 requires a breakdown of 102. The lines are then contact debit 121, breakdown
    // credit 102, prompt payment debit 2 and VAT credit 21, so both sides reach 123.
    if (t.signum()!=0)
      throw buildError("La suma de los importes de las cuentas del desglose "+
          "no coincide con la base imponible. Resto: "+t);

    // The customer overrides must be loaded before the prompt-payment, finance-expense and
    // withholding accounts are chosen.
    if (isSales)
      loadCustomerData();

    // Pronto pago en las líneas del cliente

    if (cobroB.signum()!=0)
      addEntryLine(c++,getPaymentAccount(),conc,docum,ctaC,debe,cobroB,null);

    // Gastos financieros

    if (gastosfB.signum()!=0)
      addEntryLine(c++,getFinanceExpenseAccount(),conc,docum,ctaC,haber,gastosfB,null);

    // Retención

    if (impretenc.signum()!=0)
      addEntryLine(c++,getWithholdingAccount(),conc,docum,ctaC,debe,impretenc,null);

    // Líneas de IVA

    if (isReverseChargeEntry()) {
      String ctaIva1;
      String ctaIva2;
      if (isISP) {
        if ("I".equals(tipoOper)) {
          ctaIva1 = ispRepEurC;
          ctaIva2 = ispSopEurC;
        }
        else if ("X".equals(tipoOper)) {
          ctaIva1 = ispRepImpC;
          ctaIva2 = ispSopImpC;
        }
        else {
          assert "N".equals(tipoOper);
          ctaIva1 = ispRepEspC;
          ctaIva2 = ispSopEspC;
        }
      }
      else {
        assert "I".equals(tipoOper);
        ctaIva1 = cuentaIvaIntraeur;
        ctaIva2 = cuentaIvaIntrEU;
      }
      // The returned counter continues the line numbering for the DUA and suplidos lines.
      c = reverseChargeLines(imIVA,imRE,c,conc,docum,ctaIva1,ctaIva2,ctaC,debe,noRec,isSales);
    }
    else {
      // Regular VAT lines go to the side opposite the contact.
      c = createIvaLines(imIVA,tableIVAC,tableC,haber,conc,docum,ctaC,true,c,isSales);
      // Surcharge lines are posted per slot to the register's surcharge accounts whenever noRec is
      // false, which includes every sales invoice.
      if (!noRec) {
        for (int i=0; i<5; i++) {
          if (imRE[i].signum()!=0) {
            String ctaRec = isSales ? cuentaRecItem[i] : cuentaRecSopItem[i];
            addEntryLine(c++,ctaRec,conc,docum,ctaC,haber,imRE[i],null);
          }
        }
      }
    }

    // DUA

    if (!isSales && ivaB!=null) {

      // Only a forwarder invoice that refers to a DUA gets here, because loadDuaData leaves ivaB
      // null otherwise.
      String docuDua = duaReference(row);
      // With TRDUDAT set, the DUA amounts go through the forwarder account from PARIVA. Otherwise
      // they are charged to the contact account, and dispatchAmounts then adds them to the dues.
      String ctaDua = row.getBoolean("TRDUDAT") ? cuentaDuaAIIB : ctaC;
      String rowObservation;

      // Import VAT is posted as a matching pair: the DUA account on the contact side and the
      // import VAT account on the opposite side.
      if (ivaB.signum()!=0) {
        if (cuentaAutoIVAAIIB==null)
          throw buildError("No se ha definido la cuenta de IVA de importación.");
        rowObservation = "IVA DUA importación "+docuDua;
        addEntryLine(c++,ctaDua,conc,docum,cuentaAutoIVAAIIB,debe,ivaB,rowObservation);
        addEntryLine(c++,cuentaAutoIVAAIIB,conc,docum,ctaDua,haber,ivaB,rowObservation);
      }

      // The tariff total goes to the DUA account on the contact side. It is spread over the
      // accounts of the DUA invoice's breakdown in proportion to their amounts.
      if (tariffsB.signum()!=0) {
        rowObservation = "Aranceles DUA importación "+docuDua;
        addEntryLine(c++,ctaDua,conc,docum,null,debe,tariffsB,rowObservation);
        for (Iterator p = getDuaTariffs(row).entrySet().iterator(); p.hasNext(); ) {
          Map.Entry entry = (Map.Entry)p.next();
          addEntryLine(c++,(String)entry.getKey(),conc,docum,ctaDua,haber,(BigDecimal)entry.getValue(),rowObservation);
        }
      }
    }

    // Suplidos

    if (suplidos.signum()!=0) {
      // Suplidos go to the side opposite the contact, so they add to the contact's amount without
      // touching the taxed bases.
      String cuenta = isSalesRegister() ? splitSalesAccount : splitPurchAccount;
      addEntryLine(c++,cuenta,conc,docum,ctaC,!debe,suplidos,null);
    }
  }

//------------------------------------------------------------------------------------------

  private String duaReference(SQLRow row) {
    // For example, "7.A.15"; the same form appears in the DUA line observations.
    return row.get("TRDUANYO")+"."+row.get("TRDUSERIE")+"."+row.get("TRDUNUMERO");
  }

//------------------------------------------------------------------------------------------

  private int createIvaLines(BigDecimal[] imIVA, String[] repAccounts, String[] sopAccounts, boolean haber,
      Integer conc, String docum, String ctr, boolean differentSide, int c, boolean isSales)
      throws SQLException {

    // Sales use the output account of each slot. Purchases use the slot's input account, or the
    // single cash-criterion VAT account for suppliers under that regime.
    for (int i=0; i<5; i++) {
      if (imIVA[i].signum()!=0) {
        String ctaIva = isSales ? repAccounts[i] : (cashCriterion ? cuentaIvaCriterioCaja : sopAccounts[i]);
        // differentSide true places the line on haber, and false on the opposite side.
        addEntryLine(c++,ctaIva,conc,docum,ctr,differentSide ? haber : !haber,imIVA[i],null);
      }
    }
    return c;
  }

//------------------------------------------------------------------------------------------

  private int reverseChargeLines(BigDecimal[] imIVA, BigDecimal[] imRE, int c,
      Integer conc, String docum, String ctaIva1, String ctaIva2, String ctaC, boolean debe,
      boolean noRec, boolean isSales) throws SQLException {

    // For each slot, the VAT (plus the surcharge when noRec is false) is debited to the input
    // account and credited to the output account on fixed sides. The pair nets to zero and leaves
    // the contact line untouched.
    for (int i=0; i<5; i++) {
      BigDecimal imp = imIVA[i];
      if (!noRec)
        imp = imp.add(imRE[i]);
      if (imp.signum()!=0) {
        addEntryLine(c++,ctaIva2,conc,docum,ctaIva1,true,imp,null);
        addEntryLine(c++,ctaIva1,conc,docum,ctaIva2,false,imp,null);
      }
    }
    return c;
  }

//------------------------------------------------------------------------------------------

  private Map getDuaTariffs(SQLRow row) throws SQLException {

    // Reads the breakdown of the referenced DUA invoice from IVADSOP in CODIGO order.
    if (stDuaDetail==null)
      stDuaDetail = prepareStatement("SELECT CUENTA,IMPORTE FROM IVADSOP "+
          "ORDER BY ANYO,SERIE,NUMERO,CODIGO INDEX ANYO=?,SERIE=?,NUMERO=?");
    int k = 1;
    stDuaDetail.setObject(k++,row.get("TRDUANYO"));
    stDuaDetail.setObject(k++,row.get("TRDUSERIE"));
    stDuaDetail.setObject(k++,row.get("TRDUNUMERO"));
    ResultSet rs = stDuaDetail.executeQuery();

    // LinkedHashMap keeps the breakdown order, which decides which account takes the rounding
    // remainder. An account that appears twice keeps only its last amount, while sum counts both.
    Map m = new LinkedHashMap();
    BigDecimal sum = Constants.ZERO;
    while (rs.next()) {
      BigDecimal i = rs.getBigDecimal("IMPORTE");
      m.put(rs.getString("CUENTA"),i);
      sum = sum.add(i);
    }

    // Reparto proporcional de los aranceles; el redondeo se asigna a la última cuenta
    BigDecimal f2 = sum;
    BigDecimal totalDua = tariffsB;
    // Each share is amount × tariffs / sum, rounded to cents. f2 holds the breakdown still to
    // process, and once it reaches zero the unallocated remainder joins that share. For example,
    // three lines of 1.00 and tariffs of 10.00 give 3.33, 3.33 and 3.34. Zero shares are dropped,
    // and a breakdown that sums to zero makes divide throw ArithmeticException.
    for (Iterator p = m.entrySet().iterator(); p.hasNext(); ) {
      Map.Entry entry = (Map.Entry)p.next();
      BigDecimal i = (BigDecimal)entry.getValue();
      f2 = f2.subtract(i);
      BigDecimal f = i.multiply(tariffsB).divide(sum,2,RoundingMode.HALF_UP);
      totalDua = totalDua.subtract(f);
      if (f2.signum()==0)
        f = f.add(totalDua);
      if (f.signum()==0)
        p.remove();
      else
        entry.setValue(f);
    }

    return m;
  }

//------------------------------------------------------------------------------------------

  private void checkDeferredAccounts(BigDecimal[] imIVA) throws SQLException {

    // Every slot that carries VAT needs a deferred account of the register's side, and the message
    // names the slot as 1 to 5.
    String[] ctaIvaDif = isSalesRegister() ? ctaIvaDifRep : ctaIvaDifSop;
    for (int i=0; i<5; i++)
      if (imIVA[i].signum()!=0 && ctaIvaDif[i]==null)
        throw buildError("No se ha definido la cuenta de IVA diferido en el tipo "+(i+1)+".");
  }

//------------------------------------------------------------------------------------------

  private void deleteEntry(Integer asiento) throws SQLException {

    // Also reached from update and delete, which may not have run createEntry, so the writer is
    // created here too.
    if (journalWriter==null) {
      journalWriter = new JournalEntry();
      journalWriter.shareConnection(this);
    }
    journalWriter.loadTable();
    // Loads the entry by its code and deletes it.
    journalWriter.loadByKeys(new Object[] { asiento });
    journalWriter.delete();
  }

//------------------------------------------------------------------------------------------

  private String getContactAccount() throws SQLException {

    if (stClientL==null)
      stClientL = prepareStatement("SELECT CUENTA FROM CONTACTOS WHERE TIPO=? AND CODIGO=?");

    SQLRow row = getRow();
    stClientL.setObject(1,row.get("CONTIP"));
    stClientL.setObject(2,row.get("CONCOD"));
    ResultSet rs = stClientL.executeQuery();
    // Takes the account of the CONTACTOS row for the invoice's CONTIP and CONCOD.
    rs.next();
    return rs.getString(1);
  }

//------------------------------------------------------------------------------------------

  private boolean isReverseChargeEntry() {
    // Needs isISP and tipoOper from validateSerie; a null isISP throws NullPointerException on
    // unboxing.
    return isSplitEntry(isSalesRegister(),isISP.booleanValue(),tipoOper);
  }

//------------------------------------------------------------------------------------------

  private static boolean isSplitEntry(boolean isSales, boolean isISP, String tipoOper) {
    // Only purchases qualify, when the series is ISP or TIPOPER is I; for example, a sales invoice
    // on an ISP series is not split.
    return !isSales && (isISP || tipoOper.equals("I"));
  }

//------------------------------------------------------------------------------------------

  private void loadCustomerData() throws SQLException {

    if (quCliente==null) {
      StringBuilder q = new StringBuilder();
      q.append("SELECT CURETFIS,CUDPPAGO,CUGASFIN FROM CLIENTES WHERE CODIGO=?");
      quCliente = newQuery(q.toString());
    }

    SQLRow row = getRow();
    quCliente.set(1,row.get("CONCOD"));
    // The result stays on quCliente and is read by the three account getters below.
    quCliente.run();
  }

//------------------------------------------------------------------------------------------

  private String getPaymentAccount() {
    // A customer's own CUDPPAGO wins over the PARIVA sales account, while purchases always use the
    // PARIVA account.
    if (isSalesRegister()) {
      String s = quCliente.getString("CUDPPAGO");
      return s==null ? cuentaPDiarioR : s;
    }
    else
      return cuentaPDiarioS;
  }

//------------------------------------------------------------------------------------------

  private String getFinanceExpenseAccount() {
    if (isSalesRegister()) {
      String s = quCliente.getString("CUGASFIN");
      return s==null ? cuentaGFinancieroR : s;
    }
    else
      return cuentaGFinancieroS;
  }

//------------------------------------------------------------------------------------------

  private String getWithholdingAccount() {
    // For purchases, the RETCUENTA of the supplier or creditor, read by loadSupplierFlags, wins
    // over the PARIVA account.
    if (isSalesRegister()) {
      String s = quCliente.getString("CURETFIS");
      return s==null ? cuentaRetencionR : s;
    }
    else
      return cuentaRetencionContacto==null ? cuentaRetencionS : cuentaRetencionContacto;
  }

//------------------------------------------------------------------------------------------

  private void validateRegister() throws SQLException {

    // The fiscal-year check always runs; the date-order check is skipped for deferred series and
    // for TIPOPER X series.
    checkYear();

    if (tipoFactura.equals("D") || tipoOper.equals("X"))
      return;

    try {
      checkDateOrder();
    }
    catch (SQLException e) {
      // For sales, a date-order failure is an error only when ERRNUMR is set, and otherwise a
      // warning in ERRORFECHA. For purchases, it is a warning when AVINUMS is set and ignored
      // otherwise.
      if (isSalesRegister()) {
        if (errorOnNumberSales)
          throw e;
        getResultRow().set("ERRORFECHA",SystemInfo.getMessage(e));
      }
      else {
        if (warnOnNumberPurchases)
          getResultRow().set("ERRORFECHA",SystemInfo.getMessage(e));
      }
    }
  }

//------------------------------------------------------------------------------------------

  private void checkDocumentDate() throws SQLException {

    SQLRow row = getRow();
    XDate fechaReg = row.getDate("FECHAREG");
    // A FECHADOC equal to FECHAREG passes; a later one fails.
    if (row.getDate("FECHADOC").compareTo(fechaReg)>0)
      throw buildError("La fecha del documento no puede ser mayor que la de registro.");
  }

//------------------------------------------------------------------------------------------

  private void checkYear() throws SQLException {

    SQLRow row = getRow();
    int anyo = row.getInt("ANYO");
    XDate fecha = row.getDate("FECHAREG");

    if (checkYear==null) {
      checkYear = new DateEncoder();
      checkYear.shareConnection(this);
    }

    // ANYO must equal the fiscal year that DateEncoder gives for FECHAREG.
    if (anyo!=checkYear.getFiscalYear(fecha))
      throw buildError("La fecha de registro '"+fecha.getDMY()+
          "' no corresponde al ejercicio "+anyo+".");
  }

//------------------------------------------------------------------------------------------

  private ResultSet queryNextRecord(Integer anyo, String serie, Integer numero) throws SQLException {

    if (stNextRecord==null) {
      StringBuilder q = new StringBuilder();
      q.append("SELECT NUMERO,FECHAREG FROM "+getTableName()+" ORDER BY ANYO,SERIE,NUMERO ");
      q.append("INDEX ANYO=?,SERIE=?,NUMERO>?");
      stNextRecord = prepareStatement(q.toString());
      stNextRecord.setFetchSize(1); // porque sólo se lee la primera fila
    }
    stNextRecord.setObject(1,anyo);
    stNextRecord.setObject(2,serie);
    // The number must not be null here. Callers use only the first row of the ascending scan over
    // the same ANYO and SERIE.
    stNextRecord.setObject(3,Integer.valueOf(numero.intValue()+1));
    return stNextRecord.executeQuery();
  }

//------------------------------------------------------------------------------------------

  private ResultSet queryPreviousRecord(Integer anyo, String serie, Integer numero) throws SQLException {

    if (stPrevRecord==null) {
      StringBuilder q = new StringBuilder();
      q.append("SELECT NUMERO,FECHAREG FROM "+getTableName()+" ");
      q.append("ORDER BY ANYO DESC,SERIE DESC,NUMERO DESC ");
      q.append("INDEX ANYO=?,SERIE=?,NUMERO>?");
      stPrevRecord = prepareStatement(q.toString());
      stPrevRecord.setFetchSize(1); // porque sólo se lee la primera fila
    }
    stPrevRecord.setObject(1,anyo);
    stPrevRecord.setObject(2,serie);
    // Scans in descending key order. A null number binds Integer.MAX_VALUE, so the first row is
    // the highest number of the series in that year, which checkLastInSerie relies on.
    stPrevRecord.setObject(3,Integer.valueOf(numero!=null ? numero.intValue()-1 : Integer.MAX_VALUE));
    return stPrevRecord.executeQuery();
  }

//------------------------------------------------------------------------------------------

  private void checkDateOrder() throws SQLException {

    boolean error = false;
    XDate fecha1 = null;
    XDate fecha2 = null;
    SQLRow row = getRow();
    Integer anyo = row.getInteger("ANYO");
    String serie = row.getString("SERIE");
    Integer numero = row.getInteger("NUMERO");
    XDate fecha = row.getDate("FECHAREG");

    // The nearest earlier record must not be dated after this one.
    ResultSet rs = queryPreviousRecord(anyo,serie,numero);
    if (rs.next()) {
      fecha1 = (XDate)rs.getDate("FECHAREG");
      if (fecha1.compareTo(fecha)>0)
        error = true;
    }

    // A record without a number is checked only against the earlier record. Otherwise, the nearest
    // later record must not be dated before this one.
    if (numero!=null) {
      rs = queryNextRecord(anyo,serie,numero);
      if (rs.next()) {
        fecha2 = (XDate)rs.getDate("FECHAREG");
        if (fecha2.compareTo(fecha)<0)
          error = true;
      }
    }

    // The message names whichever neighbouring date exists: the lower bound, the upper bound, or
    // both joined by "y".
    if (error) {
      StringBuilder b = new StringBuilder("La fecha del registro debería ser ");
      if (fecha1!=null) {
        b.append("mayor o igual que ");
        b.append(fecha1.getDMY());
      }
      if (fecha2!=null) {
        if (fecha1!=null)
          b.append(" y ");
        b.append("menor o igual que ");
        b.append(fecha2.getDMY());
      }
      b.append('.');
      throw buildError(b.toString());
    }
  }

//------------------------------------------------------------------------------------------

  private boolean markDocumentNumber() {

    // isDocAuto comes from the series, and null counts as false.
    if (!isSalesRegister())
      return isDocAuto!=null && isDocAuto;
    SQLRow row = getRow();
    // The placeholder is replaced by buildDocumentNumber once the insert is done.
    if (row.isNull("DOCUMENTO"))
      row.set("DOCUMENTO","NULL");
    return true;
  }

//------------------------------------------------------------------------------------------

  private void buildDocumentNumber() {
    SQLRow row = getRow();
    String s = row.get("SERIE")+"."+row.get("NUMERO");
    // Sales never read DOCAUTO, so their document is always SERIE.NUMERO.
    if (isDocAuto!=null && isDocAuto)
      s = row.get("ANYO")+"-"+s;
    row.set("DOCUMENTO",s);
  }

//------------------------------------------------------------------------------------------

  private void validateAndSave(boolean checkDuplicates) throws SQLException {

    // validateSerie runs first, because every later check reads the series flags it sets.
    validateSerie(getRow());

    checkExemptBases();
    loadDuaData();
    checkDuaFields();

    validateRegister();
    checkDocumentDate();
    // Only flags a possible duplicate as a warning; it never stops the command.
    findDuplicates(checkDuplicates);
  }

//------------------------------------------------------------------------------------------

  private void checkExemptBases() throws SQLException {

    SQLRow row = getRow();
    String serie = row.getString("SERIE");

    // An exempt-only series rejects any non-zero base or amount in the five VAT and surcharge
    // slots.
    if (isExempt) {
      for (int i=1; i<=5; i++) {
        if (row.getBigDecimal("IVABIM"+i).signum()!=0 || row.getBigDecimal("IVAIMP"+i).signum()!=0 ||
            row.getBigDecimal("RECBIM"+i).signum()!=0 || row.getBigDecimal("RECIMP"+i).signum()!=0) {
          throw buildError("La serie de IVA '"+serie+"' sólo admite bases exentas.");
        }
      }
    }

    // Under the cash criterion at least one slot must carry VAT; for example, an invoice with only
    // BASEEX is refused.
    if (cashCriterion) {
      boolean z = true;
      for (int i=1; i<=5; i++)
        if (row.getBigDecimal("IVAIMP"+i).signum()!=0)
          z = false;
      if (z)
        throw buildError("El régimen especial del criterio de caja no admite facturas exentas. "+
            "Serie '"+serie+"'.");
    }
  }

//------------------------------------------------------------------------------------------

  private void loadDuaData() throws SQLException {

    if (isSalesRegister())
      return;

    SQLRow row = getRow();

    // Only a purchase that refers to a DUA invoice through TRDUANYO, TRDUSERIE and TRDUNUMERO goes
    // on.
    if (row.isNull("TRDUANYO"))
      return; // No es factura de un transitario

    // The third selected column is DUAIMP1+…+DUAIMP5, with the trailing plus cut before FROM.
    if (stDua==null) {
      StringBuilder q = new StringBuilder();
      q.append("SELECT DUANUMERO,DUAARANCEL,");
      for (int i=1; i<=5; i++)
        q.append("DUAIMP"+i+"+");
      q.setLength(q.length()-1);
      q.append(" FROM IVASOP WHERE ANYO=? AND SERIE=? AND NUMERO=?");
      stDua = prepareStatement(q.toString());
    }

    Object anyod = row.get("TRDUANYO");
    Object seried = row.get("TRDUSERIE");
    Object numerod = row.get("TRDUNUMERO");
    int k = 1;
    stDua.setObject(k++,anyod);
    stDua.setObject(k++,seried);
    stDua.setObject(k++,numerod);
    ResultSet rs = stDua.executeQuery();
    // Reads the referenced purchase invoice, which must carry a DUA number.
    rs.next();
    if (rs.getObject("DUANUMERO")==null)
      throw buildError("El transitario hace referencia a una factura sin DUA.");
    // Once set, these two values mark the record as a forwarder invoice for createEntry and
    // dispatchAmounts.
    tariffsB = rs.getBigDecimal("DUAARANCEL");
    ivaB = rs.getBigDecimal(3);

    if (stTransitario==null)
      stTransitario = prepareStatement("SELECT ANYO,SERIE,NUMERO FROM IVASOP "+
          "ORDER BY TRDUANYO,TRDUSERIE,TRDUNUMERO INDEX TRDUANYO=?,TRDUSERIE=?,TRDUNUMERO=?");

    k = 1;
    stTransitario.setObject(k++,anyod);
    stTransitario.setObject(k++,seried);
    stTransitario.setObject(k++,numerod);
    rs = stTransitario.executeQuery();
    // A DUA may be linked to only one forwarder invoice. The first match must be this record and
    // no second match may exist; the message then shows the key of the last row read.
    if (rs.next() && (!row.get("ANYO").equals(rs.getObject("ANYO")) ||
        !row.get("SERIE").equals(rs.getObject("SERIE")) ||
        !row.get("NUMERO").equals(rs.getObject("NUMERO")) || rs.next()))
      throw buildError("El dua "+row.get("TRDUANYO")+"."+row.get("TRDUSERIE")+"."+row.get("TRDUNUMERO")+
          " ya tiene asignado el transitario "+
          rs.getObject("ANYO")+"."+rs.getObject("SERIE")+"."+rs.getObject("NUMERO"));
  }

//------------------------------------------------------------------------------------------

  private void checkDuaFields() throws SQLException {

    if (isSalesRegister())
      return;

    SQLRow row = getRow();

    // z records whether any of the listed DUA amounts is non-zero.
    boolean z = false;
    for (String campo : new String[] { "DUABASEEX", "DUABIM1", "DUABIM2", "DUABIM3", "DUABIM4" }) {
      if (row.getBigDecimal(campo).signum()!=0) {
        z = true;
        break;
      }
    }

    // If every field is empty, the block is not used and nothing is checked.
    if (row.isNull("DUANUMERO") && !z && row.isNull("DUAFECHA") && row.isNull("DUAFECHAREG"))
      return; // Todos los campos del bloque DUA están vacíos

    // Filled DUA fields need an import series (TIPOPER X) that has the DUA flag.
    if (!tipoOper.equals("X") || !isDua)
      throw buildError("La serie de IVA no permite introducir DUA.");

    // All four parts are then required: number, at least one amount, DUA date and DUA registration
    // date.
    if (row.isNull("DUANUMERO") || !z || row.isNull("DUAFECHA") || row.isNull("DUAFECHAREG"))
      throw buildError("Los datos del DUA están incompletos.");
  }

//------------------------------------------------------------------------------------------

  private void checkNotClosedModify() throws SQLException {
    // A deferred record closed in a later year (DIFANYO set) can no longer be changed.
    if (!getOldRow().isNull("DIFANYO"))
      throw buildError("No se puede modificar el IVA diferido finalizado.");
  }

//------------------------------------------------------------------------------------------

  private void checkNotClosedDelete() throws SQLException {
    // Deleting is refused only when the series is deferred and DIFANYO is set.
    if (!getOldRow().isNull("DIFANYO") && tipoFactura.equals("D"))
      throw buildError("No se puede borrar el IVA diferido finalizado.");
  }

//------------------------------------------------------------------------------------------

  private BigDecimal computeTotal(ColumnSource row, boolean isISP, String invoiceType) throws SQLException {

    // Uses this instance's register side and PARIVA surcharge setting.
    return computeTotalAmount(isSalesRegister(),equivalenceSurcharge,row,isISP,invoiceType);
  }

  /**
   * Amount in the invoice's own currency: exempt base, financial expenses and taxed bases, plus
   * surcharge bases for purchases without the surcharge setting, plus VAT and surcharge amounts
   * unless the invoice is a reverse-charge purchase. For example, base 100 with VAT 21 gives 121,
   * or 100 for an ISP purchase.
   */
  public static BigDecimal computeTotalAmount(boolean isSales, boolean equivalenceSurcharge,
      ColumnSource row, boolean isISP, String invoiceType) throws SQLException {

    boolean noRec = !equivalenceSurcharge && !isSales;
    BigDecimal total = readAmount(row,"BASEEX").add(readAmount(row,"GASTOSF"));
    for (int i=1; i<=5; i++)
      total = total.add(readAmount(row,"IVABIM"+i));
    if (noRec)
      for (int i=1; i<=5; i++)
        total = total.add(readAmount(row,"RECBIM"+i));
    // invoiceType is a TIPOPER code, as isSplitEntry expects.
    if (!isSplitEntry(isSales,isISP,invoiceType)) {
      for (int i=1; i<=5; i++) {
        total = total.add(readAmount(row,"IVAIMP"+i));
        total = total.add(readAmount(row,"RECIMP"+i));
      }
    }
    return total;
  }

//------------------------------------------------------------------------------------------

  private BigDecimal computeNetTotal() throws SQLException {

    return computeNetAmount(isSalesRegister(),equivalenceSurcharge,getRow(),isISP.booleanValue(),tipoOper);
  }

  /**
   * Subtracts withholding and adds suplidos. For example, 121 with 15 withheld and 5 of suplidos
   * gives 111.
   */
  public static BigDecimal computeNetAmount(boolean isSales, boolean equivalenceSurcharge,
      ColumnSource row, boolean isISP, String invoiceType) throws SQLException {

    BigDecimal total = computeTotalAmount(isSales,equivalenceSurcharge,row,isISP,invoiceType);
    BigDecimal impret = readAmount(row,"IMPRET");
    BigDecimal suplidos = readAmount(row,"SUPLIDOS");
    return total.subtract(impret).add(suplidos);
  }

//------------------------------------------------------------------------------------------

  private static BigDecimal readAmount(ColumnSource row, String column) throws SQLException {
    // A null column returns null and makes the caller's add throw NullPointerException.
    return (BigDecimal)row.getObject(column);
  }

//------------------------------------------------------------------------------------------

  private void dispatchAmounts(XArray payments) throws SQLException {

    // Dues use the unconverted amount; the send methods pass the exchange rate separately. A zero
    // amount creates no dues.
    BigDecimal total = computeNetTotal();
    if (total.signum()==0)
      return;

    // For TIPOFAC X the amount due is negated.
    if (tipoFactura.equals("X"))
      total = total.negate();

    if (isSalesRegister())
      sendSalesEntry(total,payments);
    else {
      // When the DUA amounts were charged to the contact (TRDUDAT false), tariffs and import VAT
      // are added to the amount due, matching the contact lines that createEntry posts.
      if (tariffsB!=null && !getRow().getBoolean("TRDUDAT"))
        total = total.add(tariffsB).add(ivaB);
      sendPurchEntry(total,payments);
    }
  }

//------------------------------------------------------------------------------------------

  private void dispatchEntry() throws SQLException {

    // Removes the dues of the old row's key through the register's dispatcher.
    if (isSalesRegister())
      sendSalesDelete();
    else
      sendPurchDelete();
  }

//------------------------------------------------------------------------------------------

  private void sendSalesEntry(BigDecimal total, XArray payments) throws SQLException {

    if (salesSender==null) {
      salesSender = new IvaSalesDispatcher();
      salesSender.shareConnection(this);
    }

    SQLRow row = getRow();
    // Positional command: INSERT, key, customer, rate, amount, document, document date and payment
    // method, then either DFPAGO1 and DFPAGO2 or the payments array.
    sqlParams.clear();
    sqlParams.add("INSERT");
    sqlParams.add(row.get("ANYO"));
    sqlParams.add(row.get("SERIE"));
    sqlParams.add(row.get("NUMERO"));
    sqlParams.add(row.get("CONCOD"));
    sqlParams.add(row.get("CAMBIO"));
    sqlParams.add(total);
    sqlParams.add(row.get("DOCUMENTO"));
    sqlParams.add(row.get("FECHADOC"));
    sqlParams.add(row.get("FORMAPAGO"));
    // An explicit payments array replaces the two payment-term columns.
    if (payments==null) {
      sqlParams.add(row.get("DFPAGO1"));
      sqlParams.add(row.get("DFPAGO2"));
    }
    else
      sqlParams.add(payments);
    salesSender.run(sqlParams);
  }

//------------------------------------------------------------------------------------------

  private void sendSalesDelete() throws SQLException {

    if (salesSender==null) {
      salesSender = new IvaSalesDispatcher();
      salesSender.shareConnection(this);
    }

    // The key comes from the old row, so after a key change in update the stored dues are the ones
    // removed.
    SQLRow row = getOldRow();
    sqlParams.clear();
    sqlParams.add("DELETE");
    sqlParams.add(row.get("ANYO"));
    sqlParams.add(row.get("SERIE"));
    sqlParams.add(row.get("NUMERO"));
    salesSender.run(sqlParams);
  }

//------------------------------------------------------------------------------------------

  private void sendPurchEntry(BigDecimal total, XArray payments) throws SQLException {

    if (purchSender==null) {
      purchSender = new IvaPurchDispatcher();
      purchSender.shareConnection(this);
    }

    // Unlike sales, purchases also send CONTIP, and send the SERIE.NUMERO reference instead of
    // DOCUMENTO.
    SQLRow row = getRow();
    sqlParams.clear();
    sqlParams.add("INSERT");
    sqlParams.add(row.get("ANYO"));
    sqlParams.add(row.get("SERIE"));
    sqlParams.add(row.get("NUMERO"));
    sqlParams.add(row.get("CONTIP"));
    sqlParams.add(row.get("CONCOD"));
    sqlParams.add(row.get("CAMBIO"));
    sqlParams.add(total);
    sqlParams.add(buildDocumentRef());
    sqlParams.add(row.get("FECHADOC"));
    sqlParams.add(row.get("FORMAPAGO"));
    if (payments==null) {
      sqlParams.add(row.get("DFPAGO1"));
      sqlParams.add(row.get("DFPAGO2"));
    }
    else
      sqlParams.add(payments);
    purchSender.run(sqlParams);
  }

//------------------------------------------------------------------------------------------

  private void sendPurchDelete() throws SQLException {

    if (purchSender==null) {
      purchSender = new IvaPurchDispatcher();
      purchSender.shareConnection(this);
    }

    // Uses the old row's key, as for sales.
    SQLRow row = getOldRow();
    sqlParams.clear();
    sqlParams.add("DELETE");
    sqlParams.add(row.get("ANYO"));
    sqlParams.add(row.get("SERIE"));
    sqlParams.add(row.get("NUMERO"));
    purchSender.run(sqlParams);
  }

//------------------------------------------------------------------------------------------

  private void findDuplicates(boolean checkDuplicates) throws SQLException {

    if (!checkDuplicates)
      return;

    assert !isSalesRegister();

    SQLRow row = getRow();
    XDate fecha = row.getDate("FECHAREG");
    // Compared in the invoice's own currency, by value through compareTo.
    BigDecimal total = computeTotal(row,isISP.booleanValue(),tipoOper);

    // The search window runs from six months before FECHAREG to six months after it, for the same
    // contact.
    GregorianCalendar cal = new GregorianCalendar();
    cal.setTime(fecha);
    cal.add(GregorianCalendar.MONTH,-6);
    XDate fecha1 = new XDate(cal);
    cal.add(GregorianCalendar.MONTH,12);
    XDate fecha2 = new XDate(cal);

    if (stBases==null) {
      StringBuilder q = new StringBuilder();
      q.append("SELECT ANYO,SERIE,NUMERO,FECHADOC,DOCUMENTO,");
      for (int i=1; i<=5; i++)
        q.append("IVABIM"+i+",IVAIMP"+i+",RECBIM"+i+",RECIMP"+i+",");
      // Joins the series table so that each candidate's total is computed with its own ISP flag
      // and TIPOPER.
      q.append("BASEEX,GASTOSF,S.ISP,S.TIPOPER ");
      q.append("FROM IVASOP,IVASSOP S WHERE SERIE=S.CODIGO ");
      q.append("ORDER BY CONTIP,CONCOD,FECHAREG,ANYO,SERIE,NUMERO ");
      q.append("INDEX CONTIP=?,CONCOD=?,FECHAREG>?,FECHAREG<?");
      stBases = prepareStatement(q.toString());
    }

    int k = 1;
    stBases.setObject(k++,row.get("CONTIP"));
    stBases.setObject(k++,row.get("CONCOD"));
    stBases.setObject(k++,fecha1);
    stBases.setObject(k++,fecha2);
    ResultSet rs = stBases.executeQuery();

    while (rs.next()) {
      boolean isISP = rs.getBoolean("S.ISP");
      String tipoOper = rs.getString("S.TIPOPER");
      // The cast expects the result set to implement ColumnSource as well.
      BigDecimal t = computeTotal((ColumnSource)rs,isISP,tipoOper);
      if (total.compareTo(t)==0) {
        // The record being updated matches itself, so it is skipped.
        if (row.getInt("ANYO")==rs.getInt("ANYO") && row.getString("SERIE").equals(rs.getString("SERIE")) &&
            row.getInt("NUMERO")==rs.getInt("NUMERO"))
          continue; // El registro consultado es el que se está modificando
        // With AVIDUPS off, an equal total alone marks a duplicate. With it on, FECHADOC must also
        // match, and so must the documents.
        if (!warnDuplicates) {
          markDuplicate(rs);
          return;
        }
        if (!row.getDate("FECHADOC").equals(rs.getObject("FECHADOC")))
          continue;
        String docum1 = row.getString("DOCUMENTO");
        String docum2 = rs.getString("DOCUMENTO");
        // Documents match when both are missing or when, ignoring case, one ends with the other.
        // For example, "F-0012" matches "f-0012", and it also matches "12".
        boolean b = docum1==null && docum2==null;
        if (docum1!=null && docum2!=null) {
          String s1 = docum1.toUpperCase();
          String s2 = docum2.toUpperCase();
          b = s1.endsWith(s2) || s2.endsWith(s1);
        }
        // Only the first match is reported, as a warning in DUPLICADO; the record is still saved.
        if (b) {
          markDuplicate(rs);
          return;
        }
      }
    }
  }

  private boolean markDuplicate(ResultSet rs) throws SQLException {
    // For example, "7-A.15".
    String s = rs.getObject("ANYO")+"-"+rs.getString("SERIE")+"."+rs.getObject("NUMERO");
    getResultRow().set("DUPLICADO","El registro introducido puede ser un duplicado de '"+s+"'.");
    return true;
  }

//------------------------------------------------------------------------------------------

  private SQLException buildError(String s) {
    // Every validation error carries the row's DOCUMENTO, or "null" when it is empty.
    return new SQLException(s+"\nDocumento: "+getRow().getString("DOCUMENTO"));
  }

//------------------------------------------------------------------------------------------

  private void checkNotSaleInvoice(Integer anyo, String serie, Integer numero)
      throws SQLException {

    // Whether VENFACTURAS exists is checked once and cached; without that table no check is made.
    if (hayVenfacturas==null)
      hayVenfacturas = Boolean.valueOf(tableExists("VENFACTURAS"));
    if (!hayVenfacturas.booleanValue())
      return;

    if (isSaleInvoice(anyo,serie,numero))
      throw new SQLException("El registro de IVA "+
          anyo+"-"+serie+"."+numero+" se corresponde con una factura de venta.\n"+
          "No se puede modificar ni borrar.");
    if (isTicket(anyo,serie,numero))
      throw new SQLException("El registro de IVA "+
          anyo+"-"+serie+"."+numero+" se corresponde con un ticket.\n"+
          "No se puede modificar ni borrar.");
  }

//------------------------------------------------------------------------------------------

  private boolean isSaleInvoice(Integer anyo, String serie, Integer numero) throws SQLException {

    if (stSaleInvoice==null)
      stSaleInvoice = prepareStatement("SELECT ANYO FROM VENFACTURAS WHERE ANYO=? AND SERIE=? AND NUMERO=?");

    int k = 1;
    stSaleInvoice.setObject(k++,anyo);
    stSaleInvoice.setObject(k++,serie);
    stSaleInvoice.setObject(k++,numero);
    ResultSet rs = stSaleInvoice.executeQuery();
    // True when VENFACTURAS has a row with this key.
    return rs.next();
  }

//------------------------------------------------------------------------------------------

  private boolean isTicket(Integer anyo, String serie, Integer numero) throws SQLException {

    // Tickets are matched on their VAT series and VAT number columns.
    if (stTicket==null)
      stTicket = prepareStatement("SELECT ANYO FROM TICKETS WHERE ANYO=? AND IVASERIE=? AND IVANUMERO=?");

    int k = 1;
    stTicket.setObject(k++,anyo);
    stTicket.setObject(k++,serie);
    stTicket.setObject(k++,numero);
    ResultSet rs = stTicket.executeQuery();
    return rs.next();
  }

//------------------------------------------------------------------------------------------

  private void checkLastInSerie(SQLRow row, String op) throws SQLException {

    Integer anyo = row.getInteger("ANYO");
    String serie = row.getString("SERIE");
    Integer numero = row.getInteger("NUMERO");

    // Records tied to a sales invoice or a ticket are refused before the position check.
    checkNotSaleInvoice(anyo,serie,numero);

    // The highest number of the series in this year must be this record's own.
    ResultSet rs1 = queryPreviousRecord(anyo,serie,null);
    if (rs1.next() && numero.intValue()!=rs1.getInt("NUMERO"))
      notLastError(op,anyo,serie,numero);

    // A record of the same series in the following year also blocks the operation.
    rs1 = queryNextRecord(Integer.valueOf(anyo.intValue()+1),serie,Integer.valueOf(0));
    if (rs1.next())
      notLastError(op,anyo,serie,numero);
  }

//------------------------------------------------------------------------------------------

  private void notLastError(String op, Integer anyo, String serie, Integer numero)
      throws SQLException {

    // Always throws, naming the operation that was refused.
    throw new SQLException("La factura "+anyo+"-"+serie+"."+numero+" no es la última de su serie.\n"+
        "No se puede "+op+".");
  }

//------------------------------------------------------------------------------------------

  private void checkLockDate(SQLRow row) throws SQLException {

    // Deferred series are never blocked.
    if (tipoFactura.equals("D"))
      return;

    boolean z = tipoOper.equals("X");
    // Purchases on import series with the DUA flag use DUAFECHAREG, and everything else uses
    // FECHAREG. Sales never unbox isDua, because the first test short-circuits.
    XDate fecha = row.getDate(isSalesRegister() || !z || !isDua ? "FECHAREG" : "DUAFECHAREG");
    // A missing date can only be DUAFECHAREG, and in that case no lock applies.
    if (fecha==null) {
      assert z;
      return;
    }

    if (fechaBloqueo==null)
      return;

    // The lock date itself is blocked: a record dated on the lock date fails, and one dated the
    // day after passes.
    if (fechaBloqueo.compareTo(fecha)>=0)
      throw new SQLException(
          "El registro de IVA está bloqueado hasta la fecha '"+
          fechaBloqueo.getDMY()+"'.");
  }

//------------------------------------------------------------------------------------------

  private void loadSupplierFlags(SQLRow row) throws SQLException {

    // Sales have no cash criterion and no contact withholding account.
    if (isSalesRegister()) {
      cashCriterion = false;
      cuentaRetencionContacto = null;
      return;
    }

    PreparedStatement st;
    Object os = row.get("CONTIP");
    // CONTIP P reads PROVEEDORES and A reads ACREEDORES. Any other type fails with a SQLException
    // without a message, and a null CONTIP throws NullPointerException.
    if (os.equals("P")) {
      if (stProveedor==null)
        stProveedor = prepareStatement("SELECT RECC,RETCUENTA FROM PROVEEDORES WHERE CODIGO=?");
      st = stProveedor;
    }
    else if (os.equals("A")) {
      if (stAcreedor==null)
        stAcreedor = prepareStatement("SELECT RECC,RETCUENTA FROM ACREEDORES WHERE CODIGO=?");
      st = stAcreedor;
    }
    else
      throw new SQLException();

    st.setObject(1,row.get("CONCOD"));
    ResultSet rs = st.executeQuery();
    rs.next();
    // RECC sets the cash criterion that validateSerie, checkExemptBases and createIvaLines read.
    cashCriterion = rs.getBoolean("RECC");
    cuentaRetencionContacto = rs.getString("RETCUENTA");
  }

//------------------------------------------------------------------------------------------

  @Override
  public void close() {

    // Statements are closed and set to null, so they are prepared again, with the current table,
    // on next use. The helper objects are closed but keep their references, and the cached PARIVA
    // and IVATIPOS values stay loaded.
    super.close();
    closeQuietly(stQuery); stQuery = null;
    closeQuietly(stQuerySerie); stQuerySerie = null;
    closeQuietly(stNextRecord); stNextRecord = null;
    closeQuietly(stPrevRecord); stPrevRecord = null;
    closeQuietly(stDeleteB); stDeleteB = null;
    closeQuietly(stInsertB); stInsertB = null;
    closeQuietly(stDuaDetail); stDuaDetail = null;
    closeQuietly(stDua); stDua = null;
    closeQuietly(stTransitario); stTransitario = null;
    closeQuietly(stClientL); stClientL = null;
    closeQuietly(stProveedor); stProveedor = null;
    closeQuietly(stAcreedor); stAcreedor = null;
    closeQuietly(quCliente); quCliente = null;
    closeQuietly(stUpdateEntry); stUpdateEntry = null;
    closeQuietly(stBases); stBases = null;
    closeQuietly(stSii); stSii = null;
    closeQuietly(stSaleInvoice); stSaleInvoice = null;
    closeQuietly(stTicket); stTicket = null;
    closeQuietly(checkYear);
    closeQuietly(journalWriter);
    closeQuietly(lineWriter);
    closeQuietly(salesSender);
    closeQuietly(purchSender);
    closeQuietly(siiQueue);
  }
}
