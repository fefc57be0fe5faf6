package accounting;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowReader;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayDeque;

import lib.util.XArray;

/**
 * Balance definido en BALANCES (CALL INF_BALANCE (balance, desde, hasta)): por cada grupo con epígrafes, una fila con
 * su título, las de sus epígrafes visibles en el orden de sus líneas y la del total, que suma los epígrafes sin padre
 * que no son fórmulas (estas se calculan de otros epígrafes).
 * Cada epígrafe lleva su saldo entre las fechas (SALDO) y el del ejercicio anterior (SALDO1), los que calcula
 * CALL UTBALANCES (RatioLineReader): los de sus cuentas, sus hijos o sus sumandos. En las filas de título y de total
 * EPIGRAFE es nulo.
 */
public class BalanceLines extends SQLRowReader {

	private final ArrayDeque<SQLRow> rows = new ArrayDeque<>();

	public BalanceLines() {
		defineRowType("GRUPO CHAR,EPIGRAFE CHAR,NOMBRE CHAR,SALDO DECIMAL,SALDO1 DECIMAL");
	}

	@Override
	public void setParams(XArray args) throws SQLException {
		rows.clear();
		Integer balance = args.getInteger(0);
		String[] titles = new String[2];
		try (PreparedStatement st = prepareStatement("SELECT GRUPO1,GRUPO2 FROM BALANCES WHERE CODIGO=?")) {
			st.setObject(1, balance);
			ResultSet rs = st.executeQuery();
			// A missing balance fails the whole report rather than producing an empty one.
			if (!rs.next())
				throw new SQLException("No existe el balance " + balance + ".");
			titles[0] = rs.getString(1);
			titles[1] = rs.getString(2);
		}
		RatioLineReader reader = new RatioLineReader();
		reader.setParent(this);
		try (PreparedStatement st = prepareStatement("SELECT EPIGRAFE,PADRE,NOMBRE,INVISIBLE,TIPO FROM BALANEPI ORDER BY BALANCE,GRUPO,LINEA,EPIGRAFE INDEX BALANCE=?,GRUPO=?")) {
			// Only groups 1 and 2 exist. A missing group title falls back to "Grupo n".
			for (int group = 1; group <= 2; group++) {
				String code = Integer.toString(group), title = titles[group - 1] != null ? titles[group - 1] : "Grupo " + group;
				st.setObject(1, balance);
				st.setObject(2, code);
				ResultSet rs = st.executeQuery();
				BigDecimal[] total = null;
				while (rs.next()) {
					// The title row and the total are created on the first epigraph, so a group
					// with no epigraphs prints nothing.
					if (total == null) {
						total = new BigDecimal[] { SumsAndBalancesReport.ZERO, SumsAndBalancesReport.ZERO };
						add(code, null, title, null, null);
					}
					// RatioLineReader computes SALDO and SALDO1 for one epigraph between the two
					// dates.
					reader.setParams(XArray.valueOf(balance, code, rs.getString(1), args.getDate(1), args.getDate(2), false, false, true));
					SQLRow values = reader.nextRow();
					// setScale(2) without a rounding mode throws if a balance has more than two
					// nonzero decimals.
					BigDecimal amount = ((BigDecimal) values.get("SALDO")).setScale(2), previous = ((BigDecimal) values.get("SALDO1")).setScale(2);
					// Only root epigraphs that are not formulas go into the total. Child epigraphs
					// are already inside their parent, and formulas are built from other
					// epigraphs.
					if (rs.getString(2) == null && !rs.getString(5).equals("F")) {
						total[0] = total[0].add(amount);
						total[1] = total[1].add(previous);
					}
					// Hidden epigraphs are still counted in the total above. They are only left
					// out of the listing.
					if (!rs.getBoolean(4))
						add(code, rs.getString(1), rs.getString(3), amount, previous);
				}
				if (total != null)
					add(code, null, "Total " + title, total[0], total[1]);
			}
		}
	}

	private void add(Object... values) {
		SQLRow row = newRow();
		for (int i = 0; i < values.length; i++)
			row.set(i + 1, values[i]);
		rows.add(row);
	}

	@Override
	public SQLRow nextRow() {
		return rows.poll();
	}
}
