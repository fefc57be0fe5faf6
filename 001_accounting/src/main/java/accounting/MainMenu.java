/*
 * Builds the application's menu tree when the object is constructed, using the add helpers
 * inherited from MenuBase. A top-level "Principal" submenu is created first. Then a top-level
 * "Menús" submenu is created, and its node is kept in rootMenu as the parent for the accounting,
 * VAT, receipts, payments and personnel submenus. Each item is registered with a key string, a
 * visible label and sometimes an icon, as an entry, an action or a report.
 * AccountingParams.hasAccountingModule() decides whether the whole accounting submenu and several
 * configuration and balance items are added. Protected hooks let a subclass replace groups of
 * items.
 */
package accounting;

/**
 * Subclasses can reshape parts of the tree by overriding the protected add...Items hooks and
 * addPartyMenus, while the private builders stay fixed.
 */
public class MainMenu
	extends MenuBase
{
	/**
	 * Parent node for every submenu built after buildMainMenu; it is final, so it is assigned
	 * exactly once, in the constructor.
	 */
	protected final MenuNode rootMenu;


	/**
	 * The order here matters. buildMainMenu does not use rootMenu and runs first, but every later
	 * builder passes rootMenu to addSubmenu and would read null if it ran before the assignment.
	 * Protected hooks are invoked from here, so a subclass override runs before that subclass's
	 * own field initializers, and overrides must not depend on subclass fields.
	 */
	public MainMenu()
	{
		buildMainMenu();
		rootMenu = addSubmenu("Menús");
		buildAccountingMenu();
		buildVatMenu();
		buildReceiptsMenu();
		buildPaymentsMenu();
		buildPersonnelMenu();
	}

	/**
	 * Fills the "Principal" submenu, created with the parent-less addSubmenu overload so it sits
	 * beside "Menús" rather than under it. Nothing in it depends on the accounting module.
	 */
	private void buildMainMenu()
	{
		MenuNode node = addSubmenu("Principal");
			addAction(node,"CambioEjercicio","C. empresa / año");
		MenuNode subnode = addSubmenu(node,"Formas de pago");
			addEntry(subnode,"FORMASPAGO","Mantenimiento");
			addEntry(subnode,"FORMASPAGOT","Tipos");
		// The "Otros" submenu is filled through the overridable addAdminItems hook, so a subclass
		// can change the administration items without touching the rest of this builder.
		addAdminItems(addSubmenu(node,"Otros"));
		addEntry(node,"QUERYDEF","Consultas SQL");
		subnode = addSubmenu(node,"Copia de seguridad");
			addAction(subnode,"Backup","Guardar");
			addAction(subnode,"Restore","Restaurar");
		addReport(node,"WalQuery","Registro de transacción");
		addAction(node,"DatosEmpresa","Datos de la empresa",Icons.SETTINGS);
	}

	/**
	 * Default administration items, called only from buildMainMenu with the "Otros" node. Two of
	 * them carry the settings icon; the rest use the overload without an icon.
	 */
	protected void addAdminItems(MenuNode node)
	{
		addEntry(node,"LOGOTIPOS","Logotipos");
		addEntry(node,"MEMBRETES","Membretes");
		addEntry(node,"PARKEYSTORE","Certificado digital",Icons.SETTINGS);
		addEntry(node,"MONEDAS","Monedas");
		addAction(node,"CambioFechaMax","C. fecha máxima",Icons.SETTINGS);
		addEntry(node,"PAISES","Países");
		addEntry(node,"TAXTYPES","Facturae: impuestos");
	}

	private void buildAccountingMenu()
	{
		// Without the accounting module this returns before adding anything, so no "Contable"
		// submenu exists under rootMenu. The remaining builders still run, because the constructor
		// calls them unconditionally.
		if (!AccountingParams.hasAccountingModule())  return;
		MenuNode mainmenu = addSubmenu(rootMenu,"Contable");
		MenuNode node = addSubmenu(mainmenu,"Cuentas");
			addEntry(node,"CUENTAS","Mantenimiento");
			addEntry(node,"ApuntesCuentas","Consulta de apuntes");
			addEntry(node,"ApuntesRepasar","Repaso de apuntes");
			// The key "CUENTAS" is used here and also for the maintenance entry above, through
			// different add methods. The same entry/report pairing of one key recurs for AMORTIZ,
			// RATIOS and CONCONT.
			addReport(node,"CUENTAS","Listado");
			addReport(node,"SaldosCuentas","Listado de saldos");
			addReport(node,"SaldosCuentasMes","Listado de saldos mensual");
			addReport(node,"FichasCuentas","Listado de fichas");
			addReport(node,"EvolucionCuenta","Evolución anual");
			addAction(node,"CuentasmovCambiar","C. cuenta de movimiento");
			addAction(node,"CambioNivMov","C. nivel de movimiento",Icons.SETTINGS);
			addAction(node,"ImportarCuentas","Importación");
		node = addSubmenu(mainmenu,"Asientos");
			addEntry(node,"ASIENTOS","Mantenimiento");
			addReport(node,"Descuadres","Descuadres");
			addReport(node,"Diario","Diario");
			addReport(node,"DiarioMensual","Diario mensual");
			addReport(node,"AsientosPorNum","Asientos por número");
			addAction(node,"AsientosBloquear","Bloqueo de asientos");
			addAction(node,"RenumerarAsientos","Renumeración");
			addAction(node,"ImportarAsientos","Importación");
			addAction(node,"DOCASIENTOS","Export. documentos");
		node = addSubmenu(mainmenu,"Extractos");
			addReport(node,"ExtractoCuentas","Extracto de cuentas");
			addReport(node,"SeleccionApuntes","Selección de apuntes");
			addReport(node,"IngresosGastos","Ingresos y gastos");
		node = addSubmenu(mainmenu,"Balances");
			addReport(node,"BalanceSumasYSaldos","Sumas y saldos");
			addReport(node,"BalanceComprobacion","Comprobación");
			addReport(node,"Balance","Oficiales");
			addAction(node,"LibrosAnuales","Libros anuales",Icons.BOOKS);
			addAction(node,"Modelo200","Modelo 200");
			addEntry(node,"BALANCES","Mantenimiento");
			addEntry(node,"BALEPICU","Cuentas epígrafes");
			addEntry(node,"BALEPISUM","Sumandos epígrafes");
			addReport(node,"DefBalance","Definición");
			addReport(node,"CompBalances","Comprobación bal.");
		node = addSubmenu(mainmenu,"Amortizaciones");
			addEntry(node,"AMORTIZ","Fichas");
			addEntry(node,"AMORTIP","Tipos");
			addReport(node,"AMORTIZ","Listado");
			addReport(node,"AmortizFichas","Fichas");
			addReport(node,"AmortizPrevision","Previsión");
			addAction(node,"AmortizRealizar","Realizar");
			addAction(node,"AmortizDeshacer","Deshacer");
			addAction(node,"AmortizFactor","Cambio factor");
			addEntry(node,"ConfigAmortiz","Configuración",Icons.SETTINGS);
			addAction(node,"ImportarAmortiz","Importación");
		node = addSubmenu(mainmenu,"Inventario");
			addEntry(node,"INVENCAB","Mantenimiento");
			addReport(node,"InventarioComprobacion","Comprobación");
			addReport(node,"InventarioContable","Inventario contable");
			addEntry(node,"ConfigInven","Configuración",Icons.SETTINGS);
			addAction(node,"ImportarInventario","Importación");
		node = addSubmenu(mainmenu,"Ratios");
			addReport(node,"RATIOS","Informe");
			addReport(node,"RatiosResumen","Resumen");
			addEntry(node,"RATIOS","Mantenimiento");
		node = addSubmenu(mainmenu,"Conceptos");
			addEntry(node,"CONCONT","Mantenimiento");
			addReport(node,"CONCONT","Listado");
		node = addSubmenu(mainmenu,"Imputaciones");
			addEntry(node,"IMPUTACIONES","Mantenimiento");
			addReport(node,"SumasImputaciones","Sumas");
		addEntry(mainmenu,"TDIARIOS","Tipos de diario");
		addEntry(mainmenu,"PARCONT","Configuración",Icons.SETTINGS);
	}

	/**
	 * Unlike buildAccountingMenu, this builder always creates the VAT submenu, whatever
	 * hasAccountingModule returns.
	 */
	private void buildVatMenu()
	{
		MenuNode mainmenu = addSubmenu(rootMenu,"IVA");
		MenuNode node = addSubmenu(mainmenu,"Repercutido");
			addEntry(node,"IVAREP","Registro");
			addEntry(node,"IVASREP","Series");
			addReport(node,"IVAREP","Listado");
			// The VERI*FACTU and TicketBAI items go into the "Repercutido" node through
			// overridable hooks, placed between the listing report and the formats entry.
			addVerifactuItems(node);
			addTbaiItems(node);
			addEntry(node,"FORIVAREP","Formatos",Icons.SETTINGS);
			addAction(node,"DOCIVAREP","Export. documentos");
			addAction(node,"DepurarIvaRep","Depuración");
			addEntry(node,"ConfigIvaRep","Configuración",Icons.SETTINGS);
		node = addSubmenu(mainmenu,"Soportado");
			addEntry(node,"IVASOP","Registro");
			addEntry(node,"IVASSOP","Series");
			addReport(node,"IVASOP","Listado");
			addReport(node,"IvaSopProrratas","Prorratas");
			addReport(node,"Facturae","Facturae");
			addAction(node,"RenumerarIvaSop","Renumeración");
			addAction(node,"DOCIVASOP","Export. documentos");
			addAction(node,"DepurarIvaSop","Depuración");
			addEntry(node,"ConfigIvaSop","Configuración",Icons.SETTINGS);
		addReport(mainmenu,"IvaRegistro","Registro");
		node = addSubmenu(mainmenu,"Liquidación");
			addAction(node,"Iva340","Modelo 340");
			addAction(node,"Iva347","Modelo 347");
			addEntry(node,"IVA347MAIL","Envío e-mail 347");
			addAction(node,"Iva349","Modelo 349");
			addReport(node,"Iva303","Modelo 303");
			addReport(node,"Iva390","Modelo 390");
			addReport(node,"Iva369","Modelo 369");
			// "SIIENVIOS" is added twice, once as an entry and once as an action, both labelled
			// "Envíos SII".
			addEntry(node,"SIIENVIOS","Envíos SII");
			addAction(node,"SIIENVIOS","Envíos SII");
		addReport(mainmenu,"IvaConsumos","Consumos");
		addReport(mainmenu,"Retenciones","Retenciones");
		addReport(mainmenu,"IvaResumenMensual","Resumen mensual");
		addReport(mainmenu,"IngresosGastosIva","Ingresos y gastos");
		addReport(mainmenu,"EvolucionIva","Evolución anual");
		addReport(mainmenu,"IvaDiferido","IVA diferido");
		addReport(mainmenu,"IvaRequerimiento","Requerimiento");
		addAction(mainmenu,"IvaBloquear","Bloqueo IVA");
		addEntry(mainmenu,"IVATIPOS","Tipos de IVA",Icons.SETTINGS);
		addEntry(mainmenu,"TIPOSRET","Tipos de retención",Icons.SETTINGS);
		node = addSubmenu(mainmenu,"Importación");
			addAction(node,"ImportarIva","Realización");
			addAction(node,"ImportarIvaBorrar","Borrado");
		addEntry(mainmenu,"ConfigIva","Configuración",Icons.SETTINGS);
	}

	/**
	 * Hook for the VERI*FACTU send action and its query entry; it is called only from buildVatMenu
	 * with the "Repercutido" node.
	 */
	protected void addVerifactuItems(MenuNode node)
	{
		addAction(node,"VrftEnviar","Envío a VERI*FACTU");
		addEntry(node,"VRFTENV","Consulta de envíos");
	}

	/**
	 * Hook for the TicketBAI items, called with the same "Repercutido" node; its third item uses
	 * the info icon rather than the settings icon.
	 */
	protected void addTbaiItems(MenuNode node)
	{
		addAction(node,"TbaiEnviar","Envío a TicketBAI");
		addEntry(node,"TBAIENV","Consulta de envíos");
		addAction(node,"TbaiAbout","Acerca de TicketBAI",Icons.INFO);
	}

	/**
	 * The receipts submenu is always built. Its account-balance report and its configuration entry
	 * are added only when hasAccountingModule() is true.
	 */
	private void buildReceiptsMenu()
	{
		MenuNode node = addSubmenu(rootMenu,"Cobros");
			addEntry(node,"COBROS","Mantenimiento");
			addAction(node,"CobrosRealizar","Realización");
		// Remittances become a nested "Remesas" submenu, placed after the first two receipt items
		// and before "Recibos".
		buildRemittancesMenu(node);
		MenuNode subnode = addSubmenu(node,"Recibos");
			addEntry(subnode,"RECIBOS","Mantenimiento");
			addReport(subnode,"RECIBOS","Impresión");
			addAction(subnode,"RECIBOS","Generación");
			addEntry(subnode,"FORRECIBOS","Formatos",Icons.SETTINGS);
		addReport(node,"CobrosPendientes","Pendientes");
		addReport(node,"COBROS","Listado");
		if (AccountingParams.hasAccountingModule())
			addReport(node,"SaldosCtasCobros","Saldos de cuentas");
		addReport(node,"CobrosDesfase","Desfase");
		addAction(node,"CobrosAsignar","Asignación");
		addAction(node,"CobrosAgrupar","Agrupación");
		addEntry(node,"COBROSMAIL","Envíos de e-mail");
		addReport(node,"CobrosCartas","Impresión de cartas");
		addEntry(node,"FORCOBROSCARTA","Formatos de cartas",Icons.SETTINGS);
		addAction(node,"DepurarCobros","Depuración");
		if (AccountingParams.hasAccountingModule())
			addEntry(node,"ConfigCobros","Configuración",Icons.SETTINGS);
	}

	/**
	 * Takes the receipts node as parent. Its configuration entry follows the same
	 * accounting-module check as the other configuration entries.
	 */
	private void buildRemittancesMenu(MenuNode node)
	{
		MenuNode subnode = addSubmenu(node,"Remesas");
			addEntry(subnode,"REMESAS","Mantenimiento");
			addAction(subnode,"RemesasRealizar","Realización");
			addAction(subnode,"RemesasActRiesgos","Actualización de riesgos");
			addReport(subnode,"HistoricoImpagados","Histórico de impagados");
			if (AccountingParams.hasAccountingModule())
				addEntry(subnode,"ConfigRemesas","Configuración",Icons.SETTINGS);
	}

	/**
	 * Like receipts, the payments submenu is always built. The cheque configuration, the balance
	 * report and the payments configuration depend on hasAccountingModule().
	 */
	private void buildPaymentsMenu()
	{
		MenuNode node = addSubmenu(rootMenu,"Pagos");
			addEntry(node,"PAGOS","Mantenimiento");
			addAction(node,"PagosRealizar","Realización");
			addAction(node,"COBROSTAL","Pagos a clientes");
		MenuNode subnode = addSubmenu(node,"Cheques y pagarés");
			addEntry(subnode,"TALONARIO","Mantenimiento");
			addAction(subnode,"TalonarioCargar","Cargos");
			addReport(subnode,"TALONARIO","Impresión");
			addReport(subnode,"TalonarioCartas","Impresión de cartas");
			addEntry(subnode,"FORTALONARIO","Formatos",Icons.SETTINGS);
			addEntry(subnode,"FORTALONCARTA","Formatos de cartas",Icons.SETTINGS);
			if (AccountingParams.hasAccountingModule())
				addEntry(subnode,"ConfigTalonario","Configuración",Icons.SETTINGS);
		subnode = addSubmenu(node,"Órdenes de pago");
			addEntry(subnode,"ORDENESPAGO","Mantenimiento");
			addAction(subnode,"ORDENESPAGO","Emisión");
		addEntry(node,"DOMPAGOS","Domiciliaciones");
		subnode = addSubmenu(node,"Previsiones");
			addEntry(subnode,"PAGOSPREV","Mantenimiento");
			addReport(subnode,"PAGOSPREV","Listado");
		addReport(node,"PagosPendientes","Pendientes");
		addReport(node,"PAGOS","Listado");
		if (AccountingParams.hasAccountingModule())
			addReport(node,"SaldosCtasPagos","Saldos de cuentas");
		addAction(node,"DepurarPagos","Depuración");
		if (AccountingParams.hasAccountingModule())
			addEntry(node,"ConfigPagos","Configuración",Icons.SETTINGS);
	}

	/**
	 * Personnel submenu under rootMenu. The party submenus come first, through the overridable
	 * addPartyMenus; the contacts and e-mail submenus follow, built by private methods that
	 * subclasses cannot change.
	 */
	private void buildPersonnelMenu()
	{
		MenuNode mainmenu = addSubmenu(rootMenu,"Personal");
		addPartyMenus(mainmenu);
		MenuNode node = addSubmenu(mainmenu,"Contactos");
			addContactItems(node);
		node = addSubmenu(mainmenu,"Envío e-mail");
			addEmailItems(node);
	}

	/**
	 * Creates the five party submenus in a fixed order. The customer, supplier, creditor and
	 * representative contents are overridable hooks, but the bank items come from the private
	 * addBankItems, which an overriding subclass cannot call.
	 */
	protected void addPartyMenus(MenuNode mainmenu)
	{
		MenuNode node = addSubmenu(mainmenu,"Clientes");
			addCustomerItems(node);
		node = addSubmenu(mainmenu,"Proveedores");
			addSupplierItems(node);
		node = addSubmenu(mainmenu,"Acreedores");
			addCreditorItems(node);
		node = addSubmenu(mainmenu,"Representantes");
			addRepresentativeItems(node);
		node = addSubmenu(mainmenu,"Bancos");
			addBankItems(node);
	}

	/**
	 * Default customer items are a maintenance entry, a classification entry and a card report;
	 * suppliers and creditors follow the same three-item pattern with their own keys.
	 */
	protected void addCustomerItems(MenuNode node)
	{
		addEntry(node,"CLIENTES","Mantenimiento");
		addEntry(node,"TIPOSCLI","Clasificación");
		addReport(node,"FichasClientes","Fichas");
	}

	protected void addSupplierItems(MenuNode node)
	{
		addEntry(node,"PROVEEDORES","Mantenimiento");
		addEntry(node,"TIPOSPRO","Clasificación");
		addReport(node,"FichasProveedores","Fichas");
	}

	protected void addCreditorItems(MenuNode node)
	{
		addEntry(node,"ACREEDORES","Mantenimiento");
		addEntry(node,"TIPOSACR","Clasificación");
		addReport(node,"FichasAcreedores","Fichas");
	}

	/**
	 * Representatives get only the maintenance entry and the card report, with no classification
	 * entry.
	 */
	protected void addRepresentativeItems(MenuNode node)
	{
		addEntry(node,"REPRESENTANTES","Mantenimiento");
		addReport(node,"FichasRepresentantes","Fichas");
	}

	private void addBankItems(MenuNode node)
	{
		addEntry(node,"BANCOS","Mantenimiento");
		// Bank reconciliations are offered only when the accounting module is present; the
		// maintenance entry and card report are added either way.
		if (AccountingParams.hasAccountingModule())
			addEntry(node,"BANCONCIL","Conciliaciones");
		addReport(node,"FichasBancos","Fichas");
	}

	private void addContactItems(MenuNode node)
	{
		addEntry(node,"CONTACTOS","Mantenimiento");
		addReport(node,"CONTACTOS","Listado");
		addAction(node,"ImportarPersonal","Importación");
	}

	/**
	 * The key "ENVIOMAIL" is used both for the process action and for the log entry.
	 */
	private void addEmailItems(MenuNode node)
	{
		addAction(node,"ENVIOMAIL","Proceso");
		addEntry(node,"ENVIOMAIL","Registro");
		addAction(node,"DepurarEnvioMail","Depuración");
		addEntry(node,"ConfigEnvioMail","Configuración",Icons.SETTINGS);
	}
}
