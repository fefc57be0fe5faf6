/*
 * Edits LOGOTIPOS rows: a code, a name and an image bound to the IMAGEN column, which is required.
 * ImageField holds the image as raw bytes and also shows it as the label's icon. The load button
 * reads a chosen file into that field.
 */
package accounting;

import java.io.IOException;
import java.nio.file.Files;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

import lib.util.CurrentSupplier;

/** Editor de los logotipos (LOGOTIPOS): código, nombre y la imagen, que se carga de un fichero. */
class LogoDetailForm extends PanelBaseAlt {
	private final NumberField code = new NumberField(2, false);
	private final TextField name = new TextField(40);
	private final ImageField image = new ImageField();

	/** Imagen guardada como bytes (PNG, JPEG o GIF) y mostrada en la etiqueta. */
	static final class ImageField extends JLabel implements CurrentSupplier {
		/**
		 * Null means no image, and the label then shows no icon.
		 */
		private byte[] bytes;

		ImageField() {
			super("", SwingConstants.CENTER);
		}

		@Override
		public Object getObject() {
			return bytes;
		}

		@Override
		public void setObject(Object value) {
			bytes = (byte[])value;
			// The icon is built straight from the stored bytes, so the preview always matches what
			// getObject returns.
			setIcon(bytes == null ? null : new ImageIcon(bytes));
		}
	}

	LogoDetailForm(LogosForm owner) {
		super(owner, "LOGOTIPOS", "Logotipos");
		FormPanel2 form = addCodeAndName(code, name, new ScrollPane(image));
		getRecord().bind("IMAGEN", image);
		setRequired(image, "Imagen");
		JButton load = new JButton("Cargar imagen...");
		load.addActionListener(e -> loadImage());
		form.addRow("Imagen:", load);
	}

	private void loadImage() {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter(new FileNameExtensionFilter("Imágenes", "png", "jpg", "jpeg", "gif"));
		if (chooser.showOpenDialog(getPanel()) == JFileChooser.APPROVE_OPTION)
			try {
				// The whole file is read into memory, and setObject stores it and refreshes the
				// preview in one step.
				image.setObject(Files.readAllBytes(chooser.getSelectedFile().toPath()));
			}
			catch (IOException ex) {
				// On a read error the field keeps its previous image.
				owner.showError(ex);
			}
	}
}
