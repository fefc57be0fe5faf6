package accounting;

/**
 * Vencimientos (pagos) de un registro de IVA soportado: como {@link IvaSalesDispatcher}, con el tipo de contacto
 * tras el número del registro. CALL PAGOS_CALCULAR.
 */
public class IvaPurchDispatcher extends IvaSalesDispatcher {

	public IvaPurchDispatcher() {
		super(false, "PAGOS", "PAGOSIVA", "PAGO");
	}
}
