package accounting;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowReader;

import java.sql.SQLException;

import lib.util.XArray;

/**
 * Saldo de un epígrafe de balance (CALL UTBALANCES_SALDO (balance, grupo, epígrafe, desde, hasta, anterior)): una
 * fila con SALDO, el del epígrafe entre las fechas o, si anterior es cierto, el del ejercicio anterior, como los
 * calcula CALL UTBALANCES (RatioLineReader).
 */
public class RatioLineBalance extends SQLRowReader {

	private SQLRow result;

	public RatioLineBalance() {
		defineRowType("SALDO DECIMAL");
	}

	@Override
	public void setParams(XArray args) throws SQLException {
		RatioLineReader reader = new RatioLineReader();
		reader.setParent(this);
		// Only the first five arguments go on to RatioLineReader, with the three trailing flags
		// fixed. The sixth argument is read here instead.
		reader.setParams(XArray.valueOf(args.get(0), args.get(1), args.get(2), args.get(3), args.get(4), false, false, true));
		// The sixth argument is optional. If it is missing, null or false, the current balance is
		// returned.
		boolean previous = args.size() > 5 && Boolean.TRUE.equals(args.getBoolean(5));
		result = newRow();
		// Only the first row of the reader is used. SALDO1 holds the previous year's balance.
		result.set("SALDO", reader.nextRow().get(previous ? "SALDO1" : "SALDO"));
	}

	@Override
	public SQLRow nextRow() {
		// Single-row result: the first call returns it and later calls return null until the next
		// setParams.
		SQLRow row = result;
		result = null;
		return row;
	}
}
