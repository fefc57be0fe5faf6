/*
 * Small frame that writes the pages of a source to a PDF file on a background thread while showing
 * progress, then opens or deletes the file. writePdf chooses the file, starts the progress monitor
 * and launches the writing task. The writer field is shared by that task, confirmClose and
 * ProgressPageSource: it is non-null while writing and cleared to cancel. After the page loop, a
 * step on the event queue disposes the frame and either deletes the file or opens it.
 */
package accounting;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

import lib.util.OutputThread;

public final class PdfExportFrame extends BaseDialog2 {
	private String name;
	private Dimension pageSize;
	private PageSource pages;
	private PageSource background;
	private Insets marginsOK;
	private ProgressMonitor progress;
	/**
	 * Volatile because it is written on the event thread and polled by the writing thread between
	 * pages.
	 */
	volatile PdfWriter writer;
	JLabel label = new StatusLabel2();

	public PdfExportFrame(String name, Dimension pageSize, Insets insets, PageSource pages, PageSource background) {
		super(name + " - PDF");
		setFrameIcon(Icons.PDF);
		this.progress = new ProgressMonitor(this, name);
		this.name = name;
		this.pageSize = pageSize;
		this.marginsOK = insets;
		this.pages = new ProgressPageSource(this, pages);
		this.background = background;

		label.setFont(UiUtil.statusFont);
		// The frame is packed around a longer placeholder so it is wide enough for the page
		// counter, then the real text is set.
		label.setText(name + "XXXXXXXXXXXX");
		label.setBorder(new EmptyBorder(10, 10, 10, 10));
		getContentPane().add(label, BorderLayout.CENTER);
		pack();
		label.setFocusable(true);
		label.setText("Página:  ");
	}
	@Override
	public boolean confirmClose() {
		// Always returns false, so the frame does not close here; after a confirmed cancel it is
		// disposed by the writing task's final step.
		if (writer != null && Dialogs.confirm(this, name, "¿ Desea cancelar la escritura en PDF ?",
				"Sí", "No", Dialogs.QUESTION)) {
			writer = null;
			label.setText("Cancelando escritura...");
		}
		return false;
	}

	public void writePdf(String filename, PrivateKey key, X509Certificate cert, final boolean uncompress) {
		// Only one export may run per frame.
		assert writer == null;

		final File file = chooseFile(filename);
		// Cancelling the file choice disposes the frame without starting the export.
		if (file == null) {
			dispose();
			return;
		}
		progress.start();
		onFirstShow();
		OutputThread.launch(taskOut(), taskErr(), () -> {
			// writer and pdf are the same object, so confirmClose can clear writer while
			// try-with-resources still closes the PdfWriter.
			try (PdfWriter pdf = writer = new PdfWriter(file, key, cert, uncompress)) {
				pdf.setSize(pageSize);
				pdf.setMargins(marginsOK);

				int page = 1;
				// The loop stops at the first missing page, or before the next page once writer
				// has been cleared.
				for (; writer != null; page++) {
					PageBox pag = pages.createPage(page);
					if (pag == null) {
						break;
					}
					Priority pri = Priority.high();
					Graphics2D g2 = pdf.newPage();
					// The background is drawn first so the page content is painted over it.
					if (background != null) {
						PageBox content = background.createPage(page);
						if (content != null) {
							Graphic.drawPage(pri, g2, content);
						}
					}
					Graphic.drawPage(pri, g2, pag);
					g2.dispose();
				}
			} catch (AssertionError | Exception ex) {
				showError(ex);
			} finally {
				// Runs on the event queue after the try block ends, whether it ended normally or
				// by an exception.
				EventQueue.invokeLater(() -> {
					progress.stop();
					dispose();
					try {
						// A cleared writer means the export was cancelled.
						if (writer == null) {
							FileUtils.deleteRecursively(file);
						} else {
							writer = null;
							if (PreferencesDialog.isOpenPdfs()) {
								Desktop.getDesktop().open(file);
							}
						}
					} catch (Exception ex) {
						showError(ex);
					}
				});
			}
		});
	}

	/**
	 * When PDFs are to be opened, a temporary file deleted at exit is used without asking;
	 * otherwise a save dialog suggests name.pdf. Returns null if the dialog is cancelled or the
	 * temporary file cannot be created.
	 */
	private File chooseFile(String name) {
		if (PreferencesDialog.isOpenPdfs()) {
			try {
				File f = File.createTempFile(name + "__", ".pdf");
				f.deleteOnExit();
				return f;
			} catch (IOException ex) {
				showError(ex);
			}
			return null;
		}
		EmailMessage act = new EmailMessage();
		act.setDialogTitle(getTitle());
		act.setFileName(name + ".pdf");
		act.setExtension("pdf");
		if (act.showSaveDialog(this)) {
			return act.getFile();
		}
		return null;
	}
}
