/*
 * Runs the stored procedure AMORTIZ_DESHACER with no parameters and publishes the first column of
 * returned rows as progress text.
 */
package accounting;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

class UndoAmortizationTask extends DatabaseTask {

	// Módulo principal

	final AmortizationModule parent;

	// Constructor

	UndoAmortizationTask(AmortizationModule parent) {
		super(parent);
		this.parent = parent;
	}

	// Deshace la amortización.

	@Override
	public void execute() throws SQLException {

		try (Statement stmt = getConnection().createStatement()) {

			ResultSet rset = stmt.executeQuery("CALL AMORTIZ_DESHACER");
			// Stops reading rows once the task is no longer active, and the statement is closed
			// when the try block exits.
			while (isActive() && rset.next())
				publish("Realizado hasta:  " + rset.getString(1));

		}

	}

}
