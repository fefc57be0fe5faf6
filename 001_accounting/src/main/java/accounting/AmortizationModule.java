package accounting;

/** Deshace la amortización del ejercicio actual. */
public class AmortizationModule extends BaseAction {

	public AmortizationModule(AppContext manager) {
		super(manager, "Deshacer amortización");
		new UndoAmortizationDialog(this);
	}
}
