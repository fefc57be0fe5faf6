package accounting;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowReader;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import lib.util.XArray;

/**
 * Cuentas raíz del plan general de contabilidad de 2007 (CALL NIC_CREAR_CUENTAS_RAIZ): crea las cuentas de 1 a 4 cifras
 * que faltan en el plan por encima de sus cuentas (las que acumulan sus sumas, EntryAccumulator), p. ej. tras pasar las
 * cuentas al plan nuevo (NIC_EQUIV_CUENTAS). Los grupos y subgrupos toman su nombre del cuadro de cuentas del plan; las
 * demás, el de la cuenta por la que se crean. Devuelve una fila por cuenta creada. Las sumas de las cuentas creadas
 * quedan a cero hasta rehacer los acumulados (RECOVER_CONT).
 */
public class NicRootAccountCreator extends SQLRowReader {

	/** Cuadro de cuentas: grupos y subgrupos (código seguido del nombre). */
	private static final String[] PGC = { "1Financiación básica", "10Capital", "11Reservas y otros instrumentos de patrim.",
		"12Resultados pendientes de aplicación", "13Subvenciones, donaciones y ajustes", "14Provisiones",
		"15Deudas a l/p con caract. especiales", "16Deudas a l/p con partes vinculadas", "17Deudas a l/p por préstamos y otros",
		"18Pasivos por fianzas y garantías a l/p", "19Situaciones transitorias de financiación", "2Activo no corriente",
		"20Inmovilizaciones intangibles", "21Inmovilizaciones materiales", "22Inversiones inmobiliarias",
		"23Inmovilizaciones materiales en curso", "24Inversiones financieras a l/p vinculadas", "25Otras inversiones financieras a l/p",
		"26Fianzas y depósitos constituidos a l/p", "28Amortización acumulada del inmovilizado", "29Deterioro de valor de activos no corr.",
		"3Existencias", "30Comerciales", "31Materias primas", "32Otros aprovisionamientos", "33Productos en curso",
		"34Productos semiterminados", "35Productos terminados", "36Subproductos, residuos y materiales rec.",
		"39Deterioro de valor de las existencias", "4Acreedores y deudores por op. comerc.", "40Proveedores",
		"41Acreedores varios", "43Clientes", "44Deudores varios", "46Personal", "47Administraciones públicas",
		"48Ajustes por periodificación", "49Deterioro de créditos comerciales", "5Cuentas financieras",
		"50Empréstitos y otras emisiones a c/p", "51Deudas a c/p con partes vinculadas", "52Deudas a c/p por préstamos y otros",
		"53Inversiones financieras a c/p vinculadas", "54Otras inversiones financieras a c/p", "55Otras cuentas no bancarias",
		"56Fianzas, depósitos y periodific. c/p", "57Tesorería", "58Activos no corrientes mantenidos venta",
		"59Deterioro de inversiones financieras c/p", "6Compras y gastos", "60Compras", "61Variación de existencias",
		"62Servicios exteriores", "63Tributos", "64Gastos de personal", "65Otros gastos de gestión", "66Gastos financieros",
		"67Pérdidas de activos no corrientes", "68Dotaciones para amortizaciones", "69Pérdidas por deterioro y otras dotac.",
		"7Ventas e ingresos", "70Ventas de mercaderías, producción, etc.", "71Variación de existencias",
		"73Trabajos realizados para la empresa", "74Subvenciones, donaciones y legados", "75Otros ingresos de gestión",
		"76Ingresos financieros", "77Beneficios de activos no corrientes", "79Excesos y aplicaciones de provisiones",
		"8Gastos imputados al patrimonio neto", "9Ingresos imputados al patrimonio neto" };

	private final ArrayDeque<SQLRow> rows = new ArrayDeque<>();

	public NicRootAccountCreator() {
		defineRowType("CODIGO CHAR,NOMBRE CHAR");
	}

	@Override
	public void setParams(XArray args) throws SQLException {
		// Rows from an earlier call are dropped, so only the accounts created by this call are
		// returned.
		rows.clear();
		Map<String, String> pgc = new HashMap<>();
		for (String entry : PGC) {
			// A digit in second place marks a two-digit subgroup: "10Capital" gives code 10 and
			// the name Capital.
			int digits = Character.isDigit(entry.charAt(1)) ? 2 : 1;
			pgc.put(entry.substring(0, digits), entry.substring(digits));
		}
		TreeMap<String, String> accounts = new TreeMap<>();
		try (PreparedStatement st = prepareStatement("SELECT CODIGO,NOMBRE FROM CUENTAS ORDER BY CODIGO")) {
			ResultSet rs = st.executeQuery();
			while (rs.next())
				accounts.put(rs.getString(1), rs.getString(2));
		}
		try (PreparedStatement insert = prepareStatement("INSERT INTO CUENTAS (CODIGO,NOMBRE,NIVEL) VALUES (?,?,?)")) {
			// Loops over a copy because new codes are added to accounts inside the loop.
			for (Map.Entry<String, String> account : new TreeMap<>(accounts).entrySet())
				for (int n = 1; n <= 4 && n < account.getKey().length(); n++) {
					String code = account.getKey().substring(0, n);
					// Existing codes, and those created earlier in this call, are skipped, so each
					// code is inserted only once.
					if (accounts.containsKey(code))
						continue;
					// Codes missing from the table take the name of the first account, in code
					// order, that needs them.
					String name = pgc.getOrDefault(code, account.getValue());
					insert.setString(1, code);
					insert.setString(2, name);
					// The level is the length of the code.
					insert.setInt(3, n);
					insert.executeUpdate();
					accounts.put(code, name);
					SQLRow row = newRow();
					row.set("CODIGO", code);
					row.set("NOMBRE", name);
					rows.add(row);
				}
		}
	}

	@Override
	public SQLRow nextRow() {
		return rows.poll();
	}
}
