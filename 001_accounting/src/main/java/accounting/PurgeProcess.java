package accounting;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Proceso de depuración: su diálogo recoge los parámetros (un {@link FilterPanel}) y, confirmado, ejecuta
 * en segundo plano la llamada al procedimiento del servidor que borra los registros, mostrando sus mensajes.
 */
public abstract class PurgeProcess extends BaseAction {

	final AccountingParams accounting;

	protected PurgeProcess(AppContext app, AccountingParams accounting, String title) {
		super(app, title);
		this.accounting = accounting;
		new ActionDialog(this) {
			@Override
			public void performAction() {
				if (Confirmer.confirm(this)) {
					close();
					purge();
				}
			}
		};
	}

	/** La llamada al procedimiento de depuración con los parámetros del diálogo. */
	protected abstract PreparedStatement createStatement(Connection conn) throws SQLException;

	ActionDialog getDialog() {
		return dialog;
	}

	private void purge() {
		new DatabaseTask(this) {
			@Override
			public void execute() throws SQLException {
				try (PreparedStatement pst = createStatement(getConnection())) {
					if (pst.execute()) {
						var rs = pst.getResultSet();
						while (isActive() && rs.next())
							publish(rs.getString(1));
					}
				}
			}
		};
	}
}
