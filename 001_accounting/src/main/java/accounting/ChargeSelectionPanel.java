/*
 * A two-tab dialog for choosing bank charges. The first tab collects a document type, a bank and a
 * due-date range. The second lists the matching TALONARIO rows with a summary of the bank, the
 * issue date of the current row and the total of the marked rows. performAction drives the flow:
 * on the first tab it loads the list and moves on, and on the second it opens a ChargeDateDialog.
 * lastFilter holds a copy of the criteria last loaded, so the table is rebuilt only when they
 * change.
 */
package accounting;

import java.awt.BorderLayout;
import java.math.BigDecimal;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

class ChargeSelectionPanel extends ActionDialog
{
	/**
	 * Copy of the form record taken at the end of loadCharges; equality with the live record means
	 * the table already shows these criteria.
	 */
	private Record lastFilter;
	private TabbedPane tabs= new TabbedPane();
	private GridPanel summary= new GridPanel();

	private ComboField typeCombo= new ComboField( false);
	TextField bankCode;
	private TextField bankName;
	private DateField fromDate;
	private DateField toDate;
	ColumnSet chargeTable;

	private TextField summaryBankCode;
	private TextField summaryBankName;
	private DateField emissionDate;
	private AmountField totalRealized;

	/**
	 * Created on first use in performAction and reused afterwards.
	 */
	private ChargeDateDialog chargeDateDialog;
	final BankChargeWindow owner;


	ChargeSelectionPanel( BankChargeWindow owner)
	{
		super( owner);
		this.owner= owner;

		bankCode= new NumberField( owner.config.getAdjustedLevel());
		bankName= new TextField( 40);
		fromDate= new DateField();
		toDate= new DateField();

		summaryBankCode= new NumberField( owner.config.getAdjustedLevel());
		summaryBankName= new TextField( 40);
		emissionDate= new DateField();
		totalRealized= new AmountField( 9, 2);

		setResizable( true);
		setExpandable( true);
		setupDefaults();
		buildFilterFields();
		buildLayout();
	} // ChargeSelectionPanel


	private void setupDefaults()
	{
		typeCombo.addItem( "Cheque", "C");
		typeCombo.addItem( "Pagaré", "P");

		// The summary fields only display values; the code fills them itself.
		summaryBankCode.setEnabled( false);
		summaryBankName.setEnabled( false);
		totalRealized.setEnabled( false);
		emissionDate.setEnabled( false);
		// Tab changes here come from performAction and confirmClose, not from clicking the tabs.
		tabs.setEnabled( false);
	}	// setupDefaults


	private void buildFilterFields()
	{
		// These four bindings make up the record that loadCharges copies into lastFilter and later
		// compares, so a field left out here would not trigger a reload.
		Record rec= getRecord();
		rec.setValue( "TIPO", typeCombo);
		rec.setValue( "BANCO", bankCode);
		rec.setValue( "FECHAINI", fromDate);
		rec.setValue( "FECHAFIN", toDate);

		// The lookup record pairs a fixed type with the bank code and name, so picking a contact
		// fills both fields.
		Record filter= new Record();
		filter.setValue( "TIPO", new lib.util.ConstantValue( "B"));
		filter.setValue( "CODIGO", bankCode);
		filter.setValue( "NOMBREF", bankName);
		addLookup( "TIPO,CODIGO", filter, "CONTACTOS", "Banco");

		addExistsCheck( "CODIGO", filter, "BANCOS");

		setRequired( "BANCO", "Banco");
	}	// buildFilterFields


	private void buildChargeTable()
	{
		int pageSize= 7;

		// An existing table is kept when the criteria are unchanged; otherwise the new one reuses
		// its visible row count instead of the initial 7.
		if( chargeTable != null)
		{
			if( getRecord().equals( lastFilter)) return;
			pageSize= chargeTable.getVisibleRows();
		}	// if

		int flags;
		String sortKey;
		// With no type chosen, TIPO sorts after the due date; with a type chosen it sorts before
		// it, and a different flag value is passed.
		if( typeCombo.getObject() == null)
		{
			flags= 2;
			sortKey= "BANCO,FCARGO,FECHAVEN,TIPO,SERIE,NUMERO";
		}	// if
		else
		{
			flags= 3;
			sortKey= "BANCO,FCARGO,TIPO,FECHAVEN,SERIE,NUMERO";
		}	// else

		chargeTable= new ColumnSet( pageSize, getConnection(), "TALONARIO", "TIPO,BANCO,SERIE,NUMERO", flags, true);
		chargeTable.setEditable( false);
		chargeTable.addSortedStringColumn( "TIPO", "T", 1, sortKey);
		chargeTable.addSortedStringColumn( "SERIE", "Serie", 4, sortKey);
		chargeTable.addSortedNumberColumn( "NUMERO", "Número", 8, sortKey);
		chargeTable.addStringColumn( "CONTIP", "", 1);
		chargeTable.addNumberColumn( "CONCOD", "", owner.config.getAdjustedLevel());
		chargeTable.addJoin( "CONTIP,CONCOD", "TIPO,CODIGO", "CONTACTOS");
		chargeTable.addLookupColumn( "CONTACTOS.NOMBREF", "Sujeto pasivo", 22);
		chargeTable.addSortedDateColumn( "FECHAVEN", "Vencimiento", sortKey);
		chargeTable.addDecimalColumn( "IMPORTE", "Importe", 9, 2);

		// FECHA is loaded but hidden so onRowSelected can copy it into the issue date.
		chargeTable.addHiddenColumn( "FECHA");
		chargeTable.build();

		chargeTable.setRowListener( this::onRowSelected);
		chargeTable.setSelectionListener( this::updateTotal);
	}	// buildChargeTable


	private void buildLayout()
	{
		getContentPane().add( tabs);

		FormPanel2 fp= new FormPanel2();
		fp.setBorder( new EmptyBorder( 7, 7, 7, 7));
		fp.addLine( "Tipo:", typeCombo);
		fp.addCodeLine( "Banco:", bankCode, bankName);
		fp.addGap( 4);
		fp.beginLine( "Vencimiento inicio:", fromDate);
		fp.addLabel( " Fin:");
		fp.addComponent( toDate);

		summary.setBorder( new SectionBorder());
		summary.addCodeRow( "Banco:", summaryBankCode, summaryBankName);
		summary.addSeparator();
		summary.addRow( "F. emisión:", emissionDate);
		summary.addRow( "Tot. realización:", totalRealized);

		tabs.addTab( "Selección", fp);
		tabs.addTab( "Realización", createRealizationPanel());
	}	// buildLayout


	private JComponent createRealizationPanel()
	{
		// The table is built before it is placed in the panel, so on construction this runs with
		// no previous table.
		buildChargeTable();
		emissionDate.setObject( null);
		totalRealized.setObject( BigDecimal.valueOf( 0L));

		JPanel panel= new JPanel( new BorderLayout());
		panel.add( chargeTable, BorderLayout.CENTER);
		panel.add( summary, BorderLayout.SOUTH);
		return panel;
	}	// createRealizationPanel


	@Override
	public void performAction()
	{
		if( tabs.getSelectedIndex() == 0)
		{
			loadCharges();
			tabs.setSelectedIndex( 1);
		}	// if
		else if( tabs.getSelectedIndex() == 1)
		{
			// Confirmation happens only when rows are marked; with none this does nothing.
			if( owner.selectionPanel.chargeTable.hasSelection())
			{
				if( chargeDateDialog == null)
					chargeDateDialog= new ChargeDateDialog( owner);
				chargeDateDialog.confirm();
			}	// if
		}	// else if
		else
			throw new AssertionError();
	}	// performAction


	@Override
	public boolean confirmClose()
	{
		if( tabs.getSelectedIndex() == 0) return true;
		if( tabs.getSelectedIndex() == 1)
		{
			// On the second tab a close request keeps the dialog open and moves focus back to the
			// type combo, so a second close can go through from the first tab.
			UiUtil.focusLater( typeCombo);
			return false;
		}	// if

		throw new AssertionError();
	}	// confirmClose


	private void loadCharges()
	{
		summaryBankCode.setObject( bankCode.getObject());
		summaryBankName.setObject( bankName.getObject());

		// The tab content is replaced only when the criteria changed since the last load;
		// otherwise the current table and its marks are kept.
		if( ! getRecord().equals( lastFilter))
		{
			tabs.setComponentAt( 1, createRealizationPanel());

			StringBuilder filter= new StringBuilder();
			if( fromDate.getObject() != null)
				filter.append( " AND FECHAVEN>='" + fromDate.getObject() + "'");
			if( toDate.getObject() != null)
				filter.append( " AND FECHAVEN<='" + toDate.getObject() + "'");
			if( filter.length() > 0)
			{
				// Drops the leading " AND " (5 chars), e.g. " AND FECHAVEN>='x'" becomes
				// "FECHAVEN>='x'".
				filter.delete( 0, 5);
				chargeTable.setFilter( filter.toString());
			}	// if
			else
				chargeTable.setFilter( null);
		}	// if

		// FCARGO is added but left empty; the table is positioned by type and bank within its
		// due-date ordering.
		Record searchRec= new Record();
		searchRec.addColumn( "TIPO");
		searchRec.addColumn( "BANCO");
		searchRec.addColumn( "FCARGO");
		searchRec.setValue( "TIPO", typeCombo.getObject());
		searchRec.setValue( "BANCO", bankCode.getObject());
		totalRealized.setObject( BigDecimal.valueOf( 0L));
		chargeTable.locate( "FECHAVEN", searchRec);

		// Saved only after the rebuild, so the equality check in buildChargeTable compares against
		// the previous criteria.
		lastFilter= new Record( getRecord());
		chargeTable.focusTable();
	}	// loadCharges


	private void onRowSelected()
	{
		Record rec= chargeTable.getCurrentRecord();
		if( rec != null) emissionDate.setObject( rec.getDate( "FECHA"));
	}	// onRowSelected


	private void updateTotal()
	{
		// Sums IMPORTE over the marked rows, e.g. 100.00 and 50.25 give 150.25; with no marks the
		// total is 0.
		BigDecimal sumRealized= BigDecimal.valueOf( 0L);
		ArrayList<Record> selectedRows= chargeTable.getSelectedRecords();
		for( Record row : selectedRows)
			sumRealized= sumRealized.add( row.getDecimal( "IMPORTE"));
		totalRealized.setObject( sumRealized);
	}	// updateTotal


	@Override
	public void openSelected()
	{
		if( tabs.getSelectedIndex() != 1) return;

		Record rec= chargeTable.getCurrentRecord();
		if( rec != null)
			getMainWindow().openRecord( "TALONARIO", rec);
	}	// openSelected


	/**
	 * Called from outside the panel to reset the summary and unmark all rows.
	 */
	final void clearRealization()
	{
		emissionDate.setObject( null);
		totalRealized.setObject( Numbers.DEFAULT_AMOUNT);
		chargeTable.clearMarks();
	}	// clearRealization

}	// class ChargeSelectionPanel
