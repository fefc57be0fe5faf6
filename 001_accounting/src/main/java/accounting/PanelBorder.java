package accounting;

/** Borde de los grupos de campos de los registros de IVA: el de una sección, con título opcional. */
public class PanelBorder extends SectionBorder {

	public PanelBorder() {
	}

	public PanelBorder(String title) {
		super(title);
	}
}
