/*
 * Modal dialog that asks PageViewFrame's user for a page number. The owner presets the current
 * page with setPage, calls onDismiss to show the dialog, then reads isAccepted and getPage. The
 * accept button and the Enter key both set the accepted flag before the dialog closes.
 */
package accounting;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

class PageSearchDialog extends BaseDialog {
	private boolean accepted = false;
	private NumberField pageSpinner;
	final PageViewFrame owner;

	PageSearchDialog(PageViewFrame owner, JFrame parent) {
		super(parent, "Buscar Página", true);
		this.pageSpinner = new NumberField(5);
		this.owner = owner;

		// This is the only path that sets accepted, so closing the dialog any other way leaves it
		// false.
		ActionListener listener = (e) -> {
			accepted = true;
			closeDialog();
		};
		ToolButton acceptButton = new ToolButton(Icons.ACCEPT);
		String listenerKey = PreferencesDialog.bindButton(acceptButton, "Aceptar", listener);
		// Enter anywhere in the window fires the key returned by bindButton, so it accepts like
		// the button does.
		acceptButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), listenerKey);

		JToolBar toolbar = new JToolBar();
		toolbar.setFloatable(false);
		toolbar.setBorderPainted(true);
		toolbar.setBorder(new EmptyBorder(2, 2, 3, 0));

		toolbar.add(acceptButton);
		toolbar.add(new JLabel("  Aceptar"));

		FormPanel2 panel = new FormPanel2();
		panel.setBorder(new SectionBorder());
		panel.addLabeledField("Número de Página:", pageSpinner, Icons.ACCEPT);

		JComponent content = (JComponent) getContentPane();
		content.setBorder(new EmptyBorder(4, 4, 4, 4));
		content.add(toolbar, BorderLayout.NORTH);
		content.add(panel, BorderLayout.CENTER);

		setResizable(false);
		pack();

		pageSpinner.setRequired(false);
		// The field text is selected on focus, so a typed number replaces the preset one.
		pageSpinner.setSelectOnFocus(true);
	}
	@Override
	public void onDismiss() {
		// The flag is cleared before the dialog is shown, so an earlier acceptance cannot carry
		// over; PageViewFrame reads it as soon as this call returns.
		accepted = false;
		UiUtil.requestInitialFocus(pageSpinner);
		super.onDismiss();
	}

	public boolean isAccepted() {
		return accepted;
	}

	public void setPage(int number) {
		pageSpinner.setValue(Integer.valueOf(number));
	}

	public int getPage() {
		return pageSpinner.getIntValue();
	}
}
