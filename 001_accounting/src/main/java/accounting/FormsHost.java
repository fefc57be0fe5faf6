package accounting;

/**
 * Ventana redimensionable con título que aloja formularios: los de filas (formatos de cartas) y los
 * apartados de texto de la memoria (FormOwner), que comparten sus fuentes de títulos y su informe.
 */
public class FormsHost extends BaseFrame {
	java.awt.Font headingFont;
	java.awt.Font labelFont;
	ReportDocument report;

	public FormsHost(ConnectionManager app, String title) {
		super(app, title);
		setResizable(true);
	}
}
