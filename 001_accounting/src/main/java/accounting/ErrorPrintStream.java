package accounting;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.ref.WeakReference;

import javax.swing.JTextArea;

/**
 * Imita la consola pero muestra los errores en una
 * ventana de texto, junto con el título especificado.
 */
public class ErrorPrintStream extends PrintStream {

	private StringBuilder pending = new StringBuilder();
	private ByteArrayOutputStream buffer = (ByteArrayOutputStream)out;
	private boolean pendingNewline = false;

	private WeakReference frameRef;
	private String title;

	JTextArea textArea;
	String text;


	/**
	 * Inicializa la consola para escribir en la ventana padre.
	 */
	public ErrorPrintStream(Frame frame) {
		this(frame, "Error");
	}


	/**
	 * Inicializa la consola para escribir en la ventana padre,
	 * usando el título para diferenciar las distintas consolas.
	 */
	public ErrorPrintStream(Frame frame, String title) {
		super(new ByteArrayOutputStream(), false);
		frameRef  = new WeakReference<>(frame);
		this.title = title;
	}


	/**
	 * Extrae el texto del buffer y lo vuelca en la ventana de texto.
	 * La salida sobre el buffer y la ventana está sincronizada al escribir.
	 */
	private void flushToDialog() {
		synchronized (this) {
			text = pending.toString();
		}

		String text = this.text;

		if (text.length() == 0)
			return;

		if (textArea == null)
			textArea = new JTextArea();

		// Si hay stackTrace, no lo muestra.

		int pos = text.indexOf("#StackTrace#");

		if (pos >= 0) {
			while (pos > 0 && text.charAt(pos - 1) == '\n')
				pos--;

			text = text.substring(0, pos);
		}

		// Calcula el tamaño de la ventana de texto.

		int columnMax = 0;
		int rowCount = 1;
		int columnCount = 0;
		int len = text.length();

		textArea.setText(text);

		for (pos = 0; pos < len; pos++) {
			switch (text.charAt(pos)) {
				case ' ':
					columnCount++;
					break;

				case '\n':
					break;

				case '\t':
					columnCount += textArea.getTabSize();
					break;

				default:
					columnCount++;
			}

			// Cada 70 columnas rompe una línea. También lo hace al salto de línea.

			if (columnCount > 70 || text.charAt(pos) == '\n') {
				if (columnMax < columnCount)
					columnMax = columnCount;

				rowCount++;
				columnCount = 0;
			}
		}

		if (columnMax < columnCount)
			columnMax = columnCount;

		// El máximo de columnas es 75.

		if (columnMax > 75)
			columnMax = 75;

		// Máximo 20 líneas por defecto.

		if (rowCount > 20)
			rowCount = 20;

		// Muestra la información en la ventana de texto.

		textArea.setRows(rowCount);
		textArea.setColumns(columnMax + 5);
		textArea.setCaretPosition(0);

		ErrorDialog dialog =
				new ErrorDialog(this, (Frame)frameRef.get(), title);

		dialog.dispose();

		pendingNewline = false;
		textArea.setText("");

		synchronized (this) {
			pending.setLength(0);
		}
	}


	@Override
	public void write(int value) {
		if (pendingNewline) {
			super.write('\n');
			pendingNewline = false;
		}

		if (value == '\n')
			pendingNewline = true;
		else
			super.write(value);

		drainBuffer();
	}


	@Override
	public void write(byte[] buf, int off, int len) {
		if (pendingNewline) {
			super.write('\n');
			pendingNewline = false;
		}

		if (len > 0 && buf[off + len - 1] == '\n') {
			pendingNewline = true;
			len--;
		}

		if (len > 0)
			super.write(buf, off, len);

		drainBuffer();
	}


	@Override
	public void flush() {
		drainBuffer();

		if (EventQueue.isDispatchThread())
			flushToDialog();
		else try {
			EventQueue.invokeAndWait(this::flushToDialog);
		} catch (AssertionError | Exception ex) {
			throw new RuntimeException(ex);
		}
	}


	/**
	 * Vuelca todo el contenido del buffer en el texto de reserva.
	 */
	private synchronized void drainBuffer() {
		pending.append(buffer.toString());
		buffer.reset();
	}


	/**
	 * Copia el informe de la excepción para reportar al programador.
	 */
	public static void reportError(Component component, String errorText) {
		StringSelection selection = new StringSelection(errorText + "\n");
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);

		Dialogs.showMessage(component,
				"Enviar error",
				"Se ha copiado en el portapapeles el mensaje de error junto con" +
						" algunos datos internos del programa para comprobarlo.\n\n" +
						"Si lo desea prepare un correo electrónico dirigido a 'soporte@ejemplo.example'" +
						" y \"pegue\" el error en el cuerpo del correo pulsando 'Ctrl+V', o 'edición pegar'.\n\n" +
						"Nos sería de gran utilidad que nos explicara los pasos a seguir para reproducir el error.",
				"Aceptar", Dialogs.INFORMATION);
	}
}
