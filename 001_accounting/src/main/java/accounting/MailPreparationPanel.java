/*
 * A dialog that collects the filters for an e-mail run over collections. The widgets are bound to
 * filter record columns, and lookups fill the format, client, payment form and management names.
 * The package-private fields are read directly by MailSendTask through its owner's formPanel, so
 * renaming them or changing their meaning affects that task. On accept, the dialog creates a
 * MailSendTask with no group code, so the task builds its arguments from these filters.
 */
package accounting;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class MailPreparationPanel
	extends DialogBase
{
	TextField formatCode;
	private TextField formatName;
	TextField clientCode;
	private TextField clientName;
	DateField dueDateFrom;
	DateField dueDateTo;
	DateField documentDateFrom;
	DateField documentDateTo;
	CheckBox pendingFlag;
	CheckBox unpaidFlag;
	CheckBox settledFlag;
	TextField paymentForm;
	private TextField paymentFormName;
	CheckBox giroFlag;
	CheckBox receiptFlag;
	CheckBox reposicionFlag;
	CheckBox pagareFlag;
	CheckBox contadoFlag;
	ComboField managementType;
	TextField managementCode;
	private TextField managementName;
	/**
	 * The client type classification sits on its own tab and is not bound to the filter record.
	 * The task reads its exclude flag and marked types directly, and reset clears it separately.
	 */
	ClassificationPanel clientClassPanel;
	final MailPreparationDialog owner;

//---Constructor ------------------------------------------------------------------------------------------------------------

	MailPreparationPanel(MailPreparationDialog owner, AppContext app)
	{
		super(app, "Preparación del envío de e-mail para cobros");
		formatCode = new NumberField(2);
		formatName = new TextField(40);

		this.owner = owner;
		// The client and management code widths come from the owner's source level.
		clientCode = new NumberField(owner.source.getAdjustedLevel() );
		clientName = new TextField(40);
		dueDateFrom = new DateField();
		dueDateTo = new DateField();
		documentDateFrom = new DateField();
		documentDateTo = new DateField();
		pendingFlag = new CheckBox("Pendiente");
		unpaidFlag = new CheckBox("Impagado");
		settledFlag = new CheckBox("Remesado");
		paymentForm = new NumberField(2);
		paymentFormName = new TextField(30);
		giroFlag = new CheckBox("Giro");
		receiptFlag = new CheckBox("Recibo");
		reposicionFlag = new CheckBox("Reposición");
		pagareFlag = new CheckBox("Pagaré");
		contadoFlag = new CheckBox("Contado");
		managementType = new ComboField(false);
		managementCode = new NumberField(owner.source.getAdjustedLevel() );
		managementName = new TextField(40);

		setResizable(true);
		showAcceptButton(true);
		clientClassPanel = new ClassificationPanel(app);
		clientClassPanel.setColumns(8);
		clientClassPanel.setTable("TIPOSCLI");

		initManagementFilter();
		buildTabs();
		bindFilters();
	}


	private void initManagementFilter()
	{
		// "Caja" carries "#" here, unlike the null used in CollectionsWindow. "#" is passed to the
		// task as the management type.
		managementType.addOption("Caja", "#");
		managementType.addOption("Banco", "B");
		managementType.addOption("Cobrador", "R");
		managementType.addOption("Reembolso", "A");
		managementType.addSelectionListener( (ChangeListener) (ChangeEvent ce) ->
		{
			// The code is cleared and locked for the first option or for any null value. Otherwise
			// it is unlocked for input.
			if ( (managementType.getSelectedPosition() == 0) || (managementType.getObject() == null) )
			{
				managementCode.setValue( null);
				managementName.setValue( null);
				managementCode.setEnabled(false);
			}
			else
				managementCode.setEnabled(true);
		});

		// Starts disabled, as the listener leaves it for the first option, even before any
		// selection event fires.
		managementCode.setEnabled(false);
	}


	private void buildTabs()
	{
		var selectPanel = new FormPanel2();
		selectPanel.setBorder(new SectionBorder() );
		selectPanel.addCodeRow("Formato de la carta:", formatCode, formatName);
		selectPanel.addCodeRow("Cliente:", clientCode, clientName);
		selectPanel.addGap(4);
		selectPanel.addRange("Fecha de vencimiento inicio:", dueDateFrom, " Fin:");
		selectPanel.addField(dueDateTo);
		selectPanel.addRange("Fecha de documento inicio:", documentDateFrom, " Fin:");
		selectPanel.addField(documentDateTo);
		selectPanel.addRow("Situación:", pendingFlag);
		selectPanel.addField(unpaidFlag);
		selectPanel.addField(settledFlag);
		selectPanel.addGap(4);
		selectPanel.addCodeRow("Forma de pago:", paymentForm, paymentFormName);
		selectPanel.addRow("Tipos:", giroFlag);
		selectPanel.addField(receiptFlag);
		selectPanel.addField(reposicionFlag);
		selectPanel.addField(pagareFlag);
		selectPanel.addField(contadoFlag);
		selectPanel.addGap(4);
		selectPanel.addRow("Tipo de gestión:", managementType);
		selectPanel.addCodeRow("Gestión:", managementCode, managementName);

		var tabs = new TabbedPane();
		tabs.addTab("Selección", selectPanel);
		tabs.addTab("Clasificación de clientes", clientClassPanel);
		getContentPane().add(tabs);
	}


	private void bindFilters()
	{
		var f = getRecord();
		// These column names are only the record binding. MailSendTask takes its values from the
		// widgets themselves, in its own fixed order.
		f.put("FORMATO", formatCode);
		f.put("CLIENTE", clientCode);
		f.put("FVENINI", dueDateFrom);
		f.put("FVENFIN", dueDateTo);
		f.put("FDOCINI", documentDateFrom);
		f.put("FDOCFIN", documentDateTo);
		f.put("PENDIENTE", pendingFlag);
		f.put("IMPAGADO", unpaidFlag);
		f.put("REMESADO", settledFlag);
		f.put("FORMAPAGO", paymentForm);
		f.put("FPAGT1", giroFlag);
		f.put("FPAGT2", receiptFlag);
		f.put("FPAGT3", reposicionFlag);
		f.put("FPAGT4", pagareFlag);
		f.put("FPAGT5", contadoFlag);
		f.put("GESTIPO", managementType);
		f.put("GESCODIGO", managementCode);

		addCodeLookup(formatCode, formatName, "FORCOBROSCARTA", "Formato");
		addLookup("TIPO,CODIGO", BankLookup.contact("CLIENTES", clientCode, clientName), "CONTACTOS", "Cliente");
		addCodeLookup(paymentForm, paymentFormName, "FORMASPAGO", "Forma de Pago");

		var r = new Record();
		r.put("TIPO", managementType);
		r.put("CODIGO", managementCode);
		r.put("NOMBREF", managementName);
		// As in the collections form, the management lookup is keyed on the pair (type, code) in
		// CONTACTOS.
		addLookup("TIPO,CODIGO", r, "CONTACTOS", "Gestión");
		addSearchView("CODIGO", r, "ContactosPorTipo");
		// Format 1 is preselected.
		setDefault(formatCode, 1);
	}

//---Overridden methods -----------------------------------------------------------------------------------------------------

	@Override
	public void reset()
		throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException
	{
		// Also resets the classification panel, because the base reset only covers the bound
		// fields.
		super.reset();
		clientClassPanel.reset();
	}


	@Override
	public void accept()
	{
		// A null group code makes the task send the filter values of this panel instead of an
		// existing group.
		new MailSendTask(owner, null);
	}
}
