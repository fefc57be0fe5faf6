/*
 * Calls the stored procedure AMORTIZ_REALIZAR with the module's generate option and publishes the
 * first column of each returned row as progress text.
 */
package accounting;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class AmortizationRunTask extends DatabaseTask {

	// Módulo principal

	final AmortizationRunModule parent;

	// Constructor

	AmortizationRunTask(AmortizationRunModule parent) {
		super(parent);
		this.parent = parent;
	}

	// Realiza la amortización.

	@Override
	public void execute() throws SQLException {

		try (PreparedStatement stmt = getConnection().prepareStatement("CALL AMORTIZ_REALIZAR (?)")) {

			stmt.setObject(1, parent.generateOption.getObject());
			ResultSet rset = stmt.executeQuery();
			// Stops reading rows once the task is no longer active, and try-with-resources closes
			// the statement either way.
			while (isActive() && rset.next()) {
				publish("Realizado hasta:  " + rset.getString(1));
			}

		}

	}

}
