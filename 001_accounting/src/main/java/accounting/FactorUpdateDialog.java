/*
 * Sets a new amortization factor on AMORTIZ rows, either on the rows selected in the module's grid
 * or, after the user agrees, on every row the update query picks. confirmSave asks before the
 * all-rows path and refreshes the grid once saving returns. execute then chooses the path from the
 * same selection state, so the question asked and the update run stay in step.
 */
package accounting;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;

import lib.util.XArray;
import lombok.SneakyThrows;

class FactorUpdateDialog extends DialogBase {

	// Módulo principal

	final AmortizationFactorModule parent;
	private AmountField factorField;

	// Constructor

	FactorUpdateDialog(AmortizationFactorModule parent, AppContext manager) {

		super(manager, "Cambio del factor de amortizaciones");
		this.parent = parent;

		factorField = new AmountField(3, 1, false);

		FormPanel2 fld = new FormPanel2();
		fld.setBorder(new SectionBorder());
		fld.addField("Factor de amortizaciones:", factorField);
		getContentPane().add(fld);

	}

	// Limpia el diálogo.

	@Override
	public void reset() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
		factorField.setValue(null);
		super.reset();
	}

	// Comprueba que se haya seleccionado alguna amortización
	// antes de continuar.

	@Override
	public void confirmSave() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {

		// With nothing selected, saving goes on only if the user answers yes to changing the
		// factor everywhere; a no returns before anything is saved or refreshed.
		if (!parent.grid.hasSelection()
		&& !Dialogs.ask(this, "Cambio del factor de amortizaciones",
					"No ha seleccionado ninguna amortización.\n"
					+ "¿Desea cambiar el factor en todas?",
					"Sí", "No", Dialogs.QUESTION))
			return;
		super.confirmSave();
		parent.grid.refreshList();

	}

	// Actualiza el factor.

	@Override
	public void execute() {
		if (parent.grid.hasSelection())
			updateSelected();
		else
			updateAll();
	}

	/**
	 * Makes one MULTI_UPDATE call: the assignment text carries the factor inline, and the only
	 * parameter is an array of [TIPO, CODIGO] pairs, one per selected record. With two selected
	 * rows the parameter is [[t1, c1], [t2, c2]], and a factor of 1.5 gives the text 'FACTOR=1.5'.
	 */
	@SneakyThrows
	private void updateSelected() {

		BigDecimal factor = factorField.getValue();
		ArrayList records = parent.grid.getSelectedRecords();

		StringBuilder sql = new StringBuilder();
		sql.append("CALL MULTI_UPDATE ('AMORTIZ',");
		sql.append("'FACTOR=" + factor + "',");
		sql.append("'TIPO,CODIGO',?)");

		try (PreparedStatement stmt = getConnection().prepareStatement(sql.toString())) {

			XArray params = new XArray(records.size());
			for (Record record : (ArrayList<Record>) records) {
				XArray keys = new XArray(2);
				params.add(keys);
				keys.add(record.get("TIPO"));
				keys.add(record.get("CODIGO"));
			}
			stmt.setObject(1, params);
			stmt.executeUpdate();

		}

	}

	/**
	 * Calls QUERYX with an update template, a list holding 1 and the factor, and a select of the
	 * TIPO, CODIGO rows whose METODO is 1 and FECHAFIN is null. The first column of each returned
	 * row is written to the log.
	 */
	@SneakyThrows
	private void updateAll() {

		try (PreparedStatement stmt = getConnection().prepareStatement("CALL QUERYX (?,?,?)")) {

			int pn = 1;
			stmt.setObject(pn++, "UPDATE AMORTIZ SET FACTOR=? WHERE TIPO=? AND CODIGO=?");
			stmt.setObject(pn++, Arrays.asList(1, factorField.getObject()));
			stmt.setObject(pn++, "SELECT TIPO,CODIGO FROM AMORTIZ,AMORTIZ_SELECT (TIPO,CODIGO) A "
				+ "WHERE A.METODO=1 AND A.FECHAFIN=NULL ORDER BY TIPO,CODIGO");
			ResultSet rset = stmt.executeQuery();
			while (rset.next()) {
				getLog().println("Actualizando: " + rset.getObject(1));
			}

		}

	}

}
