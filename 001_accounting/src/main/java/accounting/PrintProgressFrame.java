/*
 * Shows the progress of a print job and lets the user cancel it. print starts the progress
 * monitor, shows the window and runs a PagePrinter on a separate thread, feeding it pages through
 * ThrottledPageSource. The job field is shared by that thread and the event thread, which reads it
 * in confirmClose to cancel.
 */
package accounting;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Insets;
import java.awt.print.PrinterAbortException;

import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

import lib.util.OutputThread;

/** Ventana de la impresión de un informe: envía las páginas al servicio de impresión y permite cancelarla. */
public final class PrintProgressFrame extends BaseDialog2 {
	private final String name;
	private final ProgressMonitor progress;
	/**
	 * Volatile because the print thread sets and clears it while confirmClose reads it on the
	 * event thread.
	 */
	volatile PagePrinter job;
	JLabel statusLabel = new StatusLabel2();

	public PrintProgressFrame(String name) {
		super(name + " - Impresora");
		setFrameIcon(Icons.PRINT);
		this.name = name;
		progress = new ProgressMonitor(this, getTitle());
		statusLabel.setBorder(new EmptyBorder(10, 10, 10, 10));
		// The window is packed with the name plus twelve extra characters, so it is wide enough
		// before the shorter page text replaces it.
		statusLabel.setText(name + "XXXXXXXXXXXX");
		getContentPane().add(statusLabel, BorderLayout.CENTER);
		pack();
		statusLabel.setText("Página:  ");
	}

	@Override
	public boolean confirmClose() {
		// A local copy, so the print thread clearing job after the check cannot make cancelPrint
		// run on null.
		PagePrinter printer = job;
		if (printer != null && Dialogs.confirm(this, name, "¿ Desea cancelar la impresión ?", "Sí", "No", Dialogs.QUESTION)) {
			job = null;
			statusLabel.setText("Cancelando impresión...");
			printer.cancelPrint();
		}
		// Always false: only the dispose at the end of the print thread closes the window, even
		// after a cancellation.
		return false;
	}

	/** Imprime las páginas (sobre las del fondo) en un thread aparte. */
	public void print(Dimension pageSize, Insets margins, boolean portrait, PrintSettings settings, PageSource pages,
			PageSource background, int sheets, int copies) {
		progress.start();
		onFirstShow();
		OutputThread.launch(taskOut(), taskErr(), () -> {
			try {
				job = new PagePrinter(pageSize, margins, portrait, settings.fitToPage, new ThrottledPageSource(this, pages),
						background, settings.alwaysAsk, settings.printer, sheets, copies);
				job.printCopies();
			} catch (PrinterAbortException ex) {
				// cancelada por el usuario
			} catch (AssertionError | Exception ex) {
				showError(ex);
			} finally {
				job = null;
				// Stopping the monitor and disposing the window are Swing work, so they go back to
				// the event thread.
				EventQueue.invokeLater(() -> {
					progress.stop();
					dispose();
				});
			}
		});
	}
}
