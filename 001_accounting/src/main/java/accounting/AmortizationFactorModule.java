package accounting;

/**
 * Actualiza los factores de amortización.
 *
 */
public class AmortizationFactorModule extends BaseAction {

	// Parámetros

	AccountingParams config;

	public AmortizationFactorModule(AppContext manager, AccountingParams config) {
		super(manager, "Cambio del factor de amortizaciones");
		this.config = config;
		new AmortizationListDialog(this);
	}

	// Listado principal del módulo.

	ListConfig grid;

	// Diálogo para actualizar el factor.

	FactorUpdateDialog factorDialog;

}
