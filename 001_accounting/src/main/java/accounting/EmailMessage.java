package accounting;

import java.awt.Component;
import java.io.File;

/** Documento que el usuario guarda en un archivo para enviarlo: asunto, nombre y formato del archivo. */
public class EmailMessage extends FileSaveDialog {

	private boolean titled;

	/** El asunto titula el diálogo si no se le ha dado otro título. */
	public void setSubject(String subject) {
		if (!titled)
			super.setTitle(subject);
	}

	@Override
	public void setTitle(String title) {
		titled = true;
		super.setTitle(title);
	}

	public void setDialogTitle(String title) {
		setTitle(title);
	}

	public void setDefaultFileName(String fileName) {
		setFileName(fileName);
	}

	public void setFilter(String extension) {
		setExtension(extension);
	}

	public void setFormat(String extension) {
		setExtension(extension);
	}

	public void setFileType(String extension) {
		setExtension(extension);
	}

	public boolean choose(Component parent) {
		return showSaveDialog(parent);
	}

	public boolean showSave(Component parent) {
		return showSaveDialog(parent);
	}

	public boolean confirmSend(Component parent) {
		return showSaveDialog(parent);
	}

	public File getSelectedFile() {
		return getFile();
	}
}
