package accounting;

/**
 * Realiza la amortización del ejercicio actual.
 */
public class AmortizationRunModule extends BaseAction {

	// Casillas para indicar opciones

	CheckBox generateOption;

	public AmortizationRunModule(AppContext manager) {
		super(manager, "Realizar amortización");
		generateOption = new CheckBox("Generar asientos de amortización");
		new AmortizationRunDialog(this);
	}

}
