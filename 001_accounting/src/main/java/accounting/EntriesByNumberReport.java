/*
 * Lists journal pages for the entries whose numbers fall between two limits. The constructor
 * builds an options window whose fields are bound to a parameter record. queryEntries passes the
 * start number, end number and notes flag from that record to INF_ASIENTOS_POR_NUM and returns the
 * executed query.
 */
package accounting;

import bd4.jdbc.SQLQuery;

import java.sql.Connection;
import java.sql.SQLException;

import lib.util.ObjectHolder;
import lib.util.XDate;

/**
 * Listado de asientos por número: las páginas del diario (JournalPage) con los asientos entre dos números, en su
 * orden (CALL INF_ASIENTOS_POR_NUM); sus opciones son las del diario que sirven a esta selección.
 */
public class EntriesByNumberReport extends JournalReport {

	public EntriesByNumberReport(AppContext mgr, AccountingParams params) {
		super(mgr, params);
		setTitle("Listado de asientos por número");
		frame = null;
		new Options();
	}

	@Override
	SQLQuery queryEntries(Connection conn, Record pars) throws SQLException {
		// The three placeholders follow the procedure's order: start number, end number, then the
		// notes flag. The query is run here, so the caller receives a cursor that is ready to
		// read.
		SQLQuery sql = new SQLQuery(conn, "CALL INF_ASIENTOS_POR_NUM (?,?,?)");
		sql.set(1, pars.get("ASIENTOINI"));
		sql.set(2, pars.get("ASIENTOFIN"));
		sql.set(3, pars.get("OBSERV"));
		sql.run();
		return sql;
	}

	/** Los números de asiento, las opciones del diario para ellos y las de la página. */
	private class Options extends JobFrame {

		Options() {
			super(EntriesByNumberReport.this);
			NumberField from = new NumberField(6), to = new NumberField(6), startPage = new NumberField(5), margin = new NumberField(3);
			TextField title = new TextField(40);
			DateField date = new DateField();
			CheckBox total = new CheckBox("Totalizar asientos"), notes = new CheckBox("Incluir observaciones apuntes");
			CheckBox documents = new CheckBox("Indicar nº de archivo");
			Record pars = getParameters();
			pars.bind("ASIENTOINI", from);
			pars.bind("ASIENTOFIN", to);
			pars.bind("TOTALIZAR", total);
			pars.bind("OBSERV", notes);
			pars.bind("DOCASIENTOS", documents);
			pars.bind("TITULO", title);
			pars.bind("FECHAINF", date);
			pars.bind("PAGINI", startPage);
			pars.bind("MARGENIZQ", margin);
			// Journal options that this window does not show are bound to hidden holders with
			// fixed defaults, so these keys still carry a value.
			for (String name : new String[] { "SPAGDIAS", "INDICARIO", "SELECCION", "FECHAINI", "FECHAFIN" }) {
				ObjectHolder fixed = new ObjectHolder();
				pars.bind(name, fixed);
				// For example, "FECHAINI" starts with "FECHA" and defaults to null, while
				// "SELECCION" defaults to Boolean.FALSE.
				setDefault(fixed, name.startsWith("FECHA") ? null : Boolean.FALSE);
			}
			setDefault(title, getTitle());
			setDefault(date, XDate.CURRENT);
			setDefault(startPage, 1);
			setDefault(margin, params.getDefaultMargin());
			FormPanel2 form = new FormPanel2();
			form.setBorder(new SectionBorder());
			// Both numbers sit on one row. addRow places the start field and the trailing "Final:"
			// label, and append adds the end field after them.
			form.addRow("Asiento inicial:", from, "  Final:");
			form.append(to);
			form.addFullRow(total);
			form.addFullRow(notes);
			form.addFullRow(documents);
			FormPanel2 page = new FormPanel2();
			page.setBorder(new SectionBorder("Opciones de página"));
			page.addLabeledRow("Título:", title);
			page.addRow("Fecha:", date, "  Página inicio:");
			page.append(startPage);
			page.addRow("Margen:", margin, "milímetros a la izquierda");
			BoxPanel box = new BoxPanel(true);
			box.add(form);
			box.add(page);
			box.add(buildDestinationPanel());
			getContentPane().add(box);
		}
	}
}
