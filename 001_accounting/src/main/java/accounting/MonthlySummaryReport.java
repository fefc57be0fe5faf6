package accounting;

import bd4.jdbc.SQLRow;
import bd4.jdbc.TypedDbSession;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;

/**
 * Procedimiento INFORME_INGRESOS_GASTOS_IVA (XMap de parámetros): ingresos
 * (bases de IVA repercutido) y gastos (bases de IVA soportado) de cada mes del
 * ejercicio, entre FECHAINI y FECHAFIN si se dan, con su resultado y el
 * acumulado. Escribe la hoja (MonthlySummaryRows) en un fichero del servidor y
 * devuelve su nombre (FICHERO), que el cliente lee con getBytes.
 */
public class MonthlySummaryReport extends TypedDbSession {
	private SQLRow result;

	@Override
	public void executeBatch(XArray args) throws SQLException {
		XMap pars = (XMap) args.get(0);
		try {
			File dir = Files.createTempDirectory("informe").toFile();
			File file = new File(dir, "ingresos_gastos_" + System.currentTimeMillis() + ".csv");
			// The writer is closed before the file is saved, so the whole sheet is on disk.
			try (CsvWriter source = new CsvWriter(file)) {
				new MonthlySummaryRows(this, source, pars);
			}
			saveFile(file);
			file.delete();
			dir.delete();
			// The row type is set only once the file exists; after a failure there is no row to
			// return.
			defineRowType("FICHERO CHAR");
			result = newRow();
			result.set("FICHERO", file.getName());
		} catch (IOException ex) {
			// executeBatch declares only SQLException, so file errors are wrapped.
			throw new SQLException(ex);
		}
	}

	/** Suma por mes de registro las bases de las facturas emitidas y recibidas, en euros. */
	void fillMonthlyTotals(XMap pars, BigDecimal[] income, BigDecimal[] expenses) throws SQLException {
		sumBases("IVAREP", pars, income);
		sumBases("IVASOP", pars, expenses);
	}

	private void sumBases(String table, XMap pars, BigDecimal[] totals) throws SQLException {
		// The slots are cleared first, so the same array can be passed again.
		Arrays.fill(totals, BigDecimal.ZERO);
		XDate from = XDate.get(pars.get("FECHAINI")), to = XDate.get(pars.get("FECHAFIN"));
		try (PreparedStatement query = prepareStatement("SELECT FECHAREG,CAMBIO,BASEEX,IVABIM1,IVABIM2,IVABIM3,IVABIM4,IVABIM5 FROM " + table)) {
			ResultSet rs = query.executeQuery();
			while (rs.next()) {
				XDate date = XDate.get(rs.getObject("FECHAREG"));
				// Both bounds are inclusive; a missing bound leaves that side open.
				if (from != null && date.compareTo(from) < 0 || to != null && date.compareTo(to) > 0)
					continue;
				BigDecimal base = BigDecimal.ZERO;
				for (String column : new String[] {"BASEEX", "IVABIM1", "IVABIM2", "IVABIM3", "IVABIM4", "IVABIM5"})
					if (rs.getBigDecimal(column) != null)
						base = base.add(rs.getBigDecimal(column));
				BigDecimal rate = rs.getBigDecimal("CAMBIO");
				// A null or zero rate leaves the amount unchanged. Otherwise it is converted and
				// rounded to cents: 100 at 1.12345 gives 112.35.
				if (rate != null && rate.signum() != 0)
					base = base.multiply(rate).setScale(2, RoundingMode.HALF_UP);
				// Indexed by the calendar month of FECHAREG (1 to 12), so the arrays need 12
				// slots. Invoices from the same month of different years add into one slot.
				totals[date.getMes() - 1] = totals[date.getMes() - 1].add(base);
			}
		}
	}

	@Override
	public SQLRow nextRow() {
		SQLRow row = result;
		result = null;
		return row;
	}
}
