package accounting;

import java.awt.event.FocusEvent;

import javax.swing.text.DefaultCaret;

/** Cursor de texto que no selecciona ni desplaza el texto al recibir el foco. */
class PlainCaret extends DefaultCaret {
	PlainCaret() {
		// The caret follows document changes only when they are made on the event thread.
		setUpdatePolicy(UPDATE_WHEN_ON_EDT);
	}

	@Override
	public void focusGained(FocusEvent e) {
		// The caret shows only while the component is editable, and the selection stays visible.
		setVisible(getComponent().isEditable());
		setSelectionVisible(true);
	}
}
