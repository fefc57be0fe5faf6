package accounting;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;

import lib.util.SystemInfo;
import lib.util.XArray;

/**
 * Exportación de los documentos guardados con unos registros: el procedimiento del servidor devuelve, por
 * cada documento de los registros elegidos, su archivo (columnas FICHERO, el nombre original, y DATOS, el
 * contenido), y se guarda en la carpeta que elija el usuario con el nombre del registro.
 */
public abstract class ExportReport extends BaseAction {

	private final String code;
	private final String procedure;

	protected ExportReport(AppContext app, String code, String procedure, String title) {
		super(app, title);
		this.code = code;
		this.procedure = procedure;
	}

	/** Parámetros de la llamada al procedimiento. */
	protected abstract XArray getParams();

	/** Nombre del archivo (sin extensión) del documento de la fila actual. */
	protected abstract String getRowName(ResultSet cursor) throws SQLException;

	/** Pide la carpeta, recordando la última de esta exportación, y exporta en segundo plano. */
	void export() {
		Preferences prefs = Preferences.userRoot().node("bd4").node("export");
		JFileChooser chooser = new JFileChooser(prefs.get(code, null));
		chooser.setDialogTitle(getTitle());
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (chooser.showSaveDialog(getApp()) != JFileChooser.APPROVE_OPTION)
			return;
		File folder = chooser.getSelectedFile();
		prefs.put(code, folder.getPath());
		XArray params = getParams();
		new DatabaseTask(this) {
			@Override
			public void execute() throws SQLException {
				try (PreparedStatement pst = getConnection().prepareStatement("CALL " + procedure + " (?)")) {
					pst.setObject(1, params);
					ResultSet rs = pst.executeQuery();
					while (isActive() && rs.next()) {
						String original = rs.getString("FICHERO");
						int dot = original == null ? -1 : original.lastIndexOf('.');
						File file = new File(folder, getRowName(rs) + (dot < 0 ? "" : original.substring(dot)));
						try (OutputStream out = new FileOutputStream(file)) {
							out.write(rs.getBytes("DATOS"));
						} catch (IOException e) {
							throw SystemInfo.toSQLException(e);
						}
						publish(file.getName());
					}
				}
			}
		};
	}
}
