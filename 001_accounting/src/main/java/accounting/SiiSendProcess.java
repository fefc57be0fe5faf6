package accounting;

import java.awt.EventQueue;

/**
 * Proceso de envío al SII de las facturas de la empresa de la sesión; el envío en curso lo realiza
 * {@link SiiRunTask}, que al terminar pide que el diálogo del proceso vuelva a leer sus datos.
 */
class SiiSendProcess extends BaseAction {

	final AccountingParams company;

	/** Hay un envío en curso. */
	volatile boolean sending;

	SiiSendProcess(ConnectionManager app, AccountingParams company) {
		super(app, "Envío de facturas al SII");
		this.company = company;
	}

	/** Vuelve a leer los datos del diálogo del proceso en el hilo de la interfaz. */
	void scheduleRefresh() {
		if (dialog != null)
			EventQueue.invokeLater(dialog::reload);
	}
}
