package accounting;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowReader;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.TreeMap;

import lib.util.XArray;

/**
 * Sumas por imputación (CALL INF_IMPUTACIONES (desde, hasta)): de los apuntes entre las fechas que tienen imputación
 * (sin los de regularización y cierre), una fila por imputación y cuenta, en ese orden, con sus nombres, las sumas del
 * debe y del haber y el saldo (debe menos haber).
 */
public class AllocationsReport extends SQLRowReader {

	/**
	 * Rows are built in full by setParams and handed out one at a time by nextRow.
	 */
	private final ArrayDeque<SQLRow> rows = new ArrayDeque<>();

	public AllocationsReport() {
		defineRowType("IMPUTACION CHAR,NOMBRE CHAR,CUENTA CHAR,CNOMBRE CHAR,DEBE DECIMAL,HABER DECIMAL,SALDO DECIMAL");
	}

	@Override
	public void setParams(XArray args) throws SQLException {
		rows.clear();
		TreeMap<String, BigDecimal[]> sums = new TreeMap<>();
		// CONCEP 2 and 3 are skipped below, leaving out the regularization and closing postings.
		try (PreparedStatement st = prepareStatement("SELECT IMPUTACION,CUENTA,ESDEBE,VALOR,CONCEP FROM APUNTES WHERE FECHA>=? AND FECHA<=? AND IMPUTACION<>NULL")) {
			st.setObject(1, args.getDate(0));
			st.setObject(2, args.getDate(1));
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				if (rs.getInt(5) == 2 || rs.getInt(5) == 3)
					continue;
				// The key is allocation and account joined by a tab, so the TreeMap orders rows by
				// allocation and then by account. Slot 0 holds the debit sum and slot 1 the credit
				// sum.
				BigDecimal[] sum = sums.computeIfAbsent(rs.getString(1) + "\t" + rs.getString(2), k -> new BigDecimal[] { SumsAndBalancesReport.ZERO, SumsAndBalancesReport.ZERO });
				int side = rs.getBoolean(3) ? 0 : 1;
				sum[side] = sum[side].add(rs.getBigDecimal(4));
			}
		}
		try (PreparedStatement imputation = prepareStatement("SELECT NOMBRE FROM IMPUTACIONES WHERE CODIGO=?");
				PreparedStatement account = prepareStatement("SELECT NOMBRE FROM CUENTAS WHERE CODIGO=?")) {
			for (Map.Entry<String, BigDecimal[]> entry : sums.entrySet()) {
				String[] key = entry.getKey().split("\t");
				BigDecimal[] sum = entry.getValue();
				SQLRow row = newRow();
				row.set("IMPUTACION", key[0]);
				row.set("NOMBRE", name(imputation, key[0]));
				row.set("CUENTA", key[1]);
				row.set("CNOMBRE", name(account, key[1]));
				row.set("DEBE", sum[0]);
				row.set("HABER", sum[1]);
				// SALDO is debit minus credit, for example 150 debit and 40 credit give 110.
				row.set("SALDO", sum[0].subtract(sum[1]));
				rows.add(row);
			}
		}
	}

	/**
	 * Returns null when the code has no row, and the report then shows an empty name.
	 */
	private static String name(PreparedStatement st, String code) throws SQLException {
		st.setObject(1, code);
		ResultSet rs = st.executeQuery();
		return rs.next() ? rs.getString(1) : null;
	}

	@Override
	public SQLRow nextRow() {
		return rows.poll();
	}
}
