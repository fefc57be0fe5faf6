/*
 * Asks the user to confirm running amortization for the current year, with the generate option
 * bound to the record field ASIENTO and defaulting to true. Accepting closes the dialog and starts
 * an AmortizationRunTask on the parent module, which reads that same option.
 */
package accounting;

import javax.swing.border.EmptyBorder;

/**
 * Diálogo para realizar la amortización.
 */
class AmortizationRunDialog extends ActionDialog {

	// Módulo principal

	final AmortizationRunModule parent;

	// Constructor

	AmortizationRunDialog(AmortizationRunModule parent) {

		super(parent);
		this.parent = parent;
		getRecord().bind("ASIENTO", parent.generateOption);
		setDefault(parent.generateOption, Boolean.TRUE);

		FormPanel2 fld = new FormPanel2();
		fld.setBorder(new EmptyBorder(5, 5, 5, 5));
		fld.addComponent(parent.generateOption);
		fld.setColumns(2);
		fld.addTitle("Pulse");
		fld.setIcon(Icons.POINTER);
		fld.addText("para realizar la amortización del ejercicio actual.");
		getContentPane().add(fld);

	}

	// Hace la amortización.

	@Override
	public void accept() {
		close();
		new AmortizationRunTask(parent);
	}

}
