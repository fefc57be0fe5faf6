package accounting;

/** Ventana de formularios de registros que se comprueban antes de aceptarse (validateForm). */
public class AbstractForm extends BaseFrame {

	public AbstractForm(AppContext app) {
		super(app);
	}

	/** Comprueba los datos de los editores de la ventana; si alguno falla, muestra el motivo. */
	public boolean validateForm() {
		for (PanelBase editor : PanelBase.editorsOf(this))
			try {
				editor.validateFields();
			}
			catch (Exception ex) {
				showError(ex);
				return false;
			}
		return true;
	}
}
