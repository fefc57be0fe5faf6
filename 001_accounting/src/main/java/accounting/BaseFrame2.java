package accounting;

import javax.swing.JFrame;

/** Ventana independiente de la aplicación (fuera del escritorio), con los iconos del programa. */
public class BaseFrame2 extends JFrame {

	public BaseFrame2(String title) {
		super(title);
		setIconImages(Icons.appImages());
	}

	/** Muestra la ventana delante de las demás. */
	public void display() {
		setVisible(true);
		toFront();
	}
}
