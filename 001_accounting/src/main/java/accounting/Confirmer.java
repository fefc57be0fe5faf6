package accounting;

/** Confirmación del usuario antes de realizar un proceso. */
final class Confirmer {

	private Confirmer() {
	}

	static boolean confirm(BaseFrame dialog) {
		return Dialogs.confirm(dialog, dialog.getTitle(), "¿Desea realizar el proceso?", "Sí", "No", Dialogs.QUESTION);
	}
}
