/*
 * Report job for the responsible declaration. It runs unthreaded and creates a
 * ResponsibleDeclarationPageType worker regardless of the parameters, and its static helpers
 * supply the printable page area and the version string used in the text.
 */
package accounting;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;

public class ResponsibleDeclarationType extends ReportJob {

	final static String VERSION = readVersion();

	public ResponsibleDeclarationType(AppContext context) {
		super(context, "Cont4 - Declaración responsable");
		setThreaded(false);
	}

	@Override
	public ExportableReportType createWorker(Record parameters) {
		return new ResponsibleDeclarationPageType(this);
	}

	/**
	 * Returns a Rectangle with all of the page dimensions minus the margins.
	 * 
	 * @return Returns a Rectangle object.
	 */
	static Rectangle pageBounds() {

		Dimension dimension = PageMetrics.getPageSize();
		Insets margins = PageMetrics.getMargins();
		return new Rectangle(0, 0, dimension.width - margins.left - margins.right,
				dimension.height - margins.top - margins.bottom);
	}

	public static String readVersion() {

		String version = "8.4.8";

				// Keeps only the text before the first underscore, so "1.2_3" gives "1.2", while a
				// value with no underscore is returned whole.
				int i = version.indexOf('_');
				if (i == -1) {
					return version;
				} else {
					return version.substring(0, i);
				}
	}

}
