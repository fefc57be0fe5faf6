package accounting;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.border.EmptyBorder;

import lib.util.SystemInfo;
import lib.util.XArray;
import lib.util.XDate;

/**
 * Importación de fichas de amortización de un fichero CSV separado por ';' (como lo guarda Excel), una por línea:
 * tipo; código (vacío: se numera); nombre; adquisición (dd-mm-aaaa); método; coste; valor residual; coeficiente;
 * porcentaje; amortización acumulada; fecha hasta la que está amortizada; cuenta de amortización acumulada; cuenta de
 * dotación. La ficha se da de alta con AMORTIZ_INSERT y sus datos (AMORDAT) empiezan en la adquisición. Las líneas
 * vacías se saltan; un error en una línea deshace toda la importación.
 */
public class AmortizationImport extends BaseAction {

	private static final String[] CARD = {"TIPO", "CODIGO", "NOMBRE", "FECHAADQ", "ACUMULADA", "FECHAFIN", "CUAMACU", "CUDOTAC"};

	final TextField fileField = new TextField(50, 250);

	public AmortizationImport(AppContext app, AccountingParams config) {
		this(app, "Importación de amortizaciones");
	}

	AmortizationImport(AppContext app, String title) {
		super(app, title);
		new Dialog();
	}

	private class Dialog extends ActionDialog {

		Dialog() {
			super(AmortizationImport.this);
			getRecord().bind("FICHERO", fileField);
			setRequired("FICHERO", "Fichero");
			JButton choose = new JButton("...");
			choose.addActionListener(e -> {
				JFileChooser chooser = new JFileChooser();
				if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
					fileField.setObject(chooser.getSelectedFile().getPath());
			});
			FormPanel2 form = new FormPanel2();
			form.setBorder(new EmptyBorder(5, 5, 5, 5));
			form.addRow("Fichero:", fileField, choose);
			getContentPane().add(form);
		}

		@Override
		public void performAction() {
			close();
			String file = (String)fileField.getObject();
			new DatabaseTask(AmortizationImport.this) {
				@Override
				public void execute() throws SQLException {
					List<String> lines;
					try {
						lines = Files.readAllLines(Path.of(file), Charset.forName("windows-1252"));
					} catch (IOException ex) {
						throw SystemInfo.toSQLException(ex);
					}
					Connection conn = getConnection();
					boolean autoCommit = conn.getAutoCommit();
					conn.setAutoCommit(false);
					int n = 0;
					try {
						for (; n < lines.size() && isActive(); n++)
							if (!lines.get(n).isBlank())
								publish(importLine(conn, lines.get(n).split(";", -1)));
						if (!isActive())
							conn.rollback();
					} catch (SQLException | RuntimeException ex) {
						conn.rollback();
						throw new SQLException("Línea " + (n + 1) + ": " + SystemInfo.messageOf(ex), ex);
					} finally {
						conn.setAutoCommit(autoCommit);
					}
				}
			};
		}
	}

	/** Da de alta la ficha de los campos de una línea; devuelve el mensaje de lo hecho. */
	String importLine(Connection conn, String[] fields) throws SQLException {
		Object[] card = {integer(fields, 0), integer(fields, 1), text(fields, 2), date(fields, 3), decimal(fields, 9), date(fields, 10),
			text(fields, 11), text(fields, 12)};
		if (card[4] == null)
			card[4] = Numbers.ZERO;
		Object type, code;
		try (PreparedStatement st = conn.prepareStatement("CALL AMORTIZ_INSERT (?,?,?,?,?,?,?)")) {
			Object[] args = {"INSERT", "AMORTIZ", "TIPO,CODIGO", new XArray(List.of(CARD)), new XArray(Arrays.asList(card)), null, null};
			for (int i = 0; i < args.length; i++)
				st.setObject(i + 1, args[i]);
			ResultSet rs = st.executeQuery();
			rs.next();
			type = rs.getObject("TIPO");
			code = rs.getObject("CODIGO");
		}
		try (PreparedStatement st = conn.prepareStatement("INSERT INTO AMORDAT (TIPO,CODIGO,FECHAINI,METODO,COSTEINI,RESIDUAL,COEF,PORCENT) VALUES (?,?,?,?,?,?,?,?)")) {
			Object[] data = {type, code, card[3], integer(fields, 4), decimal(fields, 5), decimal(fields, 6), decimal(fields, 7), decimal(fields, 8)};
			if (data[5] == null)
				data[5] = Numbers.ZERO;
			for (int i = 0; i < data.length; i++)
				st.setObject(i + 1, data[i]);
			st.executeUpdate();
		}
		return "Ficha " + type + "/" + code + ": " + card[2];
	}

	static String text(String[] fields, int index) {
		return index < fields.length && !fields[index].isBlank() ? fields[index].trim() : null;
	}

	static Integer integer(String[] fields, int index) {
		return text(fields, index) == null ? null : Integer.valueOf(text(fields, index));
	}

	/** Importe con coma decimal (y puntos de miles) o con punto decimal. */
	static BigDecimal decimal(String[] fields, int index) {
		String text = text(fields, index);
		return text == null ? null : new BigDecimal(text.contains(",") ? text.replace(".", "").replace(',', '.') : text);
	}

	static XDate date(String[] fields, int index) {
		return text(fields, index) == null ? null : new XDate(text(fields, index));
	}
}
