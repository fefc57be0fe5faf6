package accounting;

import javax.swing.JComponent;

/**
 * Editor de una tabla de envíos (TicketBAI, VERI*FACTU) que hace de maestro de las listas de sus facturas;
 * sus filtros (p. ej. el estado de las facturas que se muestran) no son columnas de la tabla.
 */
class SearchPanel extends PanelBase {

	SearchPanel(BaseFrame owner, String table, String title) {
		super(owner, table, title);
	}

	/** Añade un filtro de las listas, que se puede usar (o no) aunque el envío sólo se consulte. */
	void addFilter(JComponent filter, boolean enabled) {
		setFieldEnabled(filter, enabled);
	}
}
