/*
 * Confirmation dialog for undoing the current year's amortization that shows only a prompt with a
 * pointer icon. Accepting it closes the dialog and starts an UndoAmortizationTask on the parent
 * module.
 */
package accounting;

import javax.swing.border.EmptyBorder;

class UndoAmortizationDialog extends ActionDialog {

	// Módulo principal

	final AmortizationModule parent;

	// Constructor

	UndoAmortizationDialog(AmortizationModule parent) {
		super(parent);

		this.parent = parent;

		FormPanel2 fld = new FormPanel2();
		fld.setBorder(new EmptyBorder(5, 5, 5, 5));
		fld.addTitle("Pulse");
		fld.setIcon(Icons.POINTER);
		fld.addText("para deshacer la amortización del ejercicio actual.");
		getContentPane().add(fld);

	}

	// Deshace la amortización.

	@Override
	public void accept() {
		close();
		new UndoAmortizationTask(parent);
	}

}
