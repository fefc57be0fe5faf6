/*
 * Lets the user list invoices still pending to be sent, optionally limited to one series, and send
 * either the marked ones or all pending ones. Focus in the series field marks entry mode;
 * showSelection disables that field and enables the table, and performAction, confirmClose and
 * openSelected branch on that focus. The table is a SendingTable, which fetches rows through
 * loadPending. A send starts an InvoiceSendTask only when the owner's shared sending flag can be
 * switched from false to true. When the owner reports isVerifactu, a check button, refreshed each
 * time the frame is activated, shows the state of the sending service by its colour.
 */
package accounting;

import java.awt.BorderLayout;
import java.awt.Color;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import lombok.SneakyThrows;

class InvoiceSendPanel extends ActionDialog
{
	private TextField serieField= new TextField( 2);
	private TextField serieNameField= new TextField( 30);
	ColumnSet table;
	private ActionButton checkButton;
	final InvoiceSendWindow owner;


	/**
	 * Invoice send panel for VeriFactu and TicketBAI.
	 * @param owner Owning window.
	 */
	InvoiceSendPanel( InvoiceSendWindow owner)
	{
		super( owner);
		this.owner= owner;
		setResizable( true);
		setExpandable( true);
		initActions();
		buildTable();
		buildLayout();
	}	// InvoiceSendPanel


	private void initActions()
	{
		// Pairs the series code with its name looked up in IVASREP.
		addCodeLookup( serieField, serieNameField, "IVASREP", "Serie de IVA");
		if( owner.isVerifactu())
		{
			checkButton= new ActionButton( "Comprobar envío");
			// Not focusable, so clicking it leaves focus where it was and the focus-based mode
			// checks stay correct.
			checkButton.setFocusable( false);
			checkButton.addActionListener( (e) ->
				{
					checkService( true);
				}
			);

			addInternalFrameListener( new ServiceStatusListener( this));
		}	// if
	}	// initActions


	private void buildTable()
	{
		String sortKey= "TRIBPDTENV,ANYO,SERIE,NUMERO";
		table= new SendingTable( this, 9, getConnection(), "IVAREP", "ANYO,SERIE,NUMERO", 1, true);
		table.addSortedNumberColumn( "ANYO", "Año", 4, sortKey);
		table.addSortedStringColumn( "SERIE", "S", 2, sortKey);
		table.addSortedNumberColumn( "NUMERO", "Nº", 6, sortKey);
		table.addDateColumn( "FECHAREG", "Fecha");
		table.addNumberColumn( "CONCOD", "", owner.config.getAdjustedLevel());
		table.addJoin( "CONCOD", "CODIGO", "CLIENTES C");
		table.addJoin( "CONTIP,CONCOD", "TIPO,CODIGO", "CONTACTOS X");
		table.addLookupColumn( "X.NOMBREF", "Cliente", 30);
		// Hidden columns hold the amounts that the computed total reads.
		table.addHiddenColumn( "BASEEX");
		table.addHiddenColumn( "GASTOSF");
		for( int i= 1; i <= 5; i++)
		{
			table.addHiddenColumn( "IVABIM" + i);
			table.addHiddenColumn( "IVAIMP" + i);
			table.addHiddenColumn( "RECIMP" + i);
		}	// for
		// Total = BASEEX + GASTOSF + IVABIM, IVAIMP and RECIMP for slots 1 to 5, e.g. 10 + 5 + 100
		// + 21 + 0 = 136 when only slot 1 is used.
		table.addComputedColumn( "Total factura", 9, 2, (rec) ->
			{
				BigDecimal sum= rec.getDecimal( "BASEEX").add( rec.getDecimal( "GASTOSF"));
				for( int i= 1; i <= 5; i++)
					sum= sum.add( rec.getDecimal( "IVABIM" + i)).add( rec.getDecimal( "IVAIMP" + i)).add( rec.getDecimal( "RECIMP" + i));
				return sum;
			}
		);
		table.addJoin( "C.MONEDA", "CODIGO", "MONEDAS M");
		table.addStringColumn( "M.SIMBOLO", "", 3);

		if( AccountingParams.hasSalesModule())
		{
			// With the sales module, joins the sales invoice so that F.FECHA can tell openSelected
			// which record to open.
			table.addJoin( "ANYO,SERIE,NUMERO", "ANYO,SERIE,NUMERO", "VENFACTURAS F");
			table.addHiddenColumn( "F.FECHA");
		} // if

		table.build();
		// Stays disabled until showSelection.
		table.setEnabled( false);
	}	// buildTable


	/**
	 * SQL errors leave this method unchecked and reach the catch in SendingTable.loadRows.
	 */
	@SneakyThrows
	final void loadPending( Record filter, boolean useLowerBound)
	{
		StringBuilder buf= new StringBuilder();
		buf.append( "SELECT ANYO,SERIE,NUMERO FROM IVAREP");
		String filterSQL= table.getFilter();
		if( filterSQL != null)
			buf.append( " WHERE ").append( filterSQL);
		buf.append( " ORDER BY TRIBPDTENV,ANYO,SERIE,NUMERO");
		// Fixes TRIBPDTENV to true and reads keys below or above the filter's key, in the
		// direction given by useLowerBound.
		buf.append( " INDEX TRIBPDTENV=TRUE,");
		if( useLowerBound)
			buf.append( "ANYO<?,SERIE<?,NUMERO<?");
		else
			buf.append( "ANYO>?,SERIE>?,NUMERO>?");

		String oper= buf.toString();
		try( PreparedStatement proc= getConnection().prepareStatement( oper))
		{
			int argIx= 1;
			// Bound in the same ANYO, SERIE, NUMERO order as the three placeholders appended
			// above.
			proc.setObject( argIx++, filter.getValue( "ANYO"));
			proc.setObject( argIx++, filter.getValue( "SERIE"));
			proc.setObject( argIx++, filter.getValue( "NUMERO"));

			ResultSet rs= proc.executeQuery();
			while( rs.next())
			{
				Record candidate= table.newRecord();
				candidate.load( rs);
				// The direction flag goes with each row so the table places it before or after the
				// rows it already holds.
				table.addRecord( candidate, useLowerBound);
			}	// while
		}	// try
	}	// loadPending


	private void buildLayout()
	{
		FormPanel2 fp= new FormPanel2();
		fp.setBorder( new SectionBorder());
		fp.addCodeLine( "Serie de IVA:", serieField, serieNameField);
		fp.addComponent( new JLabel( Icons.HINT));
		setInitialFields( new JComponent[] { serieField});

		// Create a new north panel to the content pane and add the form panel
		JPanel np= new JPanel( new BorderLayout());
		np.add( fp, BorderLayout.CENTER);				// Serie de IVA
		if( checkButton != null)
		{
			JPanel ep= new JPanel( new BorderLayout());
			if( UiUtil.needsButtonInsets())
				ep.setBorder( new EmptyBorder( 2, 2, 2, 2));
			ep.add( checkButton);
			np.add( ep, BorderLayout.EAST);				// Comprobar envío
		}	// if

		JPanel cp= new JPanel( new BorderLayout());
		cp.add( np, BorderLayout.NORTH);
		cp.add( table, BorderLayout.CENTER);
		getContentPane().add( cp);
	}	// buildLayout


	private void showNoPending()
	{
		Dialogs.showMessage( getMainWindow(), owner.getTitle(), "No hay facturas pendientes de enviar.", "Aceptar", Dialogs.INFO);
	}	// showNoPending


	@Override
	public void performAction()
	{
		String serieCode= serieField.getStringValue();
		if( hasSerieFocus())
		{
			// Show the pending invoices, of the given series if any.
			Record rec= new Record( "TRIBPDTENV", "ANYO", "SERIE", "NUMERO");
			rec.setValue( "TRIBPDTENV", true);
			// Single quotes are doubled, so A'B becomes SERIE='A''B'; an empty field means no
			// series filter.
			String filter= serieCode == null ? null : "SERIE='" + serieCode.replace( "'", "''") + "'";
			table.setFilter( filter);
			table.locate( "ANYO", rec);
			if( table.hasRows())
				showSelection();
			else
				showNoPending();
		}	// if
		else
		{
			if( ! table.hasRows())
			{
				showNoPending();
				return;
			}	// if

			ArrayList<Record> selectedRows= table.getSelectedRecords();
			// With nothing marked, all pending invoices are sent; otherwise only the marked ones.
			String msg= selectedRows.isEmpty() ? "pendientes" : "seleccionadas";
			if( Dialogs.confirm( getMainWindow(), owner.getTitle(), "¿Desea enviar las facturas " + msg + "?", "Sí", "No", Dialogs.QUESTION))
				startSend( serieCode, selectedRows);
		}	// else
	}	// performAction


	private void startSend( String serieCode, ArrayList selectedRows)
	{
		// Only one send runs at a time; while the flag is true, further requests are ignored.
		if( owner.sending.compareAndSet( false, true))
			new InvoiceSendTask( owner, serieCode, selectedRows);
	}	// startSend


	private boolean hasSerieFocus()
	{
		return serieField.isFocusOwner();
	}	// hasSerieFocus


	private void resetView()
	{
		setTitle( owner.getTitle());
		serieField.setEnabled( true);
		UiUtil.focusAndSelect( serieField);
		table.clearRows();
		table.setEnabled( false);
	}	// resetView


	private void showSelection()
	{
		setTitle( owner.getTitle() + " - Selección");
		table.setEnabled( true);
		table.focusTable();
		serieField.setEnabled( false);
	}	// showSelection


	@Override
	public boolean confirmClose()
	{
		if( hasSerieFocus()) return true;

		// In selection mode the first close returns to series entry; only a close from the series
		// field closes the panel.
		resetView();
		return false;
	}	// confirmClose


	@Override
	public void openSelected()
	{
		if( hasSerieFocus()) return;

		Record rec= table.getCurrentRecord();
		// Opens the sales invoice when the joined date is present, otherwise the register entry.
		String st= AccountingParams.hasSalesModule() && rec.getValue( "F.FECHA") != null ? "VENFACTURAS" : "IVAREP";
		getMainWindow().openRecord( st, rec);
	}	// openSelected


	void checkService( boolean popup)
	{
		try
		{
			for( ; ; )
			{
				// One-element arrays let the lambda pass results out, since it can only capture
				// effectively final locals.
				String error[]= new String[ 1];
				int pending[]= new int[ 1];

				runWaiting( () ->
				{
					try( PreparedStatement proc= getConnection().prepareStatement( "CALL VRFT_RUN"))
					{
						ResultSet rs= proc.executeQuery();
						rs.next();
						error[ 0]= rs.getString( "ERROR");
						pending[ 0]= rs.getInt( "PENDIENTE");
					}	// try
				});

				// Red on error, black when the queue is empty, blue while invoices are still
				// queued.
				checkButton.setForeground( error[ 0] != null ? UiUtil.ERROR_COLOR : pending[ 0] == 0 ? Color.black : Color.blue);
				// Silent checks only update the colour.
				if( ! popup) break;
				if( error[ 0] != null)
				{
					String msg= error[ 0];
					final String mark=  "#StackTrace#";
					// Shows only the text before the stack trace marker and drops the newlines in
					// front of it, e.g. "Timeout\n\n#StackTrace#..." shows "Timeout"; the report
					// still sends the full text.
					int ix= error[ 0].indexOf( mark);
					if( ix >= 0)
					{
						while( ix > 0 && msg.charAt( ix - 1) == '\n') ix--;
						msg= error[ 0].substring( 0, ix);
					}	// if

					String title= owner.getTitle();
					String question= msg + "\n¿Desea comprobar de nuevo el servicio?";
					String res= Dialogs.choose( getMainWindow(), title, question, new String[] {"No hace falta", "Sí, comprobar", "Enviar error"}, Dialogs.ERROR);
					switch( res)
					{
						case "Sí, comprobar":
							// Repeats the service call from the top of the loop.
							continue;
						case "Enviar error":
							ErrorPrintStream.reportError( getMainWindow(), error[ 0]);
							return;
						default:
							return;
					}	// switch
				}	// if

				// Alert the user.
				if( Dialogs.confirm( getMainWindow(), owner.getTitle(), "El servicio de envío de facturas está funcionando.\n\nFacturas la cola de envío: " + pending[ 0],
							"Aceptar", "Comprobar envío", Dialogs.INFO)
					) break;
			}	// for
		}	// try
		catch( Exception e)
		{
			// A silent check shows a failure only through the button colour.
			if( popup)
				showError( e);
			else
				checkButton.setForeground( UiUtil.ERROR_COLOR);
		}	// catch
	}	// checkService

}	// class InvoiceSendPanel
