/*
 * Sends the error dialog's button presses by index: 0 closes the dialog, 1 copies the report, and
 * any other index throws AssertionError.
 */
package accounting;

class ErrorButtonBar extends ButtonBar {

	final ErrorDialog dialog;

	ErrorButtonBar(ErrorDialog dialog, String...texts) {
		super(texts);
		this.dialog = dialog;
	}

	@Override
	public void onButton(int index) {
		switch (index) {
			case 0:
				dialog.close();
				break;
			case 1:
				dialog.copyReport();
				break;
			default:
				throw new AssertionError();
		}
	}
}
