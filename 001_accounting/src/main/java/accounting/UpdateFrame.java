package accounting;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.zip.InflaterInputStream;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import lib.util.SystemInfo;
import lib.util.Equality;

/**
 * Interfaz de usuario para la actualización. Permite indicar la dirección, el usuario y la
 * contraseña de la actualización, hacer una copia de seguridad comprimida de la carpeta del
 * programa y marcar que se ha hecho. La configuración se lee de "update.txt" y las credenciales
 * del archivo comprimido "update.usr".
 */
public class UpdateFrame extends BaseFrame2 {
	/** Confirmación de haber hecho una copia de seguridad. */
	CheckBox backupDoneCheck = new CheckBox("He realizado una copia de seguridad.");
	/** Dirección, usuario y contraseña de la actualización. */
	TextField addressField = new TextField(60), loginField = new TextField(30);
	PasswordField passwordField = new PasswordField(30);
	/** Botón para iniciar la actualización. */
	private ActionButton updateButton = new ActionButton("Actualizar ", Icons.RUN, true);
	/** Botón para realizar la copia de seguridad. */
	private ActionButton backupButton = new ActionButton("Realizar copia de seguridad ", Icons.RUN, true);
	
	/** Ayuda breve sobre la copia de seguridad. */
	private ActionButton helpButton = new ActionButton("Ayuda ", Icons.HELP, true);
	
	/** Estado del proceso en curso. */
	StatusLabel2 statusLabel = new StatusLabel2(" ");

	/**
	 * True from an accepted click on update until a failed finish; it blocks a second start.
	 */
	private boolean running;

	/** Configuración leída de {@link #configFile}. */
	Properties config = new Properties();
	/** Usuario y contraseña para acceder a la dirección. */
	Properties credentials = new Properties();

	/**
	 * The name is appended directly to the jar directory, so that path must already end with a
	 * separator.
	 */
	static File configFile = new File(JarInfo.getJarDirectory() + "update.txt");
	static File userFile  = new File(JarInfo.getJarDirectory() + "update.usr");

	/** Sin argumentos abre la ventana; con argumentos genera el archivo de configuración. */
	public static void main(String[] args) {
		if (args.length == 0) {
			UiUtil.init();
			// The window is built on the Swing event thread.
			EventQueue.invokeLater(() -> new UpdateFrame());
		} else {
			writeConfig(args);
		}
	}

	public UpdateFrame() {
		super("Actualización");
		setResizable(false);
		setDefaultCloseOperation(EXIT_ON_CLOSE);

		addressField.setRequired(false);
		loginField.setRequired(false);
		
		statusLabel.setBorder(new EmptyBorder(1, 2, 1, 1));

		FormPanel2 form = new FormPanel2();
		form.setBorder(new SectionBorder());
		form.addRow("", backupDoneCheck);
		form.addSpace(4);
		form.addRow("Usuario:", loginField);
		form.addRow("Contraseña:", passwordField);
		form.addSpace(4);
		form.addRow("Dirección:", addressField);
		
		updateButton.addActionListener(event -> {
			startUpdate();
		});

		backupButton.addActionListener(event -> {
			runBackup();
		});
		helpButton.addActionListener(event -> {
			showHelp();
		});
		backupDoneCheck.addActionListener(event -> {
			showBackupWarning();
		});

		JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		buttonsPanel.add(updateButton);
		buttonsPanel.add(new JLabel("   "));
		buttonsPanel.add(backupButton);

		JPanel topPanel = new JPanel(new BorderLayout());
		topPanel.setBorder(new EmptyBorder(4, 2, 4, 2));
		topPanel.add(buttonsPanel, BorderLayout.WEST);
		topPanel.add(helpButton, BorderLayout.EAST);

		JPanel content = new JPanel(new BorderLayout());
		content.setBorder(new EmptyBorder(4, 4, 4, 4));
		content.add(topPanel, BorderLayout.NORTH);
		content.add(form, BorderLayout.CENTER);
		content.add(statusLabel, BorderLayout.SOUTH);

		getContentPane().add(content);

		loadConfig();

		pack();
		setLocationRelativeTo(null);
		display();
		UiUtil.focus(updateButton);

		// Solo puede haber un proceso de actualización en ejecución
		if (!SingleInstanceLock.tryLock()) {
			Dialogs.showMessage(this, config.getProperty("TITULO"),
					"El proceso de actualización se debe ejecutar solo.", "Aceptar", Dialogs.ERROR);
			System.exit(0);
		}
	}

	/**
	 * Carga la configuración de "update.txt" y las credenciales de "update.usr" y rellena los
	 * campos.
	 */
	private void loadConfig() {
		try {
			config = new Properties();
			config.setProperty("TITULO", "Actualización");
			if (!configFile.exists()) {
				// Without update.txt this returns before the credentials, the window title and the
				// fields are set, so all fields stay empty.
				return;
			}
			try (InputStream fin = new BufferedInputStream(new FileInputStream(configFile))) {
				config.load(fin);
			}

			if (config.getProperty("TITULO") == null) {
				config.setProperty("TITULO", "Actualización");
			}

			if (userFile.exists()) {
				// update.usr holds properties inside a zlib stream; if reading fails, the fields
				// get whatever was loaded before the error.
				try (InputStream fin = new BufferedInputStream(new InflaterInputStream(new FileInputStream(userFile)))) {
					credentials.load(fin);
				} catch (IOException e) {
					// Si no se pueden leer las credenciales se continúa sin ellas
				}
			} else {
				credentials.setProperty("LOGIN", "demo");
				credentials.setProperty("PASSWORD", "PASSWORD_PLACEHOLDER");
			}
			
			setTitle(config.getProperty("TITULO"));
			
			addressField.setValue(config.getProperty("DIRECCION"));
			loginField.setValue(credentials.getProperty("LOGIN"));
			passwordField.setPasswordText(credentials.getProperty("PASSWORD"));
		} catch (IOException e) {
			// Si falla la lectura se mantienen los valores por defecto
		}
	}

	private void startUpdate() {
		// Check and set happen together so two quick clicks cannot start two tasks. The flag is
		// cleared only by a declined confirmation or by a failed finish.
		synchronized (this) {
			if (running) {
				return;
			}
			running = true;
		}

		if (!confirmChanges()) {
			running = false;
			return;
		}

		// Controls stay disabled until finish re-enables them after a failure; on success the
		// process exits instead.
		setControlsEnabled(false);

		new UpdateTask(this).start();
	}

	/**
	 * Realiza la copia de seguridad de la carpeta en segundo plano mostrando el progreso, o en caso
	 * de error lo muestra. Si se termina sin errores marca la casilla de copia realizada.
	 */
	private void runBackup() {
		String title = config.getProperty("TITULO") + " - Copia de seguridad";
		EmailMessage message = new EmailMessage();
		message.setDialogTitle(title);
		message.setDefaultFileName("backup.zip");
		message.setExtension(".zip");

		// If the file choice is cancelled, the controls and the checkbox are left unchanged.
		if (!message.choose(this)) {
			return;
		}

		setControlsEnabled(false);

		BackupZipper zipper = new BackupZipper(message.getFile(), statusLabel);
		zipper.setOnFinish(() -> {
			// onFinish may run on the zipper's thread, so all Swing work is posted to the event
			// thread.
			EventQueue.invokeLater(() -> {
				Throwable error = zipper.getError();
				if (error != null) {
					Dialogs.showMessage(this, title, error.toString(), "Aceptar", Dialogs.ERROR);
				} else {
					// The box is only ticked after a backup that ends without error; a failed
					// backup leaves it as it was.
					backupDoneCheck.setSelected(true);
				}
				setControlsEnabled(true);
			});
		});
		zipper.start();
	}

	/**
	 * Si han cambiado la dirección, el usuario o la contraseña pide confirmación y copia los nuevos
	 * valores a las propiedades.
	 */
	private boolean confirmChanges() {
		boolean changed = !Equality.areEqual(config.getProperty("DIRECCION"), addressField.getValue())
				|| !Equality.areEqual(credentials.getProperty("LOGIN"), loginField.getValue())
				|| !Equality.areEqual(credentials.getProperty("PASSWORD"), passwordField.getPasswordText());

		if (!changed) {
			return true;
		}
		if (Dialogs.confirm(this, config.getProperty("TITULO"),
				"Ha realizado cambios en la configuración de la actualización.\n\n¿Desea continuar?",
				"Sí", "No", Dialogs.QUESTION)) {
			// New values go only into the in-memory properties; update.txt and update.usr are not
			// rewritten here. A null value removes the key.
			putOrRemove(config, "DIRECCION", addressField.getString());
			putOrRemove(credentials, "LOGIN", loginField.getString());
			putOrRemove(credentials, "PASSWORD", passwordField.getPasswordText());
			return true;
		}
		return false;
	}

	/** Si el valor es null se elimina la propiedad. */
	private void putOrRemove(Properties properties, String key, String value) {
		if (value == null) {
			properties.remove(key);
		} else {
			properties.setProperty(key, value);
		}
	}

	/**
	 * Llamado al terminar la actualización: muestra el mensaje, si lo hay, y vuelve a activar la
	 * interfaz o sale del programa.
	 */
	final void finish(boolean failed, String message) {
		// This can be called from a worker thread, so the dialog and control changes are posted to
		// the event thread.
		EventQueue.invokeLater(() -> {
			if (message != null) {
				Dialogs.showMessage(this, config.getProperty("TITULO"), message, "Aceptar",
						failed ? Dialogs.ERROR : Dialogs.INFO);
			}

			if (failed) {
				running = false;
				setControlsEnabled(true);
			} else {
				// After success the interface is never re-enabled; the process ends once the
				// message is closed.
				System.exit(0);
			}
		});
	}

	/** Activa o desactiva los controles, p.e. evitar que ejecute 2 veces. */
	private void setControlsEnabled(boolean enabled) {
		updateButton.setEnabled(enabled);
		backupButton.setEnabled(enabled);
		helpButton.setEnabled(enabled);
		backupDoneCheck.setEnabled(enabled);
		addressField.setEnabled(enabled);
		loginField.setEnabled(enabled);
		passwordField.setEnabled(enabled);
		// Focus and status are reset only when re-enabling, so the progress text stays visible
		// while work is running.
		if (enabled) {
			UiUtil.focus(updateButton);
			statusLabel.setText(" ");
		}
	}

	/** Ayuda breve sobre la copia de seguridad. */
	private void showHelp() {
		Dialogs.showMessage(this, config.getProperty("TITULO") + " - Ayuda",
				"Si la actualización necesita que se haga copia de seguridad y no se ha marcado la opción \"he realizado copia de seguridad\", no se realizará el proceso de actualización.",
				"Aceptar", Dialogs.INFO);
	}

	/** Advierte de los riesgos al marcar la casilla de copia realizada. */
	private void showBackupWarning() {
		// The listener also fires on unticking; the warning is shown only when the box becomes
		// ticked.
		if (!backupDoneCheck.isSelected()) {
			return;
		}
		Dialogs.showMessage(this, config.getProperty("TITULO") + " - Copia de seguridad",
				"Acaba de indicar que ya ha realizado la copia de seguridad.\n\nSi no es así y el proceso de actualización lo requiere, en caso de error podría haber pérdida de datos.",
				"Aceptar", Dialogs.WARNING);
	}

	private static void writeConfig(String[] args) {
		// Exactly 9 arguments, in the order printed below; the literal "null" leaves that key out.
		// For example, a third argument of "null" gives a file without VERSION. Any other count
		// prints the usage and exits with status 0.
		if (args.length != 9) {
			System.out.println("Para generar el archivo de propiedades 'update.txt' hay que indicar los siguientes valores separados por espacios "
					+ "(null permite omitir un valor):\n" + "TITULO DIRECCION VERSION MINIMO JAVA BACKUP COMMIT UPDATE SETUP");
			System.exit(0);
		}
		int i = 0;
		Properties properties = new Properties();
		// Las opciones a null se omiten
		String item;
		if (!(item = args[i++]).equals("null")) {
			properties.put("TITULO", item);
		}
		if (!(item = args[i++]).equals("null")) {
			properties.put("DIRECCION", item);
		}
		
		if (!(item = args[i++]).equals("null")) {
			properties.put("VERSION", item);
		}
		if (!(item = args[i++]).equals("null")) {
			properties.put("MINIMO", item);
		}
		if (!(item = args[i++]).equals("null")) {
			properties.put("JAVA", item);
		}
		
		if (!(item = args[i++]).equals("null")) {
			properties.put("BACKUP", item);
		}
		if (!(item = args[i++]).equals("null")) {
			properties.put("COMMIT", item);
		}
		if (!(item = args[i++]).equals("null")) {
			properties.put("UPDATE", item);
		}
		if (!(item = args[i++]).equals("null")) {
			properties.put("SETUP", item);
		}
		
		// Writes to the file name only, so update.txt is created in the current working directory.
		try (OutputStream fout = new BufferedOutputStream(new FileOutputStream(configFile.getName()))) {
			properties.store(fout, null);
		} catch (IOException e) {
			SystemInfo.reportError(e);
		}
	}
}
