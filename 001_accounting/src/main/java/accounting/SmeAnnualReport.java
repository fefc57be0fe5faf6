package accounting;

import bd4.jdbc.SQLRow;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.TreeMap;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Datos de la memoria de PYMES (CALL MEMORIA_PYMES): una fila por dato (CLAVE, VALOR) de las notas que imprime
 * MemoriaNotes. El texto de la actividad identifica a la empresa (GET_EMPRESA); los importes son saldos de cuentas del
 * ejercicio (sin regularización ni cierre) y, en la clave terminada en "_ANT", del anterior (DEBEANT y HABERANT): los
 * acreedores en positivo en las claves de patrimonio, resultados e ingresos. Los movimientos del inmovilizado y su
 * amortización separan la apertura (concepto 1) de las entradas y salidas del ejercicio. Las claves que no se pueden
 * sacar de las cuentas (aplicación del resultado, deterioros, vencimientos...) no se dan.
 */
public class SmeAnnualReport extends SumsAndBalancesReport {

	/** Importes: saldo deudor (D) o acreedor (H), clave y cuentas (las que llevan '-' restan). */
	private static final String[] AMOUNTS = { "H|SaldoPerdidasGanancias|6,7", "H|Remanente|120", "H|ReservasVoluntarias|113",
		"H|TotalBasesReparto|6,7,120,113", "H|MfpCapital|100,101,102,103,104", "H|MfpPrimaEmision|110", "H|MfpReservas|112,113,114,115,119",
		"H|MfpPatrimonio|108,109", "H|MfpResultAnt|120,121", "H|MfpOtrasAport|118", "H|MfpResultado|129,6,7", "H|MfpDividendoCta|557",
		"H|MfpTotal|10,110,112,113,114,115,119,118,120,121,129,557,6,7", "H|IBResultAntesImpuestos|6,7,-630", "D|HPDeudoraIva|4700",
		"D|HPDeudoraSubven|4708", "D|HPDeudoraDevol|4709", "H|HPAcreedoraIva|4750", "H|HPAcreedoraReten|4751", "H|HPAcreedoraImpSoc|4752",
		"H|HPAcreedoraSubven|4758", "H|VentasMercaderias|700", "H|PrestacionServicios|705", "H|CifraNegociosTotal|700,705",
		"D|ComprasMercaderias|600", "D|ComprasOtrosAprov|601,602", "D|VariacionExistencias|61", "D|TrabajosOtrasEmpr|607",
		"D|AprovisionTotal|600,601,602,607,61", "D|SeguridadSocial|642" };
	/** Movimientos: prefijo de las claves, cuentas, saldo deudor (D) o acreedor (H) y nombres de los aumentos y las bajas. */
	private static final String[] MOVEMENTS = { "InmovInt|20|D|Entradas|Salidas", "AmorInmovInt|280|H|Dotaciones|Dismi",
		"InmovMat|21|D|Entradas|Salidas", "AmorInmovMat|281|H|Dotaciones|Dismi", "InvInmob|22|D|Entradas|Salidas",
		"AmorInvInmob|282|H|Dotaciones|Dismi" };

	public SmeAnnualReport() {
		defineRowType("CLAVE CHAR,VALOR CHAR");
	}

	@Override
	public void setParams(XArray args) throws SQLException {
		// Cleared first so that calling setParams again does not keep rows from an earlier call.
		rows.clear();
		PeriodLimits limits = new PeriodLimits();
		limits.setParent(this);
		XDate from = limits.dateAt(0), to = limits.dateAt(12);
		CompanyInfo company = new CompanyInfo();
		company.shareConnection(this);
		SQLRow data = company.loadCompany();
		String nif = (String) data.get("DNICIF"), city = (String) data.get("POBLACION");
		// A missing NIF or town drops its clause, giving "NAME, con NIF X, con domicilio en Y." or
		// just "NAME.".
		add("TextoActividad", data.get("NOMBRE") + (nif == null ? "" : ", con NIF " + nif) + (city == null ? "" : ", con domicilio en " + city) + ".");
		// current holds the debit balance of each account with lines in the period. previous holds
		// DEBEANT minus HABERANT for each account at the account-length level.
		TreeMap<String, BigDecimal> current = balances(from, to), previous = new TreeMap<>();
		try (PreparedStatement st = prepareStatement("SELECT CODIGO,DEBEANT,HABERANT FROM CUENTAS ORDER BY NIVEL,CODIGO INDEX NIVEL=?")) {
			st.setInt(1, limits.accountLength());
			ResultSet rs = st.executeQuery();
			while (rs.next())
				previous.put(rs.getString(1), rs.getBigDecimal(2).subtract(rs.getBigDecimal(3)));
		}
		for (String amount : AMOUNTS) {
			String[] a = amount.split("\\|");
			// Each key gets its current value and its "_ANT" value. Both are signed to the key's
			// side. Example for "6,7,-630": with 6 at 800 (of which 630 is 100) and 7 at -1000,
			// the total is 800 - 1000 - 100 = -300, which gives 300 on the H side.
			add(a[1], signed(a[0], total(current, a[2])));
			add(a[1] + "_ANT", signed(a[0], total(previous, a[2])));
		}
		// Per movement, column 0 holds the opening (concept 1) as a debit balance, column 1 the
		// debit lines and column 2 the credit lines.
		BigDecimal[][] moves = new BigDecimal[MOVEMENTS.length][];
		for (int i = 0; i < moves.length; i++)
			moves[i] = new BigDecimal[] { ZERO, ZERO, ZERO };
		try (PreparedStatement st = lines(from, to)) {
			ResultSet rs = st.executeQuery();
			while (rs.next())
				for (int i = 0; i < MOVEMENTS.length; i++)
					if (rs.getString(1).startsWith(MOVEMENTS[i].split("\\|")[1]) && !excluded(rs.getInt(4))) {
						BigDecimal value = rs.getBigDecimal(3);
						int column = rs.getInt(4) == 1 ? 0 : rs.getBoolean(2) ? 1 : 2;
						// Only the opening is netted by sign. The other two columns add plain
						// amounts.
						moves[i][column] = moves[i][column].add(column == 0 && !rs.getBoolean(2) ? value.negate() : value);
					}
		}
		for (int i = 0; i < MOVEMENTS.length; i++) {
			String[] m = MOVEMENTS[i].split("\\|");
			boolean debit = m[2].equals("D");
			// For an H-side account such as amortization, credits are increases and debits are
			// decreases.
			BigDecimal opening = signed(m[2], moves[i][0]), up = moves[i][debit ? 1 : 2], down = moves[i][debit ? 2 : 1];
			add(m[0] + "Inicio", opening);
			add(m[0] + m[3], up);
			add(m[0] + m[4], down);
			// Example: opening 10000, entries 2000 and disposals 500 give a final of 11500.
			add(m[0] + "Final", opening.add(up).subtract(down));
			add(m[0] + "Final_ANT", signed(m[2], total(previous, m[1])));
		}
	}

	/** El saldo deudor como saldo del lado indicado. */
	private static BigDecimal signed(String side, BigDecimal debitBalance) {
		return side.equals("D") ? debitBalance : debitBalance.negate();
	}

	@Override
	protected void add(Object... values) {
		// VALOR is CHAR, so amounts are stored as plain text without an exponent: 1E+3 becomes
		// "1000".
		super.add(values[0], values[1] instanceof BigDecimal amount ? amount.toPlainString() : values[1]);
	}
}
