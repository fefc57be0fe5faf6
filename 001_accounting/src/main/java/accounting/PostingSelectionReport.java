/*
 * Adds the selection fields to the ledger listing's form. On fill, it passes the request values to
 * the stored procedure as one map, lists each posting returned, and ends with a row holding the
 * sums.
 */
package accounting;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;

import lib.util.XMap;

/**
 * Selección de apuntes por cuenta (las que empiezan por el código), fechas, concepto, documento, debe o haber e
 * importes (CALL INF_SELECCION_APUNTES), con sus totales.
 */
public class PostingSelectionReport extends LedgerListing {

	public PostingSelectionReport(AppContext app, AccountingParams params) {
		super(app, params, "Selección de apuntes");
		addField("Cuenta:", "CUENTA", new TextField(10), null);
		addDates();
		// The concept code is checked against CONCONT through a code lookup.
		TextField concept = addField("Concepto:", "CONCEP", new NumberField(4), null);
		options.addCodeLookup(concept, null, "CONCONT", "Concepto");
		addField("Documento:", "DOCUM", new TextField(20), null);
		ComboField side = new ComboField(false);
		// The null item sends no LADO value, which leaves both sides in the selection.
		side.addItem("Debe y haber", null);
		side.addItem("Debe", "D");
		side.addItem("Haber", "H");
		addField("Apuntes:", "LADO", side, null);
		addField("Importe mínimo:", "IMPORTEMIN", new DecimalField(11, 2), null);
		addField("Importe máximo:", "IMPORTEMAX", new DecimalField(11, 2), null);
	}

	@Override
	void fill(TablePage page, Connection conn, Record request) throws SQLException {
		page.addColumn("FECHA", "Fecha", new DateFormat());
		page.addColumn("ASIENTO", "Asiento", new TextFormat(6));
		page.addColumn("CUENTA", "Cuenta", new AccountFormat(10));
		page.addColumn("CONCEPTO", "Concepto", text(20));
		page.addColumn("DOCUM", "Documento", text(12));
		page.addColumn("DEBE", "Debe", AMOUNT);
		page.addColumn("HABER", "Haber", AMOUNT);
		// Each name in the request goes into the map with whatever value it holds, and the map is
		// the single argument of the call.
		XMap criteria = new XMap();
		for (String name : request.names())
			criteria.put(name, request.get(name));
		// A two-slot array lets the row lambda add to the totals. A null DEBE or HABER is skipped,
		// so debe values of 100, null and 50 give 150.
		BigDecimal[] total = { BigDecimal.ZERO, BigDecimal.ZERO };
		addRows(page, conn, "CALL INF_SELECCION_APUNTES (?)", rs -> {
			total[0] = rs.getBigDecimal("DEBE") == null ? total[0] : total[0].add(rs.getBigDecimal("DEBE"));
			total[1] = rs.getBigDecimal("HABER") == null ? total[1] : total[1].add(rs.getBigDecimal("HABER"));
			return new Object[] { rs.getObject("FECHA"), rs.getObject("ASIENTO"), rs.getObject("CUENTA"), rs.getObject("CONCEPTO"), rs.getObject("DOCUM"),
				rs.getObject("DEBE"), rs.getObject("HABER") };
		}, criteria);
		// The total row puts its label under Concepto and the two sums under Debe and Haber.
		page.addRow(null, null, null, "Total", null, total[0], total[1]);
	}
}
