package accounting;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/** Elección del archivo donde guardar algo, con nombre y extensión propuestos. */
public class FileSaveDialog {

	private String title;
	private String fileName;
	private String extension;
	private File file;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/** Extensión de los archivos, con o sin el punto. */
	public void setExtension(String extension) {
		this.extension = extension.startsWith(".") ? extension.substring(1) : extension;
	}

	/** Pide el archivo; si ya existe, confirma que se reemplace. Devuelve false si se cancela. */
	public boolean showSaveDialog(Component parent) {
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle(title);
		if (extension != null)
			chooser.setFileFilter(new FileNameExtensionFilter(extension.toUpperCase(), extension));
		if (fileName != null)
			chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), fileName));
		if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION)
			return false;
		File f = chooser.getSelectedFile();
		if (extension != null && !f.getName().toLowerCase().endsWith("." + extension.toLowerCase()))
			f = new File(f.getPath() + "." + extension);
		if (f.exists() && !Dialogs.confirm(parent, title, "El archivo '" + f.getName() + "' ya existe.\n\n¿Desea reemplazarlo?",
				"Sí", "No", Dialogs.QUESTION))
			return false;
		file = f;
		return true;
	}

	public File getFile() {
		return file;
	}
}
