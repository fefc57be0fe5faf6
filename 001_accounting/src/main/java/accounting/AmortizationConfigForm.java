package accounting;

import java.awt.BorderLayout;

/**
 * Configuración de la amortización (PARAMORTIZ, la fila 1): el concepto de los asientos de amortización y las cuentas
 * de amortización acumulada y de dotación de las fichas que no tienen las suyas (DepreciationPosting).
 */
public class AmortizationConfigForm extends BaseFrame {

	public AmortizationConfigForm(AppContext context) {
		super(context);
		ConfigPanelBase editor = new ConfigPanelBase(this, "PARAMORTIZ", "Configuración de amortizaciones");
		NumberField concept = new NumberField(4, false);
		TextField conceptName = new TextField(30), reserve = new TextField(10), reserveName = new TextField(30);
		TextField expense = new TextField(10), expenseName = new TextField(30);
		editor.addCodeField("CODIGO");
		editor.getRecord().bind("CONCEP", concept);
		editor.getRecord().bind("CUAMACU", reserve);
		editor.getRecord().bind("CUDOTAC", expense);
		editor.addCodeLookup(concept, conceptName, "CONCONT", "Concepto");
		editor.addCodeLookup(reserve, reserveName, "CUENTAS", "Cuenta");
		editor.addCodeLookup(expense, expenseName, "CUENTAS", "Cuenta");
		FormPanel2 form = new FormPanel2();
		form.setBorder(new SectionBorder("Asientos de amortización"));
		form.addCodeRow("Concepto:", concept, conceptName);
		form.addCodeRow("Amort. acumulada:", reserve, reserveName);
		form.addCodeRow("Dotación:", expense, expenseName);
		for (TextField shown : new TextField[] {conceptName, reserveName, expenseName})
			shown.setEnabled(false);
		setFocusComponents(concept);
		editor.getPanel().add(form, BorderLayout.NORTH);
	}
}
