/*
 * Module for client payments that keeps the accounting parameters and builds its payments panel,
 * passing the module itself to the panel.
 */
package accounting;

/**
 * Realización de pagos a clientes.
 *
 */
public class ClientPaymentsModule extends BaseAction {

	// Parámetros

	AccountingParams config;

	// Paneles

	ClientPaymentsPanel paymentsPanel;

	public ClientPaymentsModule(AppContext manager,
										AccountingParams config) {

		super(manager, "Realización de pagos a clientes");
		this.config = config;
		paymentsPanel = new ClientPaymentsPanel(this);

	}

}
