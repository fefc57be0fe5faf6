/*
 * Shows a document-type code as a word: "C" as Cheque, "P" as Pagaré, null as empty, and any other
 * value as question marks.
 */
package accounting;

class CollectionTypeLabel
	extends TextField
{
	final CollectionsWindow owner;

//---Constructor  ----------------------------------------

	CollectionTypeLabel(CollectionsWindow owner, int length)
	{
		super(length);
		this.owner = owner;
	}

//---Overridden methods  -----------------------------------------

	@Override
	public void setValue(Object obj)
	{
		// Only the displayed text is set; super.setValue is not called.
		if (obj == null)
			setText("");
		else
			if ( obj.equals("C") )
				setText("Cheque");
			else
				if ( obj.equals("P") )
					setText("Pagaré");
				else
					setText("??????");
	}
}
