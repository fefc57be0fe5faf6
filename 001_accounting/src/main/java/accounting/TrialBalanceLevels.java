package accounting;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.TreeSet;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Balance de comprobación (CALL INF_BALANCE_COMPROBACION (desde, hasta)): por cada nivel del plan de cuentas, cuántas
 * cuentas tienen apuntes entre las fechas y las sumas del debe y del haber y de los saldos deudores y acreedores de
 * esas cuentas (SumsAndBalancesReport). Con el plan completo y los asientos cuadrados, todos los niveles suman lo
 * mismo en el debe y en el haber; un nivel que suma menos tiene cuentas de movimiento sin su cuenta de ese nivel.
 */
public class TrialBalanceLevels extends SumsAndBalancesReport {

	public TrialBalanceLevels() {
		defineRowType("NIVEL INTEGER,CUENTAS INTEGER,DEBE DECIMAL,HABER DECIMAL,SALDOD DECIMAL,SALDOH DECIMAL");
	}

	@Override
	public void setParams(XArray args) throws SQLException {
		rows.clear();
		XDate from = args.getDate(0), to = args.getDate(1);
		// The TreeSet drops repeated levels and orders them, giving one row per level, smallest
		// first.
		TreeSet<Integer> levels = new TreeSet<>();
		try (PreparedStatement st = prepareStatement("SELECT NIVEL FROM CUENTAS ORDER BY NIVEL,CODIGO")) {
			ResultSet rs = st.executeQuery();
			while (rs.next())
				levels.add(rs.getInt(1));
		}
		for (int level : levels) {
			BigDecimal[] total = { ZERO, ZERO, ZERO, ZERO };
			// sums rereads every line of the period for each level.
			Collection<Sum> sums = sums(from, to, level).values();
			for (Sum sum : sums) {
				BigDecimal balance = sum.balance();
				total[0] = total[0].add(sum.debit);
				total[1] = total[1].add(sum.credit);
				// Balances are split per account before adding, so debtor and creditor accounts do
				// not cancel. Example: +300 and -100 give SALDOD 300 and SALDOH 100.
				total[2] = total[2].add(balance.max(ZERO));
				total[3] = total[3].add(balance.negate().max(ZERO));
			}
			// Only accounts with counted lines are counted.
			add(level, sums.size(), total[0], total[1], total[2], total[3]);
		}
	}
}
