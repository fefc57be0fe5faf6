package accounting;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.SystemInfo;

/**
 * Genera en segundo plano el archivo de una remesa de pagos domiciliados: cada fila de la llamada
 * DOMPAGOS_DISCO es una línea del archivo.
 */
public class DirectDebitFile extends DatabaseTask {

	private final Integer code;
	private final File file;

	public DirectDebitFile(BaseAction owner, Integer code, File file) {
		super(owner);
		this.code = code;
		this.file = file;
	}

	@Override
	public void execute() throws SQLException {
		try (PreparedStatement pst = getConnection().prepareStatement("CALL DOMPAGOS_DISCO (?)");
				PrintWriter out = new PrintWriter(file, StandardCharsets.ISO_8859_1)) {
			pst.setObject(1, code);
			ResultSet rs = pst.executeQuery();
			int lines = 0;
			while (isActive() && rs.next()) {
				out.print(rs.getString(1) + "\r\n");
				lines++;
			}
			publish("Líneas escritas en " + file.getName() + ": " + lines);
		} catch (IOException e) {
			throw SystemInfo.toSQLException(e);
		}
	}
}
