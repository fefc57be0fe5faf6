/*
 * Builds a resizable window for editing tax-type rows of table TAXTYPES: code, name and notes
 * fields are bound to the columns CODIGO, NOMBRE and OBSERV of the panel's record, which is keyed
 * and then sorted by code.
 */
package accounting;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.border.EmptyBorder;

public class TaxTypesForm extends BaseFrame {

	private TextField codeField;
	private TextField nameField;
	private TextArea notesField;

	public TaxTypesForm (AppContext context) {
		super (context);
		codeField = new TextField (2);
		nameField = new TextField (30);
		notesField = new TextArea (3, 3);
		setResizable (true);
		PanelBaseAlt pb = new PanelBaseAlt (this, "TAXTYPES", "Facturae: tipos de impuestos");
		Record rec = pb.getRecord();
		rec.put ("CODIGO", codeField);
		rec.put ("NOMBRE", nameField);
		rec.put ("OBSERV", notesField);
		pb.setKeyFields ("CODIGO");
		pb.setSortFields ("CODIGO,NOMBRE");
		FormPanel2 panel = new FormPanel2();
		panel.setBorder (new EmptyBorder (4, 4, 0, 4));
		panel.addRow ("C\u00f3digo:", codeField);
		panel.add (" Nombre:", nameField);
		panel.add (Icons.TAX);
		setFocusOrder (new JComponent [] {nameField});
		panel.add ("Descripci\u00f3n:", 2);
		getContentPane().add (panel, BorderLayout.NORTH);
		// In CENTER the notes area takes any extra space on resize, while the form in NORTH keeps
		// its height.
		getContentPane().add (notesField, BorderLayout.CENTER);
	}
}
