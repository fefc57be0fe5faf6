/*
 * Streams monthly journal rows into a CSV writer for Excel. The constructor runs the owner's
 * monthly query and writes the header line. Each advance call then writes the current row, with
 * MES shown as a month name from the owner's meses array, and moves the query forward.
 */
package accounting;

import bd4.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

/** Filas del diario mensual para Excel: mes, cuenta, nombre, debe y haber. */
class MonthlyRowSource extends DelegatingWriter {
	final MonthlyJournalReport owner;
	private final SQLQuery sql;

	MonthlyRowSource(MonthlyJournalReport owner, CsvWriter source, Connection conn, Record pars) throws IOException, SQLException {
		super(source);
		this.owner = owner;
		sql = owner.queryMonthly(conn, pars);
		write("Mes");
		write("Cuenta");
		write("Nombre cuenta");
		write("Debe");
		write("Haber");
		finish();
	}

	@Override
	public boolean advance() throws IOException {
		// The current row is read before next(), so hasNext means the current row is still unread;
		// false ends the export.
		if (!sql.hasNext())
			return false;
		write(owner.meses[sql.getInt("MES")]);
		write(sql.get("CUENTA"));
		write(sql.get("NOMBRE"));
		write(sql.get("DEBE"));
		write(sql.get("HABER"));
		finish();
		sql.next();
		return true;
	}
}
