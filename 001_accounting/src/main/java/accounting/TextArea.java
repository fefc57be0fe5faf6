package accounting;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import lib.util.CurrentSupplier;

/** Texto de varias líneas con barras de desplazamiento; su valor es el texto, o null si está vacío. */
public class TextArea extends JScrollPane implements CurrentSupplier {
	private final JTextArea area;

	public TextArea() {
		this(4, 40);
	}

	public TextArea(int rows, int columns) {
		area = new JTextArea(rows, columns);
		area.setCaret(new PlainCaret());
		setViewportView(area);
	}

	@Override
	public Object getObject() {
		String text = area.getText();
		return text.isEmpty() ? null : text;
	}

	@Override
	public void setObject(Object value) {
		area.setText(value == null ? "" : value.toString());
		area.setCaretPosition(0);
	}

	public void setContent(Object value) {
		setObject(value);
	}

	public void setEditable(boolean editable) {
		area.setEditable(editable);
	}

	/** Un texto no editable sigue pudiendo recibir el foco para seleccionarlo y copiarlo. */
	public void setSelectable(boolean selectable) {
		area.setFocusable(selectable);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		area.setEnabled(enabled);
	}

	public void enableWrap(boolean wrap) {
		area.setLineWrap(wrap);
	}

	public void enableWordWrap(boolean wrap) {
		area.setWrapStyleWord(wrap);
	}

	/** Sin tabuladores, la tecla Tab pasa el foco al campo siguiente. */
	public void enableTabInput(boolean tabs) {
		area.setFocusTraversalKeys(java.awt.KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, tabs ? null
			: java.util.Set.of(java.awt.AWTKeyStroke.getAWTKeyStroke(java.awt.event.KeyEvent.VK_TAB, 0)));
	}
}
