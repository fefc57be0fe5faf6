/*
 * Lets CurrentSupplier callers read and write a ReportJob's destinationValue as an Object;
 * setObject casts each value to String.
 */
package accounting;

import lib.util.CurrentSupplier;

class DestinationAccessor implements CurrentSupplier
{
	final ReportJob owner;

	DestinationAccessor(ReportJob owner)
	{
		this.owner = owner;
	}

	@Override
	public Object getObject()
	{
		return owner.destinationValue;
	}

	@Override
	public void setObject(Object value)
	{
		owner.destinationValue = (String) value;
	}
}
