/*
 * Shows an error window that builds its text area from an ErrorPrintStream and places an error
 * icon beside it and a two-button bar below it. The constructor stores the stream, builds the
 * layout and then shows the dialog. That order is required because showDialog focuses
 * acceptButton, which buildLayout assigns. copyReport cuts the stream's text so it starts at the
 * stack-trace marker and passes it to ErrorPrintStream.reportError.
 */
package accounting;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

class ErrorDialog extends BaseDialog {

	private ActionButton acceptButton;

	final ErrorPrintStream errorStream;


	ErrorDialog(ErrorPrintStream errorStream, Frame frame, String title) {
		super(frame, title, true);
		this.errorStream = errorStream;

		setResizable(true);

		buildLayout();
		showDialog();
	}


	private void buildLayout() {
		JPanel updatePanel = new JPanel(new BorderLayout());

		getContentPane().add(updatePanel);

		// Ventana de texto con el error.

		errorStream.textArea.setTabSize(4);
		errorStream.textArea.setLineWrap(true);
		errorStream.textArea.setWrapStyleWord(true);
		// Disabling the area makes it read-only, so the background is matched to the panel and the
		// disabled text colour is set to black to keep the text readable.
		errorStream.textArea.setEnabled(false);
		errorStream.textArea.setBorder(new EmptyBorder(10, 0, 0, 10));
		errorStream.textArea.setBackground(updatePanel.getBackground());
		errorStream.textArea.setDisabledTextColor(Color.black);

		// Barras de desplazamiento.

		ScrollPane scrollPane = new ScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		scrollPane.setBorder(null);
		scrollPane.setViewportView(errorStream.textArea);
		scrollPane.getVerticalScrollBar().setFocusable(false);
		scrollPane.getHorizontalScrollBar().setFocusable(false);

		// Panel de botones.

		ButtonBar buttonBar = new ErrorButtonBar(this, "Aceptar", "Enviar");

		buttonBar.setBorder(new EmptyBorder(10, 30, 10, 30));
		// Button 0 is "Aceptar", which ErrorButtonBar maps to close, so this is the button that
		// gets focus.
		acceptButton = buttonBar.getButton(0);

		// Icono visual de error.

		JLabel errorIcon = new JLabel(UIManager.getIcon("OptionPane.errorIcon"));

		errorIcon.setVerticalAlignment(SwingConstants.TOP);
		errorIcon.setBorder(new EmptyBorder(10, 10, 10, 10));

		// Agrega todos los componentes al panel.

		updatePanel.add(errorIcon , BorderLayout.WEST);
		updatePanel.add(scrollPane, BorderLayout.CENTER);
		updatePanel.add(buttonBar , BorderLayout.SOUTH);
	}


	/**
	 * Copia el reporte al portapapeles para poder enviarlo.
	 */
	final void copyReport() {
		// If the marker is missing, the whole text is copied; if it is found at offset 40, the
		// copy starts at 40 and includes the marker itself.
		int pos = errorStream.text.indexOf("#StackTrace#");

		if (pos < 0)
			pos = 0;

		ErrorPrintStream.reportError(this, errorStream.text.substring(pos));
	}

	
	@Override
	public void showDialog() {
		// pack sizes the window to its content before it is shown.
		pack();
		UiUtil.focusLater(2, acceptButton);
		super.showDialog();
	}
}
