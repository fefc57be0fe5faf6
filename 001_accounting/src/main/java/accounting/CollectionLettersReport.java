/*
 * Produces one letter per client from the pending collections returned by the stored procedure.
 * createPage walks the result set as runs of consecutive rows with the same CLIENTE. For each run
 * it picks the client's format or the one chosen in the options, loads it once through loadFormat
 * and caches it. It then writes the letterhead, address, place and date, the text with the
 * collections list in place of its first %s, and the footer. Rows of one client must arrive
 * together, or the client gets more than one letter.
 */
package accounting;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import lib.util.XDate;

/**
 * Cartas de cobros: a cada cliente, una carta con sus cobros pendientes (CALL INF_COBROS_CARTAS, CollectionLetterRows)
 * en el formato del cliente o, si no tiene, en el elegido (FORCOBROSCARTA): el membrete, la dirección, la localidad
 * y la fecha, el texto con la relación de cobros en el lugar de su marca %s y el primer pie.
 */
public class CollectionLettersReport extends ReportJob {

	/**
	 * The client range fields take their width from the parameters' adjusted level, and the format
	 * code is looked up in FORCOBROSCARTA with its name shown beside it.
	 */
	final TextField firstClient, lastClient, format = new NumberField(2), formatName = new TextField(30);
	final DateField dueDate = new DateField(), letterDate = new DateField();

	public CollectionLettersReport(AppContext app, AccountingParams params) {
		super(app, "Cartas de cobros");
		firstClient = new NumberField(params.getAdjustedLevel());
		lastClient = new NumberField(params.getAdjustedLevel());
		JobFrame options = new JobFrame(this);
		Record request = options.getParameters();
		request.bind("CLIENTEINI", firstClient);
		request.bind("CLIENTEFIN", lastClient);
		request.bind("FECHAFIN", dueDate);
		request.bind("FORMATO", format);
		request.bind("FECHA", letterDate);
		options.addCodeLookup(format, formatName, "FORCOBROSCARTA", "Formato");
		// Only the default format is required, because a client's own format overrides it letter
		// by letter.
		options.getFields().require("FORMATO", "Formato");
		options.setDefault(letterDate, XDate.CURRENT);
		FormPanel2 panel = new FormPanel2();
		panel.setBorder(new SectionBorder());
		panel.addRow("Clientes desde:", firstClient, " hasta:", lastClient);
		panel.addRow("Vencimiento hasta:", dueDate);
		panel.addRow("Formato:", format, formatName);
		panel.addRow("Fecha de la carta:", letterDate);
		options.getContentPane().add(panel);
	}

	@Override
	public PageSource createPage(Rectangle bounds, Connection conn, Record request) throws SQLException {
		DocumentPages pages = new DocumentPages(bounds);
		// Caches formats by code, so each distinct format is queried only once per run.
		HashMap<Object, Record> formats = new HashMap<>();
		try (PreparedStatement st = conn.prepareStatement("CALL INF_COBROS_CARTAS (?,?,?)")) {
			st.setObject(1, request.get("CLIENTEINI"));
			st.setObject(2, request.get("CLIENTEFIN"));
			st.setObject(3, request.get("FECHAFIN"));
			ResultSet rs = st.executeQuery();
			// The cursor is read one row ahead: more says whether the current row is still
			// unprocessed. This lets the inner loop stop at the first row of the next client
			// without skipping it.
			boolean more = rs.next();
			while (more) {
				Object client = rs.getObject("CLIENTE");
				// The client's own FORMATO is used when it is not null; otherwise the format
				// chosen in the request is used.
				Object code = rs.getObject("FORMATO") != null ? rs.getObject("FORMATO") : request.get("FORMATO");
				Record f = formats.computeIfAbsent(code, c -> loadFormat(conn, c));
				// Collection dates use FFECHAEF, while the letter date below uses FFECHA, both in
				// the format's language.
				DateFormat dates = new DateFormat(f.getString("FFECHAEF"), f.getString("LENGUAJE"));
				MoneyFormat amounts = new MoneyFormat(11, 2);
				amounts.setDecimalComma(f.getBoolean("COMADECIMAL"));
				pages.addDocument();
				pages.addText(f.getString("MEMBRETN"));
				pages.addText("");
				// Null address parts are skipped, and the postal code line also carries POBLACION,
				// for example "28001 Madrid".
				for (String column : new String[] {"NOMBREF", "DOMICILIO", "CPOSTAL", "PROVINCIA"})
					if (rs.getString(column) != null)
						pages.addText(column.equals("CPOSTAL") ? rs.getString(column) + " " + rs.getString("POBLACION") : rs.getString(column));
				pages.addText("");
				pages.addText(f.getString("LOCALIDAD") + ", " + new DateFormat(f.getString("FFECHA"), f.getString("LENGUAJE")).format(request.get("FECHA")));
				pages.addText("");
				// Splits at the first %s only. With no marker, the whole text goes before the list
				// and nothing follows it.
				String[] text = f.getString("TEXTO").split("%s", 2);
				pages.addText(text[0]);
				// The list headings come from the format itself, so they follow its language.
				pages.addText(f.getString("FECHAVEN") + "   " + f.getString("DOCUMENTO") + "   " + f.getString("FECHADOC") + "   " + f.getString("IMPORTE"));
				BigDecimal total = Constants.ZERO;
				int count = 0;
				// Writes each row of the current client and sums IMPORTE. The loop ends when the
				// rows run out or CLIENTE changes, leaving the cursor on the next client's first
				// row.
				for (; more && client.equals(rs.getObject("CLIENTE")); more = rs.next(), count++) {
					total = total.add(rs.getBigDecimal("IMPORTE"));
					pages.addText(dates.format(rs.getObject("FECHAVEN")) + "   " + rs.getString("DOCUMENTO") + "   " + dates.format(rs.getObject("FECHADOC"))
							+ "   " + amounts.format(rs.getBigDecimal("IMPORTE")));
				}
				// The total line is printed only for two or more collections, since a single row
				// already shows the whole amount.
				if (count > 1)
					pages.addText(f.getString("TOTAL") + ": " + amounts.format(total));
				if (text.length > 1)
					pages.addText(text[1]);
				pages.addText("");
				pages.addText(f.getString("PIE1"));
			}
		}
		return pages;
	}

	/** El formato de carta con el texto de su membrete (MEMBRETN). */
	private static Record loadFormat(Connection conn, Object code) {
		try (PreparedStatement st = conn.prepareStatement("SELECT FFECHA,FFECHAEF,LENGUAJE,COMADECIMAL,LOCALIDAD,TEXTO,FECHAVEN,DOCUMENTO,FECHADOC,"
				+ "IMPORTE,TOTAL,PIE1,M.MEMBRETN FROM FORCOBROSCARTA,MEMBRETES M WHERE MEMBRETE*=M.CODIGO AND CODIGO=?")) {
			st.setObject(1, code);
			ResultSet rs = st.executeQuery();
			// A missing format stops the whole report, not just that client's letter.
			if (!rs.next())
				throw new SQLException("No existe el formato: " + code);
			Record format = new Record();
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
				format.put(rs.getMetaData().getColumnLabel(i).replace("M.", ""), rs.getObject(i));
			return format;
		}
		catch (SQLException e) {
			// The computeIfAbsent function cannot throw a checked SQLException, so it is rethrown
			// unchecked and reaches the caller of createPage as the same exception.
			throw lombok.Lombok.sneakyThrow(e);
		}
	}
}
