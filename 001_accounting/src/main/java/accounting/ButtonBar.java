package accounting;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * Panel de botones distribuidos en una fila.
 */
public abstract class ButtonBar extends JPanel {

	ButtonItem[] buttons;


	public ButtonBar(String...texts) {
		buttons = new ButtonItem[texts.length];

		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints gridBag = new GridBagConstraints();

		setLayout(layout);

		// Los botones se alinean por el centro verticalmente.

		gridBag.gridy = 0;
		gridBag.gridwidth = 1;
		gridBag.gridheight = 1;
		gridBag.weighty = 0;

		// Calcula la anchura del botón más ancho.

		int buttonWidth = 0;

		Font font = UIManager.getFont("Button.font");
		FontMetrics fontMetrics = getFontMetrics(font);

		for (String text : texts) {
			int width = fontMetrics.stringWidth(text);

			if (buttonWidth < width)
				buttonWidth = width;
		}

		// Inserta los botones de la fila.

		for (int i = 0; i < texts.length; i++) {

			// Inserta un separador previo.

			if (i > 0 || texts.length == 1) {
				gridBag.gridx = 2 * i;
				gridBag.fill = GridBagConstraints.HORIZONTAL;
				gridBag.weightx = 1;
				Spacer spacer = new Spacer();
				layout.setConstraints(spacer, gridBag);
				add(spacer);
			}

			gridBag.gridx = 2 * i + 1;
			gridBag.fill = GridBagConstraints.NONE;
			gridBag.weightx = 0;
			buttons[i] = new ButtonItem(texts[i], i);
			layout.setConstraints(buttons[i], gridBag);
			add(buttons[i]);

			// Iguala el ancho de los botones mediante los márgenes.

			Insets margins = buttons[i].getMargin();
			margins.left = 10 + (buttonWidth - fontMetrics.stringWidth(texts[i])) / 2;
			margins.right = margins.left;
			buttons[i].setMargin(new Insets(margins.top, margins.left, margins.bottom, margins.right));

			buttons[i].addActionListener(event -> onButton(((ButtonItem)event.getSource()).index));
			buttons[i].addKeyListener(new ArrowKeyNavigator(this));
		}

		if (texts.length == 1) {
			gridBag.gridx = 2;
			gridBag.fill = GridBagConstraints.HORIZONTAL;
			gridBag.weightx = 1;
			Spacer spacer = new Spacer();
			layout.setConstraints(spacer, gridBag);
			add(spacer);
		}
	}


	/**
	 * Devuelve el botón en la posición indicada.
	 */
	public ActionButton getButton(int index) {
		return buttons[index];
	}


	/**
	 * Sobreescribe esta función para controlar los botones pulsados.
	 */
	public abstract void onButton(int index);
}
