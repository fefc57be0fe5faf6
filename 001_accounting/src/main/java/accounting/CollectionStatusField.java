/*
 * Stores a collection status code and writes matching text into the owner's statusLabel. Code "0"
 * reads the IMPAGADO and IMPAGASTO fields of the owner's current record to tell pending from
 * unpaid. Code "2" checks GRUPO, and the field only reads it in a later event-queue task.
 */
package accounting;

import java.awt.EventQueue;

class CollectionStatusField
    extends lib.util.ValueField
{
	final CollectionsWindow owner;

//---Constructor ------------------------------------------------------------------------------------------------------------

    CollectionStatusField(CollectionsWindow owner)
    {
        super();
        this.owner = owner;
    }

//---Overridden methods -----------------------------------------------------------------------------------------------------

    @Override
    public void setValue(Object value)
    {
        super.setValue(value);

	    // A null value clears the label rather than showing the unknown-code text.
	    if (value == null)
		    owner.statusLabel.setText("");
	    else if ( value.equals("0") )
	    {
		    var record = owner.getRecord();
		    // For example, "0" with IMPAGADO null shows "Pendiente". With IMPAGADO set and
		    // IMPAGASTO true, it shows "Impagado (gastos)".
		    if ( record.getValue("IMPAGADO") == null)
			    owner.statusLabel.setText("Pendiente");
		    else
			    if ( record.getBoolean("IMPAGASTO") )
				    owner.statusLabel.setText("Impagado (gastos)");
			    else
				    owner.statusLabel.setText("Impagado");
	    }
	    else if ( value.equals("1") )
		    owner.statusLabel.setText("Remesado");
	    else if ( value.equals("2") )
    	{
    		// GRUPO is read when this queued task runs, not when the value arrives. A record with
    		// GRUPO set shows "Agrupado", otherwise "Pagado".
    		EventQueue.invokeLater( () ->
		    {
			    var grouped = owner.getRecord().getValue("GRUPO") != null;
			    owner.statusLabel.setText(grouped ? "Agrupado" : "Pagado");
		    });
	    }
	    else if ( value.equals("3") )
		    owner.statusLabel.setText("Impagado origen");
	    else
	    	owner.statusLabel.setText("?????????????????");
    }
}
