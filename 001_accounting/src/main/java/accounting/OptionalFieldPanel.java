package accounting;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/** Campo opcional: una casilla que, marcada, habilita el campo; desmarcada, el valor es nulo. */
public class OptionalFieldPanel extends JPanel {
	final CheckBox enabledCheck;
	final TextField editor;

	public OptionalFieldPanel(String label, TextField editor) {
		super(new BorderLayout());
		this.editor = editor;
		enabledCheck = new CheckBox(label);
		enabledCheck.addActionListener(e -> editor.setEnabled(enabledCheck.isSelected()));
		editor.setEnabled(false);
		add(enabledCheck, BorderLayout.WEST);
		add(editor, BorderLayout.CENTER);
	}
}
