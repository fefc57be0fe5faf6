package accounting;

import java.sql.PreparedStatement;

/**
 * Vincula un cobro o un pago (elegido en su lista) al registro de IVA mostrado: la fila de COBROSIVA o
 * PAGOSIVA con el año, la serie y el número del registro.
 */
public class LinkPanel {
	private final VatForm form;

	public LinkPanel(VatForm form) {
		this.form = form;
	}

	public void showDialog() {
		Record chosen = form.getApp().getTable(form.flowName).choose();
		if (chosen == null)
			return;
		try {
			form.runInTransaction(() -> {
				try (PreparedStatement st = form.getConnection().prepareStatement("INSERT INTO " + form.ivaTable
					+ " (ANYO,SERIE,NUMERO," + form.singularFlow + ") VALUES (?,?,?,?)")) {
					st.setObject(1, form.getRecord().get("ANYO"));
					st.setObject(2, form.getRecord().get("SERIE"));
					st.setObject(3, form.getRecord().get("NUMERO"));
					st.setObject(4, chosen.get("CODIGO"));
					st.executeUpdate();
				}
			});
		}
		catch (Exception ex) {
			form.getFrame().showError(ex);
		}
	}
}
