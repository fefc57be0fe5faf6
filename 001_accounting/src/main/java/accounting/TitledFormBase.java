package accounting;

/** Ventana de un formulario de formatos de impresión, con su título (ver FormsHost). */
public class TitledFormBase extends FormsHost {

	public TitledFormBase(AppContext app, String title) {
		super(app, title);
	}
}
