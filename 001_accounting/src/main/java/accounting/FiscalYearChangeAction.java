package accounting;

import lib.util.SystemInfo;

/**
 * Cambio de empresa o ejercicio de la ventana: la aplicación elige otra empresa y año y conecta con su base de
 * datos (AppContext.loadRecords), cerrando las ventanas abiertas.
 */
public class FiscalYearChangeAction extends BaseAction {

	public FiscalYearChangeAction(AppContext app) {
		super(app, "Cambio de empresa / año");
	}

	@Override
	public void confirm() {
		try {
			getApp().loadRecords();
		} catch (Exception e) {
			// confirm declares no checked exceptions, so failures from loadRecords go out through
			// SystemInfo.propagate.
			throw SystemInfo.propagate(e);
		}
	}
}
