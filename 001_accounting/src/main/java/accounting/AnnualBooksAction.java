package accounting;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.border.EmptyBorder;

import bd4.jdbc.DbSession;

/**
 * Libros anuales: deja en la carpeta que se elige, en hojas de cálculo (CSV), los balances del libro de inventarios y
 * cuentas anuales del ejercicio: el de sumas y saldos de las cuentas de movimiento al final de cada trimestre
 * (INFORME_BALANCE_SUMAS_Y_SALDOS) y cada balance definido del ejercicio (INFORME_BALANCE). El servidor escribe cada
 * hoja y el proceso la copia en la carpeta, en segundo plano, diciendo qué fichero ha escrito.
 */
public class AnnualBooksAction extends BaseAction {

	final TextField folderField = new TextField(50);
	private final AccountingParams params;

	public AnnualBooksAction(AppContext app, AccountingParams params) {
		super(app, "Libros anuales");
		this.params = params;
		new Dialog();
	}

	private class Dialog extends ActionDialog {

		Dialog() {
			super(AnnualBooksAction.this);
			folderField.setAutoFormat(false);
			getRecord().bind("CARPETA", folderField);
			setRequired("CARPETA", "Carpeta");
			JButton choose = new JButton("...");
			choose.addActionListener(e -> {
				JFileChooser chooser = new JFileChooser();
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
					folderField.setValue(chooser.getSelectedFile().getPath());
			});
			FormPanel2 fld = new FormPanel2();
			fld.setBorder(new EmptyBorder(5, 5, 5, 5));
			fld.addRow("Carpeta:", folderField, choose);
			getContentPane().add(fld);
		}

		@Override
		public void performAction() {
			close();
			File folder = new File(folderField.getText());
			new DatabaseTask(AnnualBooksAction.this) {
				@Override
				public void execute() throws SQLException {
					int year = params.periodDate(12).getAnyo();
					for (int quarter = 1; quarter <= 4 && isActive(); quarter++)
						publish(save(folder, "Sumas y saldos " + year + " T" + quarter, "CALL INFORME_BALANCE_SUMAS_Y_SALDOS (?,?,?)",
							params.periodDate(0), params.periodDate(quarter * 3), params.getMovementLevel()));
					Map<Integer, String> balances = new LinkedHashMap<>();
					try (PreparedStatement st = getConnection().prepareStatement("SELECT CODIGO,NOMBRE FROM BALANCES ORDER BY CODIGO")) {
						ResultSet rs = st.executeQuery();
						while (rs.next())
							balances.put(rs.getInt(1), rs.getString(2));
					}
					for (Map.Entry<Integer, String> balance : balances.entrySet())
						if (isActive())
							publish(save(folder, "Balance " + balance.getKey() + " " + year + " " + balance.getValue().replaceAll("[\\\\/:*?\"<>|]", ""),
								"CALL INFORME_BALANCE (?,?,?)", balance.getKey(), params.periodDate(0), params.periodDate(12)));
				}
			};
		}
	}

	/** Ejecuta el CALL de una hoja, guarda en la carpeta el fichero que ha escrito el servidor y dice su nombre. */
	private String save(File folder, String name, String call, Object... args) throws SQLException {
		String file;
		try (PreparedStatement st = TrialBalanceReport.prepare(getConnection(), call, args)) {
			ResultSet rs = st.executeQuery();
			rs.next();
			file = rs.getString("FICHERO");
		}
		File target = new File(folder, name + ".csv");
		try {
			Files.write(target.toPath(), DbSession.readBytes(getConnection(), file));
		} catch (IOException e) {
			throw new SQLException("No se puede escribir " + target.getPath() + ": " + e.getMessage());
		}
		return "Escrito " + target.getPath();
	}
}
