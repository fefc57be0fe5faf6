/*
 * The main window of an accounting application. main and the constructors store the server and
 * credentials, then call loadRecords. loadRecords opens the base database named by code, updates
 * its schema on the first load, and loops through company selection until a company's per-year
 * database is connected. connect runs the data upgrade and builds the AccountingParams session.
 * buildMenus then fills the menu bar, depending on the session's tax parameters, the admin and
 * multi-user flags and the accounting-module flag. Menu items use string keys that match the cases
 * of createForm, createReport, createProcess and createList, and each of these returns null for an
 * unknown key.
 */
package accounting;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import lib.util.Holder;
import lib.util.SystemInfo;
import lib.util.XArray;

/**
 * Aplicación de contabilidad
 */
public class AccountingFrame extends AppContext {
  
  /**
   * Message key for the window title. Messages.get translates it in the constructor, and connect
   * reuses it as the first part of the title.
   */
  private String title;
  /**
   * Base database name. loadRecords connects to it to select a company, then builds each company
   * database name from it in the form code_ANYO_CODIGO.
   */
  private String code;
  /**
   * Built by openSession from the company connection and record. While it is null, buildMenus adds
   * only the main menu, and methods that dereference it, such as getCompanyCode and getKeys, would
   * throw NullPointerException.
   */
  protected AccountingParams session;
  /**
   * The selected company row. Its CODIGO and ANYO columns choose the database to open, ANYO and
   * NOMBRE go into the title, and NOMBRE and EBUSQUEDA decide whether a failed connection stops
   * the selection loop.
   */
  protected Record record;
  /**
   * Lazy cache behind getKeys. connect sets it to null so that the next getKeys call rebuilds it
   * from the newly opened session.
   */
  protected KeyStore2 keys;
  
  /**
   * Arguments are positional and optional. Each missing one becomes null, so args {"srv", "u1"}
   * give dbname "srv", user "u1" and clave null.
   */
  public static void main(String[] args) {
    // Runs before any window is created, because the constructor builds and may show the frame
    // straight away.
    UiUtil.init();
    int i = 0;
    String dbname = args.length > i ? args[i++] : null;
    String user = args.length > i ? args[i++] : null;
    String clave = args.length > i ? args[i++] : null;
    new AccountingFrame(dbname, user, clave);
  }
  
  /**
   * @param server nombre del servidor
   * @param user nombre del usuario
   * @param clave clave de acceso
   */
  public AccountingFrame(String server, String user, String clave) {
    // Uses "CONT" as the base database name and "Contabilidad" as the title key. The protected
    // constructor lets other applications pass their own values.
    this(server, user, clave, "CONT", "Contabilidad");
  }
  
  /**
   * @param server nombre del servidor
   * @param user nombre del usuario
   * @param clave clave de acceso
   * @param code nombre base de la base de datos
   * @param title título de la ventana
   */
  protected AccountingFrame(String server, String user, String clave, String code, String title) {
    super(Messages.get(title));
    // Window icons are set on every platform except macOS.
    if (!SystemInfo.isMac) { setIconImages(Icons.appImages()); }
    setHelpSite(createHelpSite());
    setServer(server);
    setCredentials(user, clave);
    this.code = code;
    this.title = title;
    try {
      // loadRecords can return without a connection when the first company selection is cancelled.
      // The null check below then quits instead of showing an empty frame.
      loadRecords();
      if (getConnection() == null) { quit(); }
      else { showFrame(); }
    } catch (AssertionError | Exception e) {
      showError(e);
      quit();
    }
  }
  
  @Override
  protected void reopen() {
    // Opens a fresh frame with the same server and credentials. It goes through the three-argument
    // constructor, so the new frame always uses the default code and title.
    Credentials info = getCredentials();
    new AccountingFrame(getServer(), info.getUser(), info.getPassword());
  }
  
  @Override
  protected MenuBase createSource() {
    return new MainMenu();
  }
  
  /**
   * Each call returns a new schema upgrader bound to this frame. updateDatabase uses it either for
   * a full version upgrade or for a plain update.
   */
  protected DbUpgrader createSchema() {
    return new AccountingSchema(this);
  }
  
  /**
   * Each call returns a new data upgrader. connect runs it against every company connection, and
   * updateDatabase hands it to DatabaseUpgrader during a version upgrade.
   */
  protected DbUpgrader createData() {
    return new SchemaUpgrades(this);
  }
  
  protected HelpSite createHelpSite() {
    return new AccountingHelpSite();
  }
  
  /**
   * Needs record to be set and getConnection() to return the company connection, so connect calls
   * it only after super.connect and the data upgrade.
   */
  protected void openSession() throws SQLException {
    session = new AccountingParams(getConnection(), record);
  }
  
  /**
   * Called only on the first load. When an upgrade is pending, only the DBA user may run it: other
   * users get an SQLException carrying the explanatory message, and the DBA is asked to confirm.
   * Without a pending upgrade, the schema is simply updated with the current password.
   */
  private void updateDatabase(Connection conn) throws EOFException, FileNotFoundException, InterruptedIOException,
      UnsupportedEncodingException, SocketException, SQLException {
    if (DatabaseUpgrader.hasPendingCommit()) {
      String msg = "Se ha actualizado la versión del programa y, por tanto, hay que actualizar también las bases de datos.";
      msg += "\n\n";
      // The constant comes first, so a null user name counts as not DBA instead of throwing.
      if (!"DBA".equals(getCredentials().getUser())) {
        msg += "Este proceso debe realizarlo el usuario DBA.";
        throw new SQLException(msg);
      }
      msg += "Este proceso puede tardar unos minutos.\n";
      msg += "¿Desea realizarlo ahora?";
      if (!Dialogs.confirm(this, "Actualización de versión", msg, "Sí", "No", Dialogs.QUESTION)) {
        // Declining the upgrade calls SystemInfo.exit(0) instead of carrying on with a database
        // that has not been upgraded.
        SystemInfo.exit(0);
      }
      DatabaseUpgrader.upgrade(this, conn, createSchema(), createData());
    } else {
      createSchema().update(conn, getCredentials().getPassword());
    }
  }
  
  @Override
  public void loadRecords() throws EOFException, FileNotFoundException, InterruptedIOException,
      UnsupportedEncodingException, SocketException, SQLException {
    // The guard is opened before any connection work, and the outer finally always ends it,
    // including on the early returns inside the loop.
    SystemGuard guard = new SystemGuard(this);
    guard.begin();
    try {
      // Captured before the current connection is closed. It marks the first load, which enables
      // the schema update and lets a cancelled selection end the program.
      boolean firstTime = getConnection() == null;
      // Keeps the previous company, so a cancelled selection during a company change falls back to
      // it. On the first load it is null.
      Record old = record;
      closeConnection();
      Connection conn = openConnection(code);
      if (firstTime) { updateDatabase(conn); }
      // Se repite hasta conectar con la base de datos de la empresa seleccionada
      while (getConnection() == null) {
        // The finally at the bottom of each pass closes conn, so any pass after the first must
        // open the base database again.
        if (conn.isClosed()) {
          conn = openConnection(code);
        }
        Record r;
        try {
          r = CompanySelector.select(this, conn, firstTime);
          if (r == null) { r = old; }
        } catch (SQLException e) {
          conn.close();
          throw e;
        }
        record = r;
        // The record can only be null here when the selector returned null and there was no
        // previous company, which happens only on the first load. The assert states this.
        // Returning leaves the connection null, so the constructor quits.
        if (this.record == null) {
          assert firstTime;
          conn.close();
          return;
        }
        try {
          // The lambda cannot reassign the local conn, so the Holder carries the base connection
          // in and the company connection out.
          Holder wrapper = new Holder(conn);
          runTask(() -> {
            // With code "CONT", the company database name is "CONT_" + ANYO + "_" + CODIGO.
            // Company 7 therefore opens CONT_<year>_7.
            Integer company = record.getInt("CODIGO");
            Integer year = record.getInt("ANYO");
            // Revocations are read from the base database, so this has to happen before that
            // connection is closed on the next line.
            applyRevokes((Connection) wrapper.get(), company);
            ((Connection) wrapper.get()).close();
            wrapper.set(openConnection(code + "_" + year + "_" + company));
          });
          connect((Connection) wrapper.get());
        } catch (Exception e) {
          // After a connection failure the loop normally runs again and offers company selection
          // once more. The check below decides when to give up.
          showError(e);
          // Stops when the record has a NOMBRE but no EBUSQUEDA value. The return skips building
          // the menus, and the finally blocks still close conn and end the guard.
          if (!this.record.isNull("NOMBRE") && this.record.isNull("EBUSQUEDA")) { return; }
        } finally {
          // On success the task has already closed this base connection. Calling close on a closed
          // JDBC Connection has no effect, so the extra call is harmless.
          conn.close();
        }
      }
      // Reached only after the loop has exited with a company connected, so the menus are built
      // for that company.
      buildMenus();
      updateFrame();
    } finally {
      guard.end();
    }
  }
  
  /**
   * The parameter is the company number read from CODIGO, not the code field. Permissions are
   * cleared first, so revocations from a previous company never carry over. When the procedure
   * returns no row, nothing is revoked.
   */
  private void applyRevokes(Connection conn, Integer code) throws SQLException {
    // Aplica las revocaciones de permisos de la empresa y, si hay usuarios, del usuario conectado.
    getPermissions().clear();
    // In single-user mode the procedure gets SQL NULL as the user, so only the company-wide
    // revocations come back.
    final String user = isMultiUser() ? getCredentials().getUser() : null;
    try (PreparedStatement cs = conn.prepareStatement("CALL MENPERMISOS_GET_REVOKES (?,?)")) {
      cs.setObject(1, code);
      cs.setObject(2, user);
      // The result set is closed when its statement closes at the end of the try-with-resources.
      ResultSet rs = cs.executeQuery();
      if (rs.next()) {
        // The first column of the first row holds an array of permission names. Each element is
        // cast to String and revoked.
        for (Object permiso: (XArray) rs.getObject(1)) { getPermissions().revoke((String) permiso); }
      }
    }
  }
  
  @Override
  public void connect(Connection conn) throws EOFException, FileNotFoundException, InterruptedIOException,
      UnsupportedEncodingException, SocketException, SQLException {
    // The base class attaches the connection first, because the task below and openSession read it
    // through getConnection().
    super.connect(conn);
    runTask(() -> {
      String clave = getCredentials().getPassword();
      // The data upgrade runs on every company connection with the current password. If the
      // upgrade closes the connection, reconnect restores it before the session is built.
      createData().runUpgrade(conn, clave);
      if (conn.isClosed()) { reconnect(); }
      // Cleared before openSession so that getKeys loads the keystore of the new company and not
      // the previous one.
      keys = null;
      openSession();
    });
    // For the default title the result is the translated title, then " : ", the ANYO value, " : "
    // and the NOMBRE value.
    setTitle(Messages.get(title) + " : " + record.getString("ANYO") + " : " + record.getString("NOMBRE"));
  }
  
  @Override
  public void reconnect() throws EOFException, FileNotFoundException, InterruptedIOException,
      UnsupportedEncodingException, SocketException, SQLException {
    super.reconnect();
    // The menu and frame rebuild is queued on the Swing event thread instead of running inside the
    // caller, which may be a background task such as the one in connect.
    EventQueue.invokeLater(() -> {
      buildMenus();
      updateFrame();
    });
  }
  
  /**
   * Construye el menú de la aplicación.
   */
  protected void buildMenus() {
    // The bar is cleared first, so repeated calls after a reconnect or a company change do not
    // duplicate menus.
    clearMenuBar();
    buildMainMenu();
    // Without a session only the main menu is shown. The other builders read session data, and
    // buildVatMenu would throw on a null session.
    if (session == null) { return; }
    if (AccountingParams.hasAccountingModule()) { buildAccountingMenu(); }
    buildVatMenu();
    buildCollectionsMenu();
    buildPaymentsMenu();
    buildPersonalMenu();
  }
  
  /**
   * Crea el menú principal de la aplicación.
   */
  protected void buildMainMenu() {
    // Several entries depend on roles: the log query needs multi-user mode and admin rights, the
    // user data item needs multi-user mode, and company data needs admin rights.
    JMenu m = addMenu("Principal");
    addProcess(m, "CambioEjercicio");
    addCompanyChange(m);
    JMenu m1 = addSubmenu(m, "Formas de pago");
    addForm(m1, "FORMASPAGO");
    addForm(m1, "FORMASPAGOT");
    m1 = addSubmenu(m, "Otros");
    addOthersMenu(m1);
    addClosingMenu(m1);
    addForm(m, "QUERYDEF");
    m.addSeparator();
    addBackupItems(m, "Backup", "Restore");
    if (isMultiUser() && isAdmin()) { addReport(m, "WalQuery"); }
    addPreferences(m);
    if (isMultiUser()) { addIconItem(m, "DatosUsuario", "Datos del usuario", Icons.USER); }
    if (isAdmin()) { addProcess(m, "DatosEmpresa"); }
    // Adds an entry only when a session exists and VeriFactu mode is on.
    addDeclarationItem(m);
    addHelpMenu(m);
    m.addSeparator();
    addExit(m);
  }
  
  /**
   * Protected so that subclasses can change the "Otros" submenu. Only administrators see the
   * keystore settings form.
   */
  protected void addOthersMenu(JMenu m) {
    addForm(m, "LOGOTIPOS");
    addForm(m, "MEMBRETES");
    if (isAdmin()) { addForm(m, "PARKEYSTORE"); }
    addForm(m, "MONEDAS");
    addForm(m, "PAISES");
    addForm(m, "TAXTYPES");
  }
  
  private void addDeclarationItem(JMenu m) {
    // buildMainMenu runs before buildMenus checks the session, so this method has to handle a null
    // session itself.
    if (session == null || !session.getTaxParams().isVeriFactuMode()) { return; }
    addMenuItem(m, "Declaración responsable", Icons.DECLARATION).addActionListener(e -> {
      try  {
        // The listener catches AssertionError and Exception, so a failing report shows an error
        // dialog instead of an exception escaping the Swing listener.
        getReport("DeclaracionResponsable").execute();
      } catch (AssertionError | Exception ex) {
        showError(ex);
      }
    });
  }
  
  protected void addHelpMenu(JMenu m) {
    addHelp(m, "Manual", "index");
    addAbout(m, new Messages());
  }
    
  @Override
  protected void setMainPanel(JPanel pane) {
    try {
      // The one-element array lets the lambda hand back the count, because a captured local
      // variable cannot be assigned.
      int[] numero = {0};
      runTask(() -> {
        PreparedStatement pstm;
        pstm = getConnection().prepareStatement("CALL OBLIGADOS_TRIBUTARIOS ('CODIGO')");
        try (pstm) {
          ResultSet rset = pstm.executeQuery();
          rset.next();
          numero[0] = rset.getInt("NUMERO");
        }
      });
      // A NUMERO greater than 1 selects the "several taxpayers" text. A value of 0 or 1 selects
      // the single-taxpayer text.
      String title = numero[0] > 1 ? "** Sistema con varios obligados tributarios **" : "** Sistema con un obligado tributario **";
      JLabel lb = new JLabel(title, SwingConstants.CENTER);
      // A 1-pixel light gray line above the label separates it from the panel, and 8 pixels of
      // padding above and below give it room.
      lb.setBorder(new CompoundBorder(
        new MatteBorder(1, 0, 0, 0, Color.lightGray), new EmptyBorder(8, 0, 8, 0)
      ));
      JPanel pane2 = new JPanel(new BorderLayout());
      pane2.add(pane, BorderLayout.CENTER);
      pane2.add(lb, BorderLayout.SOUTH);
      super.setMainPanel(pane2);
    } catch (Exception e) {
      showError(e);
    }
  }
  
  /**
   * Agrega menús contables.
   */
  protected void buildAccountingMenu() {
    JMenu m, m1;
    m = addMenu("Contable");
    m1 = addSubmenu(m, "Cuentas");
    addForm(m1, "CUENTAS");
    addForm(m1, "ApuntesCuentas");
    addForm(m1, "ApuntesRepasar");
    m1.addSeparator();
    addReport(m1, "CUENTAS");
    addReport(m1, "SaldosCuentas");
    addReport(m1, "SaldosCuentasMes");
    addReport(m1, "FichasCuentas");
    addReport(m1, "EvolucionCuenta");
    m1.addSeparator();
    addProcess(m1, "CuentasmovCambiar");
    addProcess(m1, "CambioNivMov");
    addProcess(m1, "ImportarCuentas");
    m1 = addSubmenu(m, "Asientos");
    addForm(m1, "ASIENTOS");
    addReport(m1, "Descuadres");
    addReport(m1, "Diario");
    addReport(m1, "DiarioMensual");
    addReport(m1, "AsientosPorNum");
    addProcess(m1, "AsientosBloquear");
    m1.addSeparator();
    addProcess(m1, "RenumerarAsientos");
    addProcess(m1, "ImportarAsientos");
    if (isAdmin()) { addProcess(m1, "DOCASIENTOS"); }
    m1 = addSubmenu(m, "Extractos");
    addReport(m1, "ExtractoCuentas");
    addReport(m1, "SeleccionApuntes");
    m1.addSeparator();
    addReport(m1, "IngresosGastos");
    m1 = addSubmenu(m, "Balances");
    addReport(m1, "BalanceSumasYSaldos");
    addReport(m1, "BalanceComprobacion");
    addReport(m1, "Balance");
    addProcess(m1, "LibrosAnuales");
    addProcess(m1, "Modelo200");
    m1.addSeparator();
    addForm(m1, "BALANCES");
    addForm(m1, "BALEPICU");
    addForm(m1, "BALEPISUM");
    m1.addSeparator();
    addReport(m1, "DefBalance");
    addReport(m1, "CompBalances");
    m.addSeparator();
    m1 = addSubmenu(m, "Amortizaciones");
    addForm(m1, "AMORTIZ");
    addForm(m1, "AMORTIP");
    m1.addSeparator();
    addReport(m1, "AMORTIZ");
    addReport(m1, "AmortizFichas");
    addReport(m1, "AmortizPrevision");
    m1.addSeparator();
    addProcess(m1, "AmortizRealizar");
    addProcess(m1, "AmortizDeshacer");
    addProcess(m1, "AmortizFactor");
    m1.addSeparator();
    addForm(m1, "ConfigAmortiz");
    addProcess(m1, "ImportarAmortiz");
    m1 = addSubmenu(m, "Inventario");
    addForm(m1, "INVENCAB");
    addReport(m1, "InventarioComprobacion");
    addReport(m1, "InventarioContable");
    m1.addSeparator();
    addForm(m1, "ConfigInven");
    addProcess(m1, "ImportarInventario");
    m1 = addSubmenu(m, "Ratios");
    addReport(m1, "RATIOS");
    addReport(m1, "RatiosResumen");
    addForm(m1, "RATIOS");
    m.addSeparator();
    m1 = addSubmenu(m, "Conceptos");
    addForm(m1, "CONCONT");
    addReport(m1, "CONCONT");
    m1 = addSubmenu(m, "Imputaciones");
    addForm(m1, "IMPUTACIONES");
    addReport(m1, "SumasImputaciones");
    addForm(m, "TDIARIOS");
    addForm(m, "PARCONT");
  }
  
  /**
   * Agrega menús del IVA.
   */
  protected void buildVatMenu() {
    // Called only after buildMenus has checked that the session is not null. The VeriFactu and
    // TicketBAI flags are read once and decide which submission items are added.
    TaxParams tax = session.getTaxParams();
    final boolean verifactuMode = tax.isVeriFactuMode();
    final boolean ticketBaiEnabled = tax.isTicketBaiEnabled();
    JMenu m, m1;
    m = addMenu("IVA");
    m1 = addSubmenu(m, "Repercutido");
    addForm(m1, "IVAREP");
    addForm(m1, "IVASREP");
    addReport(m1, "IVAREP");
    // The two modes exclude each other, and the asserts check this when assertions are enabled. If
    // both flags were true with assertions off, the VeriFactu branch would win.
    if (verifactuMode) {
      assert !ticketBaiEnabled;
      m1.addSeparator();
      addVrftItems(m1);
    } else if (ticketBaiEnabled) {
      assert !verifactuMode;
      m1.addSeparator();
      addTbaiItems(m1);
    }
    m1.addSeparator();
    addForm(m1, "FORIVAREP");
    // Export and purge processes for output VAT are shown only to administrators.
    if (isAdmin()) {
      addProcess(m1, "DOCIVAREP");
      addProcess(m1, "DepurarIvaRep");
    }
    addForm(m1, "ConfigIvaRep");
    m1 = addSubmenu(m, "Soportado");
    addForm(m1, "IVASOP");
    addForm(m1, "IVASSOP");
    addReport(m1, "IVASOP");
    addReport(m1, "IvaSopProrratas");
    addReport(m1, "Facturae");
    m1.addSeparator();
    addProcess(m1, "RenumerarIvaSop");
    if (isAdmin()) {
      addProcess(m1, "DOCIVASOP");
      addProcess(m1, "DepurarIvaSop");
    }
    addForm(m1, "ConfigIvaSop");
    addReport(m, "IvaRegistro");
    m.addSeparator();
    m1 = addSubmenu(m, "Liquidación");
    addProcess(m1, "Iva340");
    addProcess(m1, "Iva347");
    addForm(m1, "IVA347MAIL");
    addProcess(m1, "Iva349");
    addReport(m1, "Iva303");
    addReport(m1, "Iva390");
    addReport(m1, "Iva369");
    // The SII submission form and process appear only when the tax parameters enable SII.
    if (session.getTaxParams().isSiiEnabled()) {
      m1.addSeparator();
      addForm(m1, "SIIENVIOS");
      addProcess(m1, "SIIENVIOS");
    }
    addReport(m, "IvaConsumos");
    addReport(m, "Retenciones");
    addReport(m, "IvaResumenMensual");
    addReport(m, "IngresosGastosIva");
    addReport(m, "EvolucionIva");
    addReport(m, "IvaDiferido");
    addReport(m, "IvaRequerimiento");
    addProcess(m, "IvaBloquear");
    m.addSeparator();
    addForm(m, "IVATIPOS");
    addForm(m, "TIPOSRET");
    m1 = addSubmenu(m, "Importación");
    addProcess(m1, "ImportarIva");
    addProcess(m1, "ImportarIvaBorrar");
    m.addSeparator();
    addForm(m, "ConfigIva");
  }

  /**
   * Protected hook for the VeriFactu entries, which are added only in VeriFactu mode.
   */
  protected void addVrftItems(JMenu m1) {
    addProcess(m1, "VrftEnviar");
    addForm(m1, "VRFTENV");
  }
  
  /**
   * Protected hook for the TicketBAI entries, which are added only when TicketBAI is enabled and
   * VeriFactu mode is off.
   */
  protected void addTbaiItems(JMenu m1) {
    addProcess(m1, "TbaiEnviar");
    addForm(m1, "TBAIENV");
    addProcess(m1, "TbaiAbout");
  }

  /**
   * Crea los menús de cobros.
   */
  protected void buildCollectionsMenu() {
    JMenu m, m1;
    m = addMenu("Cobros");
    addForm(m, "COBROS");
    addProcess(m, "CobrosRealizar");
    addRemittanceMenu(m);
    m1 = addSubmenu(m, "Recibos");
    addForm(m1, "RECIBOS");
    addReport(m1, "RECIBOS");
    m1.addSeparator();
    addProcess(m1, "RECIBOS");
    addForm(m1, "FORRECIBOS");
    m.addSeparator();
    addReport(m, "CobrosPendientes");
    addReport(m, "COBROS");
    if (AccountingParams.hasAccountingModule()) { addReport(m, "SaldosCtasCobros"); }
    addReport(m, "CobrosDesfase");
    addProcess(m, "CobrosAsignar");
    addProcess(m, "CobrosAgrupar");
    m.addSeparator();
    addForm(m, "COBROSMAIL");
    addReport(m, "CobrosCartas");
    addForm(m, "FORCOBROSCARTA");
    // The separator is added only when at least one of the two entries below will follow it, so
    // the menu never ends with a separator.
    if (isAdmin() || AccountingParams.hasAccountingModule()) {
      m.addSeparator();
    }
    if (isAdmin()) { addProcess(m, "DepurarCobros"); }
    if (AccountingParams.hasAccountingModule()) { addForm(m, "ConfigCobros"); }
  }
  
  private void addRemittanceMenu(JMenu m) {
    JMenu m1;
    m1 = addSubmenu(m, "Remesas");
    addForm(m1, "REMESAS");
    addProcess(m1, "RemesasRealizar");
    addProcess(m1, "RemesasActRiesgos");
    addReport(m1, "HistoricoImpagados");
    // The remittance configuration form and its separator appear only with the accounting module.
    if (AccountingParams.hasAccountingModule()) {
      m1.addSeparator();
      addForm(m1, "ConfigRemesas");
    }
  }
  
  /**
   * Crea los menús de pagos.
   */
  protected void buildPaymentsMenu() {
    JMenu m, m1;
    m = addMenu("Pagos");
    addForm(m, "PAGOS");
    addProcess(m, "PagosRealizar");
    addProcess(m, "COBROSTAL");
    m1 = addSubmenu(m, "Cheques y Pagarés");
    addForm(m1, "TALONARIO");
    addProcess(m1, "TalonarioCargar");
    addReport(m1, "TALONARIO");
    addReport(m1, "TalonarioCartas");
    m1.addSeparator();
    addForm(m1, "FORTALONARIO");
    addForm(m1, "FORTALONCARTA");
    // The chequebook configuration form needs the accounting module.
    if (AccountingParams.hasAccountingModule()) {
      addForm(m1, "ConfigTalonario");
    }
    m1 = addSubmenu(m, "Órdenes de pago");
    addForm(m1, "ORDENESPAGO");
    addProcess(m1, "ORDENESPAGO");
    addForm(m, "DOMPAGOS");
    m1 = addSubmenu(m, "Previsiones");
    addForm(m1, "PAGOSPREV");
    addReport(m1, "PAGOSPREV");
    m.addSeparator();
    addReport(m, "PagosPendientes");
    addReport(m, "PAGOS");
    if (AccountingParams.hasAccountingModule()) {
      addReport(m, "SaldosCtasPagos");
    }
    // Same rule as in the collections menu: the separator is added only if the purge or the
    // configuration entry follows.
    if (isAdmin() || AccountingParams.hasAccountingModule()) {
      m.addSeparator();
    }
    if (isAdmin()) {
      addProcess(m, "DepurarPagos");
    }
    if (AccountingParams.hasAccountingModule()) {
      addForm(m, "ConfigPagos");
    }
  }
  
  /**
   * Crea los menús de personal.
   */
  protected void buildPersonalMenu() {
    JMenu m, m1;
    m = addMenu("Personal");
    addPartnerMenus(m);
    m.addSeparator();
    m1 = addSubmenu(m, "Contactos");
    addContactMenu(m1);
    m1 = addSubmenu(m, "Envío e-mail");
    addEmailMenu(m1);
  }
  
  /**
   * Protected so that subclasses can replace the partner submenus. Customers, suppliers, creditors
   * and representatives each have their own overridable hook, while banks use a private builder.
   */
  protected void addPartnerMenus(JMenu m) {
    JMenu m1;
    m1 = addSubmenu(m, "Clientes");
    addCustomerMenu(m1);
    m1 = addSubmenu(m, "Proveedores");
    addSupplierMenu(m1);
    m1 = addSubmenu(m, "Acreedores");
    addCreditorMenu(m1);
    m1 = addSubmenu(m, "Representantes");
    addRepresentativeMenu(m1);
    m1 = addSubmenu(m, "Bancos");
    addBankMenu(m1);
  }
  
  protected void addCustomerMenu(JMenu m1) {
    addForm(m1, "CLIENTES");
    addForm(m1, "TIPOSCLI");
    addReport(m1, "FichasClientes");
  }
  
  protected void addSupplierMenu(JMenu m1) {
    addForm(m1, "PROVEEDORES");
    addForm(m1, "TIPOSPRO");
    addReport(m1, "FichasProveedores");
  }
  
  protected void addCreditorMenu(JMenu m1) {
    addForm(m1, "ACREEDORES");
    addForm(m1, "TIPOSACR");
    addReport(m1, "FichasAcreedores");
  }
  
  protected void addRepresentativeMenu(JMenu m1) {
    addForm(m1, "REPRESENTANTES");
    addReport(m1, "FichasRepresentantes");
  }
  
  private void addBankMenu(JMenu m1) {
    addForm(m1, "BANCOS");
    // Bank reconciliation depends on the accounting module.
    if (AccountingParams.hasAccountingModule()) { addForm(m1, "BANCONCIL"); }
    addReport(m1, "FichasBancos");
  }

  private void addContactMenu(JMenu m1) {
    addForm(m1, "CONTACTOS");
    addReport(m1, "CONTACTOS");
    addProcess(m1, "ImportarPersonal");
  }

  private void addEmailMenu(JMenu m1) {
    addProcess(m1, "ENVIOMAIL");
    addForm(m1, "ENVIOMAIL");
    addProcess(m1, "DepurarEnvioMail");
    addForm(m1, "ConfigEnvioMail");
  }
  
  /**
   * Agrega menú de cierre de ejercicio.
   */
  protected void addClosingMenu(JMenu m) {
    m.addSeparator();
    addProcess(m, "CambioFechaMax");
    if (isAdmin()) {
      addTitledProcess(m, "CierreEjercicio", "Cierre del ejercicio");
      if (AccountingParams.hasAccountingModule()) {
        addIconItem(m, "MemoriaPymes", "Memoria de PYMES", Icons.DOCUMENT);
        addIconItem(m, "MemoriaAbreviada", "Memoria abreviada", Icons.DOCUMENT);
      }
    }
  }

  @Override
  public String getCompanyCode() {
    // Returns the session's company name, so it throws NullPointerException if called before a
    // company session exists.
    return session.getCompanyName();
  }
  
  @Override
  public KeyStore2 getKeys() {
    // Built on first use from the session's keystore bytes and password signature. If the session
    // has no keystore, keys stays null and each later call tries again.
    if (keys == null) {
      byte[] bytes = session.getKeystore();
      byte[] password = session.getKeystorePasswordSig();
      if (bytes != null) { keys = new KeyStore2(this, bytes, password); }
    }
    return keys;
  }

  @Override
  protected BaseFrame createForm(String formName) {
    // Maps a form key to a new window each time it is called, with null for keys not listed. Most
    // windows receive the session, and some receive only this frame.
    return switch (formName) {
      case "ACREEDORES" -> new CreditorsForm(this, session);
      case "AMORTIP" -> new AmortizationTypesForm(this, session);
      case "AMORTIZ" -> new AmortizationsForm(this, session);
      case "ASIENTOS" -> new EntriesForm(this, session);
      case "ApuntesCuentas" -> new AccountPostingsForm(this, session);
      case "ApuntesRepasar" -> new PostingsReviewForm(this, session);
      case "BALANCES" -> new BalancesWindow(this);
      case "BALEPICU" -> new AccountLinkWindow(this);
      case "BALEPISUM" -> new BalanceSumsForm(this);
      case "BANCONCIL" -> new BankReconciliationForm(this, session);
      case "BANCOS" -> new BanksForm(this, session);
      case "CLIENTES" -> new CustomersForm(this, session);
      case "COBROS" -> new CollectionsModule(this, session);
      case "COBROSMAIL" -> new CollectionMailDialog(this, session);
      case "CONCONT" -> new AccountingConceptsForm(this);
      case "ConfigAmortiz" -> new AmortizationConfigForm(this);
      case "ConfigCobros" -> new DuesConfigForm(this, session, "cobros");
      case "ConfigEnvioMail" -> new MailConfigForm(this);
      case "ConfigInven" -> new InventoryConfigForm(this);
      case "ConfigIva" -> new VatConfigForm(this, session);
      case "ConfigIvaRep" -> new OutputIvaWindow(this, session);
      case "ConfigIvaSop" -> new InputIvaWindow(this, session);
      case "ConfigPagos" -> new DuesConfigForm(this, session, "pagos");
      case "ConfigRemesas" -> new RemittanceConfigForm(this, session);
      case "ConfigTalonario" -> new ChequebookConfigForm(this, session);
      case "CONTACTOS" -> new ContactsForm(this, session);
      case "CUENTAS" -> new AccountsForm(this, session);
      case "DOMPAGOS" -> new DirectDebitsForm(this, session);
      case "ENVIOMAIL" -> new MailSendingsForm(this, session);
      case "FORCOBROSCARTA" -> new CollectionLetterFormatsForm(this);
      case "FORIVAREP" -> new OutputVatFormatForm(this, session);
      case "FORMASPAGO" -> new PaymentMethodsForm(this);
      case "FORMASPAGOT" -> new PaymentMethodTypesForm(this);
      case "FORRECIBOS" -> new ReceiptFormatsForm(this, session);
      case "FORTALONARIO" -> new ChequeFormatsForm(this);
      case "FORTALONCARTA" -> new ChequeLetterFormatsForm(this);
      case "IMPUTACIONES" -> new ImputationsForm(this, session);
      case "INVENCAB" -> new InventoryForm(this, session);
      case "IVA347MAIL" -> new Vat347MailForm(this, session);
      case "IVAREP" -> new IssuedVatForm(this, session);
      case "IVASOP" -> new SuppliedVatWindow(this, session);
      // The key is passed on, so one dialog class serves both the output and the input VAT series,
      // separated by key and title.
      case "IVASREP" -> new IvaSopDialog(this, session, formName, "Series de IVA repercutido");
      case "IVASSOP" -> new IvaSopDialog(this, session, formName, "Series de IVA soportado");
      case "IVATIPOS" -> new IvaTypesForm(this, session);
      case "LOGOTIPOS" -> new LogosForm(this);
      case "MEMBRETES" -> new LetterheadsForm(this);
      case "MONEDAS" -> new CurrenciesForm(this);
      case "ORDENESPAGO" -> new PaymentOrdersForm(this, session);
      case "PAGOS" -> new PaymentsForm(this, session);
      case "PAGOSPREV" -> new PaymentForecastsForm(this, session);
      case "PAISES" -> new CountriesForm(this);
      case "PARCONT" -> new AccountingSettingsForm(this);
      case "PARKEYSTORE" -> new KeystoreSettingsForm(this);
      case "PROVEEDORES" -> new SuppliersForm(this, session);
      case "QUERYDEF" -> new QueryDefinitionsForm(this);
      case "RATIOS" -> new RatiosForm(this);
      case "RECIBOS" -> new ReceiptsForm(this, session);
      case "REPRESENTANTES" -> new RepresentativesForm(this, session);
      case "REMESAS" -> new RemittancesForm(this, session);
      case "SIIENVIOS" -> new SiiSubmissionsForm(this, session);
      case "TALONARIO" -> new CheckBookWindow(this, session);
      case "TAXTYPES" -> new TaxTypesForm(this);
      case "TBAIENV" -> new TicketBaiSubmissionWindow(this);
      case "TDIARIOS" -> new DiaryTypesWindow(this);
      // One classification window serves creditors, customers and suppliers, chosen by the table
      // name passed in.
      case "TIPOSACR" -> new ClassificationTypesWindow(this, "ACREEDORES", session);
      case "TIPOSCLI" -> new ClassificationTypesWindow(this, "CLIENTES", session);
      case "TIPOSPRO" -> new ClassificationTypesWindow(this, "PROVEEDORES", session);
      case "TIPOSRET" -> new RetentionTypesWindow(this, session);
      case "VRFTENV" -> new VerifactuSubmissionWindow(this);
      default -> null;
    };
  }

  @Override
  protected ReportJob createReport(String reportName) {
    // Maps a report key to a new report job, with null for keys not listed. Some keys, such as
    // AMORTIZ, CUENTAS and RECIBOS, also exist in createForm, where they map to a form instead.
    return switch (reportName) {
      case "AMORTIZ" -> new AmortizationReport(this, session);
      case "AmortizFichas" -> new AmortizationCardsReport(this, session);
      case "AmortizPrevision" -> new AmortizationForecastReport(this, session);
      case "AsientosPorNum" -> new EntriesByNumberReport(this, session);
      case "Balance" -> new BalanceReport(this, session);
      case "BalanceSumasYSaldos" -> new TrialBalanceReport(this, session);
      case "BalanceComprobacion" -> new TrialBalanceCheckReport(this, session);
      case "COBROS" -> new CollectionsReport(this, session);
      case "CobrosPendientes" -> new PendingCollectionsReport(this, session);
      case "CobrosDesfase" -> new CollectionDelayReport(this, session);
      case "CompBalances" -> new BalanceCheckReportType(this);
      case "CONCONT" -> new SimpleTableReport(this, "Conceptos contables", reportName, 3, 20, 3);
      case "CONTACTOS" -> new ContactsReport(this, session, false);
      case "CUENTAS" -> new AccountsReport(this, session);
      case "DeclaracionResponsable" -> new ResponsibleDeclarationType(this);
      case "DefBalance" -> new BalanceDefinitionReport(this);
      case "Descuadres" -> new DiscrepancyReportType(this);
      case "Diario" -> new JournalReport(this, session);
      case "DiarioMensual" -> new MonthlyJournalReport(this, session);
      case "EvolucionCuenta" -> new AccountEvolutionReport(this, session);
      case "EvolucionIva" -> new VatEvolutionReport(this, session);
      case "ExtractoCuentas" -> new AccountStatementReport(this, session);
      case "Facturae" -> new IvaSource(this);
      case "FichasAcreedores" -> new CreditorCardsReport(this, session);
      case "FichasBancos" -> new BankCardsReport(this, session);
      case "FichasClientes" -> new CustomerCardsReport(this, session);
      case "FichasCuentas" -> new AccountCardsReport(this, session);
      case "FichasProveedores" -> new SupplierCardsReport(this, session);
      case "FichasRepresentantes" -> new RepresentativeCardsReport(this, session);
      case "CobrosCartas" -> new CollectionLettersReport(this, session);
      case "HistoricoImpagados" -> new UnpaidHistoryReport(this, session);
      case "SumasImputaciones" -> new ImputationSumsReport(this, session);
      case "IngresosGastos" -> new IncomeExpensesReport(this, session);
      case "IngresosGastosIva" -> new IncomeExpensesVatReport(this, session);
      case "InventarioContable" -> new InventoryAccountingReport(this, session);
      case "InventarioComprobacion" -> new InventoryCheckReport(this, session);
      case "Iva303" -> new Vat303Report(this, session);
      case "Iva369" -> new Vat369Report(this);
      case "Iva390" -> new Vat390Report(this, session);
      case "IvaConsumos" -> new VatConsumptionReport(this, session);
      case "IvaDiferido" -> new DeferredVatReport(this, session);
      // The two VAT list keys share one report class, which is given the key and the word
      // "repercutido" or "soportado".
      case "IVAREP" -> new VatListReport(this, session, reportName, "repercutido");
      case "IvaRepFacturas" -> new IvaOutputReport(this, session);
      case "IvaRequerimiento" -> new VatRequirementReport(this, session);
      case "IvaResumenMensual" -> new MonthlyVatSummaryReport(this, session);
      case "IvaRegistro" -> new VatRegisterReport(this, session);
      case "IVASOP" -> new VatListReport(this, session, reportName, "soportado");
      case "IvaSopProrratas" -> new ProrataReport(this);
      case "MemoriaAbreviada" -> new AbridgedMemoryReport(this, session);
      case "MemoriaPymes" -> new ReportDocument(this, session);
      case "PAGOS" -> new PaymentsReport(this, session);
      case "PagosPendientes" -> new PendingPaymentsReport(this, session);
      case "PAGOSPREV" -> new PaymentForecastsReport(this, session);
      case "RATIOS" -> new RatiosReport(this, session);
      case "RatiosResumen" -> new RatioSummary(this, session);
      case "RECIBOS" -> new ReceiptsReport(this, session);
      case "REMESAS" -> new RemittanceModule(this, session);
      case "Retenciones" -> new RetentionReport(this, session);
      case "SaldosCtasCobros" -> new CollectionAccountBalancesReport(this, session);
      case "SaldosCtasPagos" -> new PaymentAccountBalancesReport(this, session);
      case "SaldosCuentas" -> new AccountBalancesReport(this, session);
      case "SaldosCuentasMes" -> new MonthlyAccountBalancesReport(this, session);
      case "SeleccionApuntes" -> new PostingSelectionReport(this, session);
      case "TALONARIO" -> new ChequebookReport(this, session);
      case "TalonarioCartas" -> new ChequeLettersReport(this, session);
      case "WalQuery" -> new WalQueryReport(this);
      default -> null;
    };
  }

  @Override
  protected BaseAction createProcess(String processName) {
    // Maps a process key to a new action, with null for keys not listed. DatosEmpresa is the only
    // one built from the company record instead of the session.
    return switch (processName) {
      case "AmortizRealizar" -> new AmortizationRunModule(this);
      case "AmortizDeshacer" -> new AmortizationModule(this);
      case "AmortizFactor" -> new AmortizationFactorModule(this, session);
      case "AsientosBloquear" -> new LockEntriesModule(this, session);
      case "Backup" -> new BackupAction(this, false);
      case "CambioEjercicio" -> new FiscalYearChangeAction(this);
      case "CambioFechaMax" -> new MaxDateChangeAction(this, session);
      case "CambioNivMov" -> new MovementLevelChangeAction(this, session);
      case "CierreEjercicio" -> new FiscalYearClosing(this, session, "CERRAR_EJERCICIO");
      case "CobrosAgrupar" -> new CollectionsGroupAction(this, session);
      case "CobrosAsignar" -> new CollectionsAssignAction(this, session);
      case "CobrosRealizar" -> new CollectionsRunAction(this, session);
      case "COBROSTAL" -> new ClientPaymentsModule(this, session);
      case "CuentasmovCambiar" -> new MovementAccountsChangeAction(this, session);
      case "DatosEmpresa" -> new CompanyDataDialog(this, record);
      // The user-data action receives the stored procedure call it runs, with three placeholders.
      case "DatosUsuario" -> new UserAdminAction(this, "CALL USER_ALTER (?,?,?)");
      case "DepurarCobros" -> new CollectionPurge(this, session);
      case "DepurarEnvioMail" -> new EmailPurge2(this, session);
      case "DepurarIvaRep" -> new IssuedVatPurge(this, session);
      case "DepurarIvaSop" -> new SuppliedVatPurge(this, session);
      case "DepurarPagos" -> new PaymentsPurge(this, session);
      case "DOCASIENTOS" -> new EntryDocumentsAction(this);
      case "DOCIVAREP" -> new IssuedVatExport(this, session);
      case "DOCIVASOP" -> new SuppliedVatExport(this, session);
      case "DomPagosDisco" -> new DirectDebitFileExport(this, session);
      case "ENVIOMAIL" -> new MailSendAction(this, session, false);
      case "ImportarAmortiz" -> new AmortizationImport(this, session);
      case "ImportarAsientos" -> new EntriesImport(this, session);
      case "ImportarCuentas" -> new AccountsImport(this, session);
      case "ImportarInventario" -> new InventoryImport(this, session);
      case "ImportarPersonal" -> new ContactsImport(this, session);
      case "ImportarIva" -> new VatImport(this, session);
      case "ImportarIvaBorrar" -> new VatImportDelete(this);
      case "Iva340" -> new Vat340Action(this, session);
      case "Iva347" -> new Vat347Action(this, session);
      case "Iva349" -> new Vat349Action(this, session);
      case "IvaBloquear" -> new VatLockAction(this, session);
      case "LibrosAnuales" -> new AnnualBooksAction(this, session);
      case "MailTest" -> new MailCheckAction(this);
      case "MemoriaAbreviada" -> new AbridgedMemoryAction(this, session);
      case "MemoriaPymes" -> new SmeMemoryAction(this, session);
      case "Modelo200" -> new Form200Action(this, session);
      case "ORDENESPAGO" -> new PaymentOrdersAction(this, session);
      case "OrdenesPagoDisco" -> new PaymentOrdersFileExport(this, session);
      case "PagosRealizar" -> new PaymentsRunAction(this, session);
      case "RECIBOS" -> new ReceiptsAction(this, session);
      case "RemesasActRiesgos" -> new RemittanceRiskUpdate(this, session);
      case "RemesasDisco" -> new RemittanceFileExport(this, session);
      case "RemesasRealizar" -> new RemittancesRunAction(this, session);
      case "RenumerarAsientos" -> new EntryRenumbering(this);
      case "RenumerarIvaSop" -> new SuppliedVatRenumbering(this, session);
      case "Restore" -> new RestoreBackupAction(this);
      case "SIIENVIOS" -> new SiiSubmissionAction(this, session);
      case "TalonarioCargar" -> new BankChargeWindow(this, session);
      case "TbaiAbout" -> new AboutDialog(this);
      case "TbaiEnviar" -> new InvoiceSendWindow(this, session);
      // The VeriFactu and TicketBAI send keys both build an InvoiceSendWindow with the same
      // arguments.
      case "VrftEnviar" -> new InvoiceSendWindow(this, session);
      default -> null;
    };
  }

  @Override
  protected ListDefinition createList(String listName) {
    // Maps a list key to a list definition, with null for keys not listed. Most keys delegate to a
    // static factory on the matching form, while the partner and bank keys go through
    // BankLookup.list with the key itself.
    return switch (listName) {
      case "ACREEDORES" -> BankLookup.list(this, session, listName);
      case "AMORMET" -> AmortizationTypesForm.methodsList(this);
      case "AMORTIP" -> AmortizationTypesForm.list(this);
      case "AMORTIZ" -> AmortizationsForm.list(this, session);
      case "ASIENTOS" -> EntriesForm.list(this);
      case "BALANCES" -> BalancesWindow.list(this);
      case "BALANEPI" -> BalancesWindow.epigraphList(this);
      case "BalEpiTipo" -> BalancesWindow.epigraphTypeList(this);
      case "BANCONCIL" -> BankReconciliationForm.list(this, session);
      case "BANCOS" -> BankLookup.list(this, session, listName);
      case "BancosRiesgos" -> BanksForm.list(this, session);
      case "CLIENTES" -> BankLookup.list(this, session, listName);
      case "COBROS" -> CollectionsModule.list(this, session);
      case "COBROSMAIL" -> CollectionMailDialog.createMailTable(this);
      case "CONCONT" -> AccountingConceptsForm.list(this);
      // Unlike the other BankLookup keys, this one passes null instead of its own key.
      case "ContactosPorTipo" -> BankLookup.list(this, session, null);
      case "CONTACTOS" -> ContactsForm.list(this, session);
      case "CUENTAS" -> AccountsForm.list(this, session);
      case "CUENTASMOV" -> AccountsForm.movementList(this, session);
      case "CuentasNivel4" -> AccountsForm.level4List(this);
      case "DOMPAGOS" -> DirectDebitsForm.list(this, session);
      case "ENVIOMAIL" -> MailSendingsForm.list(this);
      case "FacturaeVendedor" -> IvaSource.list(this, session);
      case "FORCOBROSCARTA" -> CollectionLetterFormatsForm.list(this);
      case "FORIVAREP" -> OutputVatFormatForm.createDescriptor(this);
      case "FORMASPAGO" -> PaymentMethodsForm.list(this);
      case "FORMASPAGOT" -> PaymentMethodTypesForm.list(this);
      case "FORRECIBOS" -> ReceiptFormatsForm.list(this);
      case "FORTALONARIO" -> ChequeFormatsForm.list(this);
      case "FORTALONCARTA" -> ChequeLetterFormatsForm.list(this);
      case "IMPUTACIONES" -> ImputationsForm.list(this);
      case "INVENCAB" -> InventoryForm.list(this, session);
      case "IVA347MAIL" -> Vat347MailForm.list(this);
      case "IVATIPOS" -> IvaTypesForm.list(this);
      case "IVAREP" -> IssuedVatForm.list(this, session);
      case "IVASOP" -> SuppliedVatWindow.list(this, session);
      case "IvaSopDua" -> SuppliedVatWindow.duaList(this, session);
      case "IVASREP" -> IvaSopDialog.list(this, listName, "Series de IVA repercutido");
      case "IVASSOP" -> IvaSopDialog.list(this, listName, "Series de IVA soportado");
      case "LOGOTIPOS" -> LogosForm.list(this);
      case "MEMBRETES" -> LetterheadsForm.list(this);
      case "MONEDAS" -> CurrenciesForm.list(this);
      case "ORDENESPAGO" -> PaymentOrdersForm.list(this, session);
      case "PAGOS" -> PaymentsForm.list(this, session);
      case "PAGOSPREV" -> PaymentForecastsForm.list(this);
      case "PAISES" -> CountriesForm.list(this);
      case "PROVEEDORES" -> BankLookup.list(this, session, listName);
      case "QUERYDEF" -> QueryDefinitionsForm.list(this);
      case "RATIOS" -> RatiosForm.list(this);
      case "RECIBOS" -> ReceiptsForm.list(this, session);
      case "REPRESENTANTES" -> RepresentativesForm.list(this, session);
      case "REMESAS" -> RemittancesForm.list(this, session);
      case "SIIENVIOS" -> SiiSubmissionsForm.list(this);
      case "SYS.USERS" -> SystemUsers.list(this);
      case "TALONARIO" -> CheckBookWindow.list(this, session);
      // TAXTYPES has no dedicated factory and builds its ListDefinition directly from the table
      // name and the key.
      case "TAXTYPES" -> new ListDefinition(this, "TAXTYPES", listName, -2, 30);
      case "TBAIENV" -> TicketBaiSubmissionWindow.createDefinition(this);
      case "TDIARIOS" -> DiaryTypesWindow.list(this);
      case "TIPOSACR" -> ClassificationTypesWindow.list(this, "ACREEDORES", session);
      case "TIPOSCLI" -> ClassificationTypesWindow.list(this, "CLIENTES", session);
      case "TIPOSPRO" -> ClassificationTypesWindow.list(this, "PROVEEDORES", session);
      case "TIPOSRET" -> RetentionTypesWindow.list(this);
      case "VRFTENV" -> VerifactuSubmissionWindow.createDefinition(this);
      default -> null;
    };
  }
  
}
