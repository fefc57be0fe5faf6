/*
 * Modal dialog for choosing how PageViewFrame scales its pages: fit to width, fit to height, or a
 * typed percentage. The three radio options come from a combo field and are grouped so that only
 * one can be selected. Choosing a fit option fills the percentage field with the computed value
 * and accepts at once; choosing the percentage option moves focus to the field. On acceptance,
 * onDismiss stores the mode in the owner's zoomMode and applies the field's percentage to the
 * canvas.
 */
package accounting;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

class ZoomDialog extends BaseDialog {
	private boolean accepted = false;
	private RadioOption fitWidthOption;
	private RadioOption fitHeightOption;
	RadioOption percentOption;
	private AmountField percentField;
	final PageViewFrame owner;

	ZoomDialog(PageViewFrame owner, JFrame parent) {
		super(parent, "Zoom", true);
		this.percentOption = new RadioOption("Porcentaje: ");
		this.percentField = new AmountField(6, 2);
		this.owner = owner;

		ComboField fittingComboBox = new ComboField(true);
		fittingComboBox.setRequired(false);
		fittingComboBox.addOption("Ajuste horizontal");
		fittingComboBox.addOption("Ajuste vertical");
		fittingComboBox.addOption("Porcentaje: ");

		// The options are taken in the order they were added, indexes 0 to 2.
		int y = 0;
		fitWidthOption = fittingComboBox.getOption(y++);
		fitHeightOption = fittingComboBox.getOption(y++);
		percentOption = fittingComboBox.getOption(y++);

		ActionListener acceptListener = (e) -> {
			accepted = true;
			closeDialog();
		};
		ToolButton acceptButton = new ToolButton(Icons.ACCEPT);
		String acceptListenerKey = PreferencesDialog.bindButton(acceptButton, "Aceptar", acceptListener);
		acceptButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), acceptListenerKey);

		JToolBar toolbar = new JToolBar();
		toolbar.setFloatable(false);
		toolbar.setBorderPainted(true);
		toolbar.setBorder(new EmptyBorder(2, 2, 3, 0));

		toolbar.add(acceptButton);
		toolbar.add(new JLabel("  Aceptar"));

		FormPanel2 panel = new FormPanel2();
		panel.setBorder(new SectionBorder());
		panel.addOption(fitWidthOption);
		panel.nextLine();
		panel.addOption(fitHeightOption);
		panel.nextLine();
		panel.addOption(percentOption);
		panel.addField(percentField);
		panel.addIcon(Icons.ACCEPT);

		JComponent content = (JComponent) getContentPane();
		content.setBorder(new EmptyBorder(4, 4, 4, 4));
		content.add(toolbar, BorderLayout.NORTH);
		content.add(panel, BorderLayout.CENTER);

		setResizable(false);
		pack();

		// The group makes the three options mutually exclusive.
		ButtonGroup optionsGroup = new ButtonGroup();
		optionsGroup.add(fitWidthOption);
		optionsGroup.add(fitHeightOption);
		optionsGroup.add(percentOption);

		FocusListener refocusListener = new ZoomOptionFocusListener(this, owner);
		fitWidthOption.addFocusListener(refocusListener);
		fitHeightOption.addFocusListener(refocusListener);
		percentOption.addFocusListener(refocusListener);

		// A fit option closes the dialog as accepted with the field already updated, while the
		// percentage option waits for a typed value.
		ActionListener optionListener = (e) -> {
			updateZoomFromSelection();
			if (e.getSource() == percentOption) {
				percentField.requestFocusInWindow();
			} else {
				accepted = true;
				closeDialog();
			}
		};
		fitWidthOption.addActionListener(optionListener);
		fitHeightOption.addActionListener(optionListener);
		percentOption.addActionListener(optionListener);

		percentField.setRequired(false);
		percentField.setSelectOnFocus(true);
		percentField.addFocusListener(new PercentFocusListener(this, owner));
	}

	/**
	 * For the percentage option the field is left alone, so a typed value stays; width fit with a
	 * 600 view and 800 content writes 75.00.
	 */
	final void updateZoomFromSelection() {
		BigDecimal pct = null;
		if (fitWidthOption.isSelected()) {
			pct = owner.zoomPercent(true);
		} else if (fitHeightOption.isSelected()) {
			pct = owner.zoomPercent(false);
		}
		if (pct != null) {
			percentField.setValue(pct);
		}
	}
	@Override
	public void onDismiss() {
		// Acceptance is reset before the dialog is shown, and the owner's zoom changes only if the
		// dialog was accepted.
		this.accepted = false;
		UiUtil.requestInitialFocus(fitWidthOption);
		super.onDismiss();
		if (accepted) {
			if (fitWidthOption.isSelected()) {
				owner.zoomMode = Boolean.TRUE;
			} else if (fitHeightOption.isSelected()) {
				owner.zoomMode = Boolean.FALSE;
			} else {
				owner.zoomMode = null;
			}
			// The scale comes from the field even for the fit modes, because
			// updateZoomFromSelection has already written the fitted percentage there.
			owner.canvas.setZoom(getZoomFactor());
			owner.canvas.refresh();
		}
	}

	/**
	 * A blank field gives 1, meaning 100%; a value of 150.00 gives 1.5.
	 */
	public double getZoomFactor() {
		BigDecimal pct = percentField.getValue();
		if (pct == null) {
			return 1;
		}
		return pct.doubleValue() / 100d;
	}
}
