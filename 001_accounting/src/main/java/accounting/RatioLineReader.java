package accounting;

import bd4.jdbc.DbSession;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowReader;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Saldo de un epígrafe de balance (CALL UTBALANCES (balance, grupo, epígrafe, desde, hasta, ...)): SALDO entre las
 * fechas, según los apuntes sin los de regularización y cierre (conceptos 2 y 3); SALDO1 y SALDO2, los de los dos
 * ejercicios anteriores (CUENTAS.DEBEANT/HABERANT y DEBEANT2/HABERANT2). Un epígrafe de tipo 'C' suma sus cuentas
 * (BALEPICU), uno de tipo 'A' sus hijos y uno de tipo 'F' sus sumandos (BALEPISUM, restando los que empiezan por '-').
 * El grupo 1 toma los saldos deudores y el 2 los acreedores; SOLOPOS deja a cero los negativos y SOLOACT los de los
 * ejercicios anteriores. Los tres indicadores que siguen a las fechas no cambian el cálculo: el código no muestra su uso.
 */
public class RatioLineReader extends SQLRowReader {

	private static final SQLRowType ROW_TYPE = new SQLRowType();
	private static final String[] COLUMNS = { "SALDO", "SALDO1", "SALDO2" };

	static {
		for (String c : COLUMNS)
			ROW_TYPE.add(c, Types.DECIMAL);
	}

	private SQLRow result;
	private XDate from, to;

	public RatioLineReader() {
		setRowType(ROW_TYPE);
	}

	public void setParent(DbSession parent) {
		shareConnection(parent);
	}

	@Override
	public void setParams(XArray params) throws SQLException {
		from = params.getDate(3);
		to = params.getDate(4);
		result = newRow();
		BigDecimal[] value = epigraph(params.getInteger(0), params.getString(1), params.getString(2));
		for (int i = 0; i < 3; i++)
			result.set(COLUMNS[i], value[i]);
	}

	@Override
	public SQLRow nextRow() {
		SQLRow row = result;
		result = null;
		return row;
	}

	private BigDecimal[] epigraph(Integer balance, String group, String code) throws SQLException {
		BigDecimal[] sum = { Constants.ZERO, Constants.ZERO, Constants.ZERO };
		String type;
		boolean onlyPositive, onlyCurrent;
		try (PreparedStatement st = prepareStatement("SELECT TIPO,SOLOPOS,SOLOACT FROM BALANEPI WHERE BALANCE=? AND GRUPO=? AND EPIGRAFE=?")) {
			ResultSet rs = query(st, balance, group, code);
			if (!rs.next())
				throw new SQLException("No existe el epígrafe: " + balance + "." + group + "." + code);
			type = rs.getString(1);
			onlyPositive = rs.getBoolean(2);
			onlyCurrent = rs.getBoolean(3);
		}
		String parts = switch (type) {
			case "C" -> "SELECT CUENTA FROM BALEPICU WHERE BALANCE=? AND GRUPO=? AND EPIGRAFE=?";
			case "A" -> "SELECT EPIGRAFE FROM BALANEPI WHERE BALANCE=? AND GRUPO=? AND PADRE=?";
			case "F" -> "SELECT SUMANDO FROM BALEPISUM WHERE BALANCE=? AND GRUPO=? AND EPIGRAFE=?";
			default -> null;
		};
		if (parts != null)
			try (PreparedStatement st = prepareStatement(parts)) {
				ResultSet rs = query(st, balance, group, code);
				while (rs.next()) {
					String part = rs.getString(1);
					boolean minus = part.startsWith("-");
					BigDecimal[] v = type.equals("C") ? account(part, group.equals("1")) : epigraph(balance, group, minus ? part.substring(1) : part);
					for (int i = 0; i < 3; i++)
						sum[i] = minus ? sum[i].subtract(v[i]) : sum[i].add(v[i]);
				}
			}
		for (int i = 0; i < 3; i++)
			if (onlyPositive && sum[i].signum() < 0 || onlyCurrent && i > 0)
				sum[i] = Constants.ZERO;
		return sum;
	}

	/** Saldos de una cuenta (y sus subcuentas), deudor o acreedor. */
	private BigDecimal[] account(String account, boolean debit) throws SQLException {
		BigDecimal[] saldo = { Constants.ZERO, Constants.ZERO, Constants.ZERO };
		try (PreparedStatement st = prepareStatement("SELECT ESDEBE,VALOR,CONCEP FROM APUNTES WHERE CUENTA>=? AND CUENTA<? AND FECHA>=? AND FECHA<=?")) {
			ResultSet rs = query(st, account, account.substring(0, account.length() - 1) + (char) (account.charAt(account.length() - 1) + 1), from, to);
			while (rs.next()) {
				int concept = rs.getInt(3);
				if (concept != 2 && concept != 3)
					saldo[0] = rs.getBoolean(1) == debit ? saldo[0].add(rs.getBigDecimal(2)) : saldo[0].subtract(rs.getBigDecimal(2));
			}
		}
		try (PreparedStatement st = prepareStatement("SELECT DEBEANT-HABERANT,DEBEANT2-HABERANT2 FROM CUENTAS WHERE CODIGO=?")) {
			ResultSet rs = query(st, account);
			if (rs.next())
				for (int i = 1; i < 3; i++)
					saldo[i] = debit ? rs.getBigDecimal(i) : rs.getBigDecimal(i).negate();
		}
		return saldo;
	}

	private static ResultSet query(PreparedStatement st, Object... values) throws SQLException {
		for (int i = 0; i < values.length; i++)
			st.setObject(i + 1, values[i]);
		return st.executeQuery();
	}
}
