/*
 * Asks for a charge date and records the charge through the TALONARIO_CARGAR procedure. The call
 * takes the owner's bank code, the chosen date and the type, series and number of each row
 * selected in the owner's charge table. confirm prepares the fields before the base confirmation,
 * and finish clears the selection panel's realization after the base finish.
 */
package accounting;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

import lib.util.XArray;
import lib.util.XDate;
import lombok.SneakyThrows;

class ChargeDateDialog extends DialogBase
{
	private DateField chargeDate= new DateField();
	final BankChargeWindow owner;


	ChargeDateDialog( BankChargeWindow owner)
	{
		super( owner.getApp(), "Cargos de cheques y pagarés");
		this.owner= owner;

		// Binding the field under FCARGO makes it required and gives it today's date as the
		// default.
		getRecord().setValue( "FCARGO", chargeDate);
		setRequired( chargeDate, "Fecha de cargo");
		setDefault( chargeDate, new XDate());

		FormPanel2 fp= new FormPanel2();
		fp.setBorder( new SectionBorder());
		fp.addLine( "  Fecha de cargo:", chargeDate);
		getContentPane().add( fp);
	}	// ChargeDateDialog


	@Override
	public void confirm()
	{
		// A failure in prepareFields is only shown, and super.confirm still runs afterwards.
		try{ prepareFields();}
		catch( Exception e){ showError( e);}
		super.confirm();
	}	// confirm


	@Override
	public void finish()
	throws EOFException,
				 FileNotFoundException,
				 InterruptedIOException,
				 UnsupportedEncodingException,
				 SocketException,
				 SQLException
	{
		super.finish();
		owner.selectionPanel.clearRealization();
	} 	// finish


	@Override
	@SneakyThrows
	public void execute()
	{
		ArrayList<Record> rows= owner.selectionPanel.chargeTable.getSelectedRecords();
		// Each selected row becomes a three-element array of TIPO, SERIE and NUMERO, and the whole
		// list is passed as one parameter.
		XArray list= new XArray( rows.size());
		for( Record row : rows)
		{
			XArray array= new XArray();
			array.add( row.getValue( "TIPO"));
			array.add( row.getValue( "SERIE"));
			array.add( row.getValue( "NUMERO"));
			list.add( array);
		}	// for

		try( PreparedStatement proc= getConnection().prepareStatement( "CALL TALONARIO_CARGAR (?,?,?)"))
		{
			// The parameters must follow the procedure's order: bank code, date, list.
			int argIx= 1;
			proc.setObject( argIx++, owner.selectionPanel.bankCode.getObject());
			proc.setObject( argIx++, chargeDate.getObject());
			proc.setObject( argIx++, list);
			proc.executeUpdate();
		}	// try
	}	// writeTalonario

}	// class ChargeDateDialog
