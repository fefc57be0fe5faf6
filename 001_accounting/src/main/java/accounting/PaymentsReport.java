package accounting;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Listado de pagos: los de un tipo de sujeto y una situación que vencen entre dos fechas, por vencimiento, con su
 * situación, fecha de pago e importe. Da también a los demás listados de pagos su ventana de opciones y sus filas.
 */
public class PaymentsReport extends ReportJob {

	public PaymentsReport(AppContext app, AccountingParams session) {
		super(app, "Listado de pagos");
		ComboField contactType = new ComboField(false), situation = new ComboField(false);
		contactType.addBlankItem();
		contactType.addItem("Proveedores", "P");
		contactType.addItem("Acreedores", "A");
		situation.addBlankItem();
		situation.addItem("Pendiente", "0");
		situation.addItem("Emitido", "1");
		situation.addItem("Pagado", "2");
		options(this, "FECHAINI", "Vencimiento desde:", new DateField(), "FECHAFIN", "Vencimiento hasta:", new DateField(), "CONTIP",
			"Tipo de sujeto:", contactType, "SITUACION", "Situación:", situation);
	}

	@Override
	public PageSource createPage(Rectangle bounds, Connection conn, Record request) throws SQLException {
		TablePage page = new TablePage(bounds);
		page.addColumn("FECHAVEN", "Vencimiento", new DateFormat());
		page.addColumn("NOMBRE", "Proveedor o acreedor", new AccountFormat("X".repeat(30)));
		page.addColumn("DOCUMENTO", "Documento", new AccountFormat("X".repeat(15)));
		page.addColumn("SITUACION", "Situación", new AccountFormat("Pendiente"));
		page.addColumn("FECHAPAG", "Fecha pago", new DateFormat());
		page.addColumn("IMPORTE", "Importe", new MoneyFormat(9, 2));
		StringBuilder sql = new StringBuilder("SELECT FECHAVEN,C.NOMBREF,DOCUMENTO,SITUACION,FECHAPAG,IMPORTE FROM PAGOS,CONTACTOS C"
			+ " WHERE CONTIP=C.TIPO AND CONCOD=C.CODIGO AND FECHAVEN>=? AND FECHAVEN<=?");
		for (String column : new String[] { "CONTIP", "SITUACION" })
			if (request.get(column) != null)
				sql.append(" AND ").append(column).append("='").append(request.get(column)).append("'");
		Object from = request.get("FECHAINI"), to = request.get("FECHAFIN");
		for (Object[] row : rows(conn, sql + " ORDER BY FECHAVEN,CODIGO", from == null ? new lib.util.XDate(10101) : from,
			to == null ? lib.util.XDate.MAX_VALUE : to)) {
			row[3] = switch ((String) row[3]) {
				case "0" -> "Pendiente";
				case "1" -> "Emitido";
				default -> "Pagado";
			};
			page.addRow(row);
		}
		return page;
	}

	/**
	 * Ventana de opciones del informe: por cada parámetro, su columna, su rótulo y su campo (uno por fila), y el
	 * destino.
	 */
	static JobFrame options(ReportJob job, Object... columnLabelField) {
		JobFrame frame = new JobFrame(job);
		FormPanel2 form = new FormPanel2();
		form.setBorder(new SectionBorder());
		for (int i = 0; i < columnLabelField.length; i += 3) {
			frame.getRecord().put((String) columnLabelField[i], columnLabelField[i + 2]);
			form.addRow((String) columnLabelField[i + 1], columnLabelField[i + 2]);
		}
		form.addRow("Destino:", job.createDestination(false));
		frame.getContentPane().add(form);
		return frame;
	}

	/** Las filas de la consulta (o del CALL) con esos parámetros, con sus columnas en orden. */
	static List<Object[]> rows(Connection conn, String sql, Object... params) throws SQLException {
		List<Object[]> rows = new ArrayList<>();
		try (PreparedStatement st = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				st.setObject(i + 1, params[i]);
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				Object[] row = new Object[rs.getMetaData().getColumnCount()];
				for (int i = 0; i < row.length; i++)
					row[i] = rs.getObject(i + 1);
				rows.add(row);
			}
		}
		return rows;
	}
}
