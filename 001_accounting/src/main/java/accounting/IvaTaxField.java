/*
 * Holds a value and copies it to the form's deductibleFlag and recargoFlag when it is non-null or
 * while conceptoCod is unset.
 */
package accounting;

import lib.util.ValueHolder;

class IvaTaxField extends ValueHolder {
	
	final IvaSupportedForm pane;
	
	IvaTaxField(IvaSupportedForm sop) {
		super();
		this.pane = sop;
	}
	
	@Override
	public void setValue(Object object) {
		super.setValue(object);
		if (object != null || pane.conceptoCod.getObject() == null) {
			pane.deductibleFlag.setObject(object);
			pane.recargoFlag.setObject(object);
		}
	}
	
}
