package accounting;

/** Formatos de las cartas y e-mails de cobros (FORCOBROSCARTA), que edita CollectionLetterForm. */
public class CollectionLetterFormatsForm extends FormsHost {

	public CollectionLetterFormatsForm(AppContext app) {
		super(app, "Formatos de cartas de cobros");
		new CollectionLetterForm(this);
	}

	public static ListDefinition list(AppContext app) {
		return new ListDefinition(app, "Formatos de cartas de cobros", "FORCOBROSCARTA", 2, 40);
	}
}
