/*
 * Exports the responsible declaration by copying a PDF bundled on the classpath into an email
 * message's file instead of rendering pages. createPage builds a fresh
 * ResponsibleDeclarationReport on each call, and the default page is null. Export finds the
 * resource, asks the user to confirm through the owner's parent window, and only then hands the
 * copy to owner.showMessage. Exceptions raised in exportFile go to owner.reportFailure.
 */
package accounting;

import java.awt.Rectangle;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.sql.Connection;

class ResponsibleDeclarationPageType extends ExportableReportType {

	/**
	 * Kept with its specific type so export can reach the parent window, showMessage and
	 * reportFailure.
	 */
	final ResponsibleDeclarationType owner;

	ResponsibleDeclarationPageType(ResponsibleDeclarationType type) {
		super(type, null);
		owner = type;
	}

	@Override
	public PageSource createPage(Rectangle bounds, Connection connection, Record fields) {
		return new ResponsibleDeclarationReport();
	}

	@Override
	public PageSource createDefaultPage(Rectangle bounds, Connection connection, Record fields) {
		return null;
	}

	@Override
	protected void exportFile(boolean toFile) {
		try {

			// Resolved before any dialog, so a missing resource is reported without the user being
			// asked to confirm.
			URL url = getClass().getResource("/declaración_responsable.pdf");
			if (url == null) {
				throw new IOException("No se ha encontrado: declaración_responsable.pdf");
			}

			EmailMessage message = new EmailMessage();
			message.setSubject("Cont4 - Declaración responsable");
			message.setFileName("declaración_responsable.pdf");
			message.setFormat("pdf");
			// When the user declines, nothing is copied or written.
			if (message.confirmSend(owner.getParentWindow())) {

				owner.showMessage(() -> {
					try {
						// Copies in 8 KB chunks until read returns -1, and try-with-resources
						// closes both streams even when a write fails.
						byte[] bytes = new byte[8192];

						try(InputStream input = url.openStream()) {
							try(OutputStream output = new FileOutputStream(message.getFile())) {

								int bytesRead;
								while ((bytesRead = input.read(bytes)) != -1) {
									output.write(bytes, 0, bytesRead);
								}
							}
						}
					} catch (Throwable ex) {
						throw sneakyThrow(ex);
					}
				});
			}
		} catch (Exception | AssertionError ex) {
			owner.reportFailure(ex);
		}
	}

	// Rethrows any exception of the background copy unchanged, checked or not
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
