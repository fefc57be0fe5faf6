/*
 * Edits one collection row of the COBROS table in a Swing form. Widgets are bound to record
 * columns, and lookups and joins fill the customer, payment form and management names, plus the
 * invoice, remittance, talonary and group data. The constructor creates the widgets and then calls
 * initManagementListeners, initFieldMappings and initGroupGrid in that order.
 * initManagementListeners creates the situation and talonaryType fields that initFieldMappings
 * binds. buildLayout needs the grid built by initGroupGrid. After a load, the group grid and the
 * "Grupo" tab show either the group this collection belongs to or the collections it heads. The
 * context menu acts only on a saved record that is not being edited.
 */
package accounting;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class CollectionsWindow
	extends FormBase
{
	private TextField clientCode;
	private TextField clientName;
	private DateField dueDateFrom;
	private DateField dueDateStart;
	/**
	 * Package-private and always disabled. It is only placed in the layout here and is not bound
	 * to any record column.
	 */
	TextField statusLabel;
	private TextField paymentForm;
	private TextField paymentFormName;
	private TextField managementCode;
	private TextField managementName;
	private TextField documentNumber;
	private AmountField2 amount;
	private DateField documentDate;
	private DateField paymentDate;
	private lib.util.ValueField situation;
	private CheckBox receivedChequeText;
	private ComboField managementType;
	private TextArea notes;
	private TextField invoiceYear;
	private TextField invoiceSeries;
	private TextField invoiceNumber;
	private TextField remittanceCode;
	private TextField talonaryType;
	private TextField talonarySeries;
	private TextField talonaryNumber;
	private DateField dueDateEnd;
	private TextField documentRef;
	private FormPanel2 groupHeader;
	private ColumnSet groupGrid;
	private TabbedPane tabs;
	private PopupMenu contextMenu;
	/**
	 * Owning module. Its params give the width of the client and management code fields, and its
	 * browser is where showGroupCollection shows records.
	 */
	final CollectionsModule parent;

//---Constructor ------------------------------------------------------------------------------------------------------------

	CollectionsWindow(CollectionsModule owner)
	{
		super(owner, "COBROS", "Cobros", 20, false);

		parent = owner;
		// The code width comes from the module's adjusted level, so client codes and management
		// codes have the same width.
		clientCode = new NumberField(parent.params.getAdjustedLevel() );
		clientName = new TextField(35);
		dueDateFrom = new DateField();
		dueDateStart = new DateField();
		statusLabel = new TextField(17);
		paymentForm = new NumberField(2);
		paymentFormName = new TextField(30);
		managementCode = new NumberField(parent.params.getAdjustedLevel() );
		managementName = new TextField(33);
		documentNumber = new TextField(20);
		amount = new AmountField2(this, 9, 2, true);
		documentDate = new DateField();
		paymentDate = new DateField();
		receivedChequeText = new CheckBox("Recibido cheque o pagaré");
		managementType = new ComboField(false);
		notes = new TextArea();
		invoiceYear = new NumberField(4);
		invoiceSeries = new TextField(2);
		invoiceNumber = new NumberField(6);
		remittanceCode = new NumberField(6);
		talonarySeries = new TextField(4);
		talonaryNumber = new NumberField(8);
		dueDateEnd = new DateField();
		documentRef = new TextField(20);
		groupHeader = new FormPanel2();
		tabs = new TabbedPane();

		setFormCode("FRM_COBROS");
		setSearchable(true);
		setEditable(true);

		initManagementListeners();
		initFieldMappings();
		initGroupGrid();
	}


	private void initManagementListeners()
	{
		// Created here, not in the constructor, because initFieldMappings binds it to SITUACION
		// and must find it already set.
		situation = new CollectionStatusField(this);

		// "Caja" is option 0 and carries a null value. The other options' values become the
		// contact TIPO in the management lookup.
		managementType.addOption("Caja", null);
		managementType.addOption("Banco", "B");
		managementType.addOption("Cobrador", "R");
		managementType.addOption("Reembolso", "A");
		managementType.addSelectionListener( (ChangeEvent ce) ->
		{
			// For "Caja" the management code and name are wiped and the code is locked. Any other
			// type unlocks the code, which initFieldMappings leaves disabled at start.
			if ( managementType.getSelectedPosition() == 0)
			{
				managementCode.setValue( null);
				managementName.setValue( null);
				setFieldEnabled(managementCode, false);
			}
			else
				setFieldEnabled(managementCode, true);
		});
		// The management code is required only when the type has a value. For example, type "B"
		// with an empty code throws ValidationException("Banco"), while "Caja" (null) passes with
		// no code.
		addValidator(managementCode, () ->
		{
			if ( managementType.getObject() != null)
				if ( managementCode.getObject() == null)
				{
					// The message names ("Representante", "Acreedor") differ from the combo labels
					// ("Cobrador", "Reembolso"). The AssertionError can only fire for a value
					// other than B, R or A, which the four options never give.
					var which = managementType.getObject().equals("B") ? "Banco" : managementType.getObject().equals("R") ? "Representante" : managementType.getObject().equals("A") ? "Acreedor" : null;
					if (which == null)
						throw new AssertionError();
					throw new ValidationException(which);
				}
		});
		// Created here so that the talonary join built later in initFieldMappings can bind it to
		// TIPO.
		talonaryType = new CollectionTypeLabel(this, 6);
	}


	private void initFieldMappings()
	{
		var master = getRecord();
		// Columns added with addField have no widget. CODIGO, IMPAGADO, IMPAGASTO and GRUPO are
		// carried in the record but not typed by the user.
		master.addField("CODIGO");
		master.put("CLIENTE", clientCode);
		master.put("FECHAVEN", dueDateFrom);
		master.put("FECHAINI", dueDateStart);
		master.put("CAMBIO", exchangeRate);
		master.put("IMPORTE", amount);
		master.addField("IMPAGADO");
		master.addField("IMPAGASTO");
		master.put("SITUACION", situation);
		master.put("FORMAPAGO", paymentForm);
		master.put("GESTIPO", managementType);
		master.put("GESCODIGO", managementCode);
		master.put("DOCUMENTO", documentNumber);
		master.put("FECHADOC", documentDate);
		master.put("FECHAPAG", paymentDate);
		master.put("RECIBIDO", receivedChequeText);
		master.addField("GRUPO");
		master.put("OBSERV", notes);

		setKey("CODIGO");
		// Ties the table's GRUPO column to the record field. The context menu, afterLoad and
		// showGroupCollection all read GRUPO from the record.
		getTable().bindColumn("GRUPO", master.getField("GRUPO"));
		setSortField("FECHAVEN");

		// One constant "C" is shared by the customer lookup and the contact join, so both read
		// contact rows of the same TIPO.
		var customerFilter = new lib.util.ConstantValue("C");
		var customerRecord = new Record();
		customerRecord.put("CODIGO", clientCode);
		customerRecord.put("TIPO", customerFilter);
		customerRecord.put("MONEDA", currency);
		// FORMAPAGO is put through a ValueLink around paymentForm rather than the field itself,
		// unlike the other entries of this record.
		customerRecord.put("FORMAPAGO", new lib.util.ValueLink(paymentForm) );
		addLookup("CODIGO", customerRecord, "CLIENTES", "Cliente");

		// Joined on TIPO and CODIGO to fetch the client's NOMBREF from CONTACTOS into clientName.
		var contactRecord = new Record();
		contactRecord.put("TIPO", customerFilter);
		contactRecord.put("CODIGO", clientCode);
		contactRecord.put("NOMBREF", clientName);
		addJoin("TIPO,CODIGO", contactRecord, "CONTACTOS");

		addSearchLink("CODIGO", contactRecord, "CLIENTES", "CLIENTE");
		addDependency( clientCode, documentDate);
		addCodeLookup(paymentForm, paymentFormName, "FORMASPAGO", "Forma Pago");

		// The lookup key is the pair (management type, code). Choosing "Banco" therefore looks the
		// code up among CONTACTOS rows of TIPO "B".
		var managementRecord = new Record();
		managementRecord.put("TIPO", managementType);
		managementRecord.put("CODIGO", managementCode);
		managementRecord.put("NOMBREF", managementName);
		addLookup("TIPO,CODIGO", managementRecord, "CONTACTOS", "Gestión");
		addSearchView("CODIGO", managementRecord, "ContactosPorTipo");

		// Each of these detail joins matches its COBRO column to this record's CODIGO. They fill
		// the invoice, remittance and talonary fields.
		var invoiceRecord = new Record();
		invoiceRecord.put("COBRO", getRecord().getField("CODIGO") );
		invoiceRecord.put("ANYO", invoiceYear);
		invoiceRecord.put("SERIE", invoiceSeries);
		invoiceRecord.put("NUMERO", invoiceNumber);
		addJoin("COBRO", invoiceRecord, "COBROSIVA");

		var remittanceRecord = new Record();
		remittanceRecord.put("COBRO", getRecord().getField("CODIGO") );
		remittanceRecord.put("REMESA", remittanceCode);
		addJoin("COBRO", remittanceRecord, "COBROSREM");

		// A self-join on COBROS. This record's GRUPO is matched to another row's CODIGO, and that
		// row's due date and document fill dueDateEnd and documentRef on the Grupo tab.
		var groupRecord = new Record();
		groupRecord.put("CODIGO", getRecord().getField("GRUPO") );
		groupRecord.put("FECHAVEN", dueDateEnd);
		groupRecord.put("DOCUMENTO", documentRef);
		addJoin("CODIGO", groupRecord, "COBROS");

		var talonaryRecord = new Record();
		talonaryRecord.put("COBRO", getRecord().getField("CODIGO") );
		talonaryRecord.put("TIPO", talonaryType);
		talonaryRecord.put("SERIE", talonarySeries);
		talonaryRecord.put("NUMERO", talonaryNumber);
		addJoin("COBRO", talonaryRecord, "COBROSTAL");

		setRequired(clientCode, "Cliente");
		setRequired(dueDateFrom, "Fecha de Vencimiento");
		// When the initial due date is left empty, it defaults from the due date.
		setDefaultFrom(dueDateStart, dueDateFrom);
		setRequired(documentDate, "Fecha de Documento");
		setRequired(documentNumber, "Documento");
		setRequired(amount, "Importe Original");
		setRequired(paymentForm, "Forma de Pago");
		setColumnDefault("IMPAGASTO", false);
		// Situation "0" is also the value setPending writes. showContextMenu treats "2" as the
		// state that can be reset.
		setDefault( situation, "0");
		setDefault(amount, Constants.DEFAULT_AMOUNT);
		// The payment date, the management code and the status text start disabled. Only the
		// management code is unlocked again, by the type listener.
		setFieldEnabled(paymentDate, false);
		setFieldEnabled(managementCode, false);
		setFieldEnabled(statusLabel, false);
	}


	private void initGroupGrid()
	{
		// The grid is sorted by group, then due date, then code, so the members of one group are
		// listed in due-date order.
		final String SORT = "GRUPO,FECHAVEN,CODIGO";
		// A grid over COBROS itself. afterLoad fills it with the rows whose GRUPO equals the
		// current record's CODIGO.
		groupGrid = new ColumnSet(8, getConnection(), "COBROS", SORT, 1, false);
		groupGrid.setVisibleRows(6);
		groupGrid.addDateColumn("FECHAVEN", "Vencimiento", SORT);
		groupGrid.addTextColumn("DOCUMENTO", "Documento", 20);
		groupGrid.addIntegerColumn("FORMAPAGO", "", 2);
		// Joins FORMASPAGO on CODIGO so the grid can show the payment form name next to its
		// number.
		groupGrid.addJoin("FORMAPAGO", "CODIGO", "FORMASPAGO");
		groupGrid.addJoinedColumn("FORMASPAGO.NOMBRE", "Forma Pago", 26);
		groupGrid.addDecimalColumn("IMPORTE", "Importe", 8, 2);
		groupGrid.build();
	}

//---Layout functions -------------------------------------------------------------------------------------------------------

	final void buildLayout()
	{
		// Moves focus from the document date straight to the amount.
		UiUtil.chainFocus(documentDate, new JComponent[] {amount} );
		var leftHeader = new FormPanel2();
		leftHeader.setBorder(new SectionBorder() );
		leftHeader.addLabel("Cliente:", FormPanel2.LABEL_ALIGN);
		leftHeader.addField(clientCode, 5);
		leftHeader.addField(clientName);
		leftHeader.newLine();
		leftHeader.addLabel("Vencimiento:", FormPanel2.LABEL_ALIGN);
		leftHeader.addField(dueDateFrom, 2);
		leftHeader.addLabel("", 2, FormPanel2.LABEL_ALIGN);
		leftHeader.addField(new JLabel(" Vencimiento inicial: ", SwingConstants.RIGHT) );
		leftHeader.addLast(dueDateStart);
		leftHeader.newLine();
		leftHeader.addLabel("Situación:", FormPanel2.LABEL_ALIGN);
		leftHeader.addField(statusLabel, 4);
		leftHeader.addField(new JLabel(" Fecha de pago: ", SwingConstants.RIGHT) );
		leftHeader.addLast(paymentDate);
		leftHeader.newLine();
		leftHeader.addEmpty();
		leftHeader.addField(receivedChequeText, 5);

		var middleHeader = new FormPanel2();
		middleHeader.setBorder(new SectionBorder() );
		middleHeader.addRowLabel("Documento:");
		middleHeader.addRowField(documentNumber);
		middleHeader.addRowLabel("Fecha:");
		middleHeader.addRowField(documentDate);

		var left = new JPanel(new BorderLayout() );
		left.add(leftHeader, BorderLayout.WEST);
		left.add(middleHeader, BorderLayout.CENTER);

		var groupTop = new FormPanel2();
		groupTop.setBorder(new SectionBorder() );
		groupTop.addRowLabel("Importe:");
		groupTop.addRowField(amount);

		var top1 = new FormPanel2();
		top1.setBorder(new SectionBorder() );
		top1.addCodeRow("Forma de pago:", paymentForm, paymentFormName);
		top1.addGap(8);
		top1.addRow("Tipo de gestión:", managementType);
		top1.addCodeRow("Gestión:", managementCode, managementName);

		var top2 = new FormPanel2();
		top2.setBorder(new SectionBorder() );
		top2.addRowLabel("Factura:");
		top2.addRowField(invoiceYear);
		top2.addField(invoiceSeries);
		top2.addField(invoiceNumber);
		top2.addRowLabel("Remesa:");
		top2.addRowField(remittanceCode);
		top2.addRowLabel("Talonario:");
		top2.addRowField(talonaryType);
		top2.addField(talonarySeries);
		top2.addField(talonaryNumber);

		var headerPanel = getHeaderPanel();
		var top1Group = new JPanel(new BorderLayout() );
		top1Group.add(new GroupPanel(headerPanel, top1, true), BorderLayout.WEST);
		top1Group.add(groupTop, BorderLayout.CENTER);

		var top2Group = new JPanel(new BorderLayout() );
		top2Group.add(new GroupPanel(top1, headerPanel, true), BorderLayout.WEST);
		top2Group.add(top2, BorderLayout.CENTER);

		var top = new JPanel(new BorderLayout() );
		top.add(top1Group, BorderLayout.NORTH);
		top.add(top2Group, BorderLayout.CENTER);

		groupHeader.setBorder(new SectionBorder() );
		groupHeader.addPair("Vencimiento:", dueDateEnd);
		groupHeader.addPair("  Documento:", documentRef);

		var groupTab = new JPanel(new BorderLayout() );
		groupTab.add(groupHeader, BorderLayout.NORTH);
		groupTab.add(groupGrid, BorderLayout.CENTER);

		// Tab order matters: index 1 must stay "Grupo", because afterLoad and afterClear enable or
		// disable it by that index.
		tabs.addTab("Datos", top);
		tabs.addTab("Grupo", groupTab);
		tabs.addTab("Observaciones", notes);

		var panel = new JPanel(new BorderLayout() );
		panel.add(left, BorderLayout.NORTH);
		panel.add(tabs, BorderLayout.CENTER);
		getContentPanel().add(panel);
	}

//---Other methods ----------------------------------------------------------------------------------------------------------

	@Override
	public void showContextMenu()
		throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException
	{
		// The menu is offered only for a saved record that is not being edited. On a new or edited
		// record the call does nothing.
		if ( ! (isNewRecord() || isEditing() ) )
		{
			final String M0 = "Cambiar la situación del cobro a 'pendiente'", M1 = "Consultar la remesa del cobro", M2 = "Consultar grupo / cobro agrupado";

			// Built once on first use and reused. Its items are identified by their text, which
			// choose() returns and the code below compares with M0 to M2.
			if (contextMenu == null)
			{
				contextMenu = new PopupMenu(getDesktop(), "Cobros - Menú");
				contextMenu.addItem(M0);
				contextMenu.addItem(M1);
				contextMenu.addItem(M2);
			}

			var paid = "2".equals(situation.getObject() );
			var inGroup = ! getRecord().isNull("GRUPO");
			var remittance = remittanceCode.getObject();
			// Reset to pending only when the collection is in situation "2", has no remittance,
			// and is not a member of a group.
			contextMenu.setItemEnabled(M0, paid && remittance == null && ! inGroup);
			contextMenu.setItemEnabled(M1, remittance != null);
			// The group item is enabled when this record belongs to a group (GRUPO set) or heads
			// one (the grid loaded by afterLoad has rows).
			contextMenu.setItemEnabled(M2,  ! getRecord().isNull("GRUPO")  ||  groupGrid.hasRows() );

			// A null choice means the menu was dismissed, which the final branch asserts.
			var id = contextMenu.choose();
			if (M0.equals(id) )
				setPending();
			else if (M1.equals(id) )
				showRemesas();
			else if (M2.equals(id) )
				showGroupCollection();
			else
				assert id == null;
		}
	}


	private void setPending()
		throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException
	{
		// The stored procedure gets this record's CODIGO and is committed inside
		// runDatabaseAction.
		runDatabaseAction( () ->
		{
			try (var sql = getConnection().prepareStatement("CALL COBROS_A_PENDIENTE (?)") )
			{
				sql.setObject(1, getRecord().getValue("CODIGO") );
				sql.executeUpdate();
				getConnection().commit();
			}
		});
		// Then the form and the table row are set to the pending state locally, without reloading
		// the record.
		situation.setValue("0");
		paymentDate.setValue( null);
		getTable().refreshRow(getRecord() );
	}


	private void showRemesas()
	{
		var r = new Record("CODIGO");
		r.put("CODIGO", remittanceCode.getObject() );
		// Opens the REMESAS form keyed on this collection's remittance code. The menu enables this
		// only when that code is present.
		getDesktop().openForm("REMESAS", r);
	}


	private void showGroupCollection()
		throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException
	{
		// A set GRUPO means this record is a member, so the group's head record is shown in the
		// module browser.
		var group = getRecord().getInteger("GRUPO");
		if (group != null)
		{
			var r = new Record("CODIGO");
			r.put("CODIGO", group);
			parent.browser.showRecord(r);
		}
		else
			if ( groupGrid.hasRows() )
			{
				var current = groupGrid.getSelectedKey();
				if (current != null)
					parent.browser.showRecord(current);
			}
	}

//---Overridden methods -----------------------------------------------------------------------------------------------------

	@Override
	public void afterLoad()
	{
		super.afterLoad();
		// tb starts true when this record is a group member. In that case the grid stays cleared
		// and only the Grupo tab header fields are used.
		var tb = ! getRecord().isNull("GRUPO");
		groupGrid.clear();
		if ( ! tb)
		{
			// When not a member, the grid is loaded with the rows whose GRUPO is this record's
			// CODIGO. For example, if CODIGO is 50 and rows 51 and 52 have GRUPO 50, they appear
			// and the tab is enabled.
			var r = new Record();
			r.addField("GRUPO");
			r.put("GRUPO", getRecord().getValue("CODIGO") );
			groupGrid.load(r);
			tb = groupGrid.hasRows();
		}
		tabs.setEnabledAt(1, tb);
	}


	@Override
	public void afterClear()
		throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException
	{
		super.afterClear();
		// After a clear, the Grupo tab is disabled, the view goes back to "Datos", and stale grid
		// rows are dropped.
		tabs.setEnabledAt(1, false);
		tabs.setSelectedIndex(0);
		groupGrid.clear();
	}
}
