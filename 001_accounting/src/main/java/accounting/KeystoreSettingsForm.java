package accounting;

import java.awt.BorderLayout;
import java.io.IOException;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.filechooser.FileNameExtensionFilter;

import lib.util.ByteDecoder;
import lib.util.CurrentSupplier;

/**
 * Certificado digital de la empresa (PARKEYSTORE, la fila 1): el contenido del fichero PKCS#12 que elige el usuario
 * (KEYSTORE), su contraseña (PASSWD) y si la contraseña guardada sirve también para firmar (PASSWSIG). Lo usan los
 * envíos al SII, TicketBAI y VERI*FACTU y la firma de Facturae (ClientIdentity). Antes de guardar se comprueba que la
 * contraseña abre el certificado; si no se guarda, se pide al firmar.
 */
public class KeystoreSettingsForm extends BaseFrame {

	/** El contenido del fichero del certificado; la etiqueta dice si lo hay. */
	static final class FileField extends JLabel implements CurrentSupplier {
		private byte[] bytes;

		@Override
		public Object getObject() {
			return bytes;
		}

		@Override
		public void setObject(Object value) {
			bytes = (byte[])value;
			setText(bytes == null ? "Sin certificado" : "Certificado cargado (" + bytes.length + " bytes)");
		}
	}

	/** La contraseña como se guarda: un byte por carácter y el euro en 0x80, lo que lee ByteDecoder. */
	static final class PasswordBytes extends PasswordField implements CurrentSupplier {
		PasswordBytes() {
			super(20);
		}

		@Override
		public Object getObject() {
			String text = getPasswordText();
			if (text == null)
				return null;
			byte[] bytes = new byte[text.length()];
			for (int i = 0; i < bytes.length; i++)
				bytes[i] = (byte)(text.charAt(i) == '\u20ac' ? 0x80 : text.charAt(i));
			return bytes;
		}

		@Override
		public void setObject(Object value) {
			setPasswordText(ByteDecoder.decode((byte[])value));
		}
	}

	public KeystoreSettingsForm(AppContext context) {
		super(context);
		ConfigPanelBase editor = new ConfigPanelBase(this, "PARKEYSTORE", "Certificado digital");
		FileField keystore = new FileField();
		PasswordBytes password = new PasswordBytes();
		CheckBox signing = new CheckBox("Usar la contraseña también para firmar");
		editor.addCodeField("CODIGO");
		editor.getRecord().bind("KEYSTORE", keystore);
		editor.getRecord().bind("PASSWD", password);
		editor.getRecord().bind("PASSWSIG", signing);
		editor.setRequired(keystore, "Certificado");
		editor.addValidation(password, () -> {
			if (password.getObject() != null)
				try {
					new ClientIdentity((byte[])keystore.getObject(), (byte[])password.getObject());
				}
				catch (Exception ex) {
					throw new ValidationException("La contraseña no abre el certificado: " + ex.getMessage());
				}
		});
		JButton load = new JButton("Cargar certificado...");
		load.addActionListener(e -> {
			JFileChooser chooser = new JFileChooser();
			chooser.setFileFilter(new FileNameExtensionFilter("Certificados PKCS#12", "p12", "pfx"));
			if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
				try {
					keystore.setObject(Files.readAllBytes(chooser.getSelectedFile().toPath()));
				}
				catch (IOException ex) {
					showError(ex);
				}
		});
		FormPanel2 form = new FormPanel2();
		form.setBorder(new SectionBorder());
		form.addRow("Certificado:", keystore, load);
		form.addRow("Contraseña:", password);
		form.addRow("", signing);
		setFocusComponents(password);
		editor.getPanel().add(form, BorderLayout.NORTH);
	}
}
