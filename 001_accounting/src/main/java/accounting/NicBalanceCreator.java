package accounting;

import bd4.jdbc.DbSession;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lib.util.XArray;

/**
 * Balances abreviados del plan general de contabilidad de 2007 (CALL NIC_CREAR_BALANCES): el balance de situación
 * (3: activo, patrimonio neto y pasivo) y la cuenta de pérdidas y ganancias (4, en el grupo 2: los ingresos suman y los
 * gastos restan), con sus epígrafes, las cuentas de cada epígrafe y los sumandos de los resultados. Un código de la
 * definición se asigna con la cuenta del plan de la empresa que lo tiene o, si no existe, con las cuentas más cortas
 * que empiezan por él; los que no tienen cuentas no se asignan. Los modelos normales (1 y 2) no se crean: el código no
 * muestra sus epígrafes. No se crean si ya existe
 * alguno de los dos.
 */
public class NicBalanceCreator extends DbSession {

	/** Epígrafes: balance, grupo, epígrafe (el padre es lo que hay antes del último punto), tipo, nombre y cuentas o sumandos. */
	private static final String[] EPIGRAPHS = { "3|1|A|A|A) ACTIVO NO CORRIENTE|",
		"3|1|A.I|C|I. Inmovilizado intangible|20,280,290", "3|1|A.II|C|II. Inmovilizado material|21,23,281,291",
		"3|1|A.III|C|III. Inversiones inmobiliarias|22,282,292",
		"3|1|A.IV|C|IV. Inversiones en empresas del grupo y asociadas a largo plazo|24,293",
		"3|1|A.V|C|V. Inversiones financieras a largo plazo|25,26,297,298", "3|1|A.VI|C|VI. Activos por impuesto diferido|474",
		"3|1|B|A|B) ACTIVO CORRIENTE|", "3|1|B.I|C|I. Activos no corrientes mantenidos para la venta|580,581,582,583,584,599",
		"3|1|B.II|C|II. Existencias|30,31,32,33,34,35,36,39,407",
		"3|1|B.III|C|III. Deudores comerciales y otras cuentas a cobrar|43,44,460,470,471,472,490",
		"3|1|B.IV|C|IV. Inversiones en empresas del grupo y asociadas a corto plazo|53",
		"3|1|B.V|C|V. Inversiones financieras a corto plazo|54,565,566,597,598", "3|1|B.VI|C|VI. Periodificaciones a corto plazo|480,567",
		"3|1|B.VII|C|VII. Efectivo y otros activos líquidos equivalentes|57", "3|2|A|A|A) PATRIMONIO NETO|",
		"3|2|A.1|A|A-1) Fondos propios|", "3|2|A.1.I|C|I. Capital|100,101,102,103,104", "3|2|A.1.II|C|II. Prima de emisión|110",
		"3|2|A.1.III|C|III. Reservas|112,113,114,115,119", "3|2|A.1.IV|C|IV. (Acciones y participaciones en patrimonio propias)|108,109",
		"3|2|A.1.V|C|V. Resultados de ejercicios anteriores|120,121", "3|2|A.1.VI|C|VI. Otras aportaciones de socios|118",
		"3|2|A.1.VII|C|VII. Resultado del ejercicio|129,6,7", "3|2|A.1.VIII|C|VIII. (Dividendo a cuenta)|557",
		"3|2|A.2|C|A-2) Ajustes por cambios de valor|133,134,137", "3|2|A.3|C|A-3) Subvenciones, donaciones y legados recibidos|130,131,132",
		"3|2|B|A|B) PASIVO NO CORRIENTE|", "3|2|B.I|C|I. Provisiones a largo plazo|14",
		"3|2|B.II|C|II. Deudas a largo plazo|15,17,180,185,189", "3|2|B.III|C|III. Deudas con empresas del grupo y asociadas a largo plazo|16",
		"3|2|B.IV|C|IV. Pasivos por impuesto diferido|479", "3|2|B.V|C|V. Periodificaciones a largo plazo|181",
		"3|2|C|A|C) PASIVO CORRIENTE|", "3|2|C.I|C|I. Pasivos vinculados con activos no corrientes mantenidos para la venta|585,586,587,588,589",
		"3|2|C.II|C|II. Provisiones a corto plazo|499,529", "3|2|C.III|C|III. Deudas a corto plazo|50,52,551,555,560,561",
		"3|2|C.IV|C|IV. Deudas con empresas del grupo y asociadas a corto plazo|51",
		"3|2|C.V|C|V. Acreedores comerciales y otras cuentas a pagar|40,41,465,466,475,476,477",
		"3|2|C.VI|C|VI. Periodificaciones a corto plazo|485,568",
		"4|2|1|C|1. Importe neto de la cifra de negocios|70",
		"4|2|2|C|2. Variación de existencias de productos terminados y en curso|71,6930,7930",
		"4|2|3|C|3. Trabajos realizados por la empresa para su activo|73",
		"4|2|4|C|4. Aprovisionamientos|60,61,6931,6932,6933,7931,7932,7933", "4|2|5|C|5. Otros ingresos de explotación|740,747,75",
		"4|2|6|C|6. Gastos de personal|64", "4|2|7|C|7. Otros gastos de explotación|62,631,634,636,639,65,694,695,794,7954",
		"4|2|8|C|8. Amortización del inmovilizado|68",
		"4|2|9|C|9. Imputación de subvenciones de inmovilizado no financiero y otras|746",
		"4|2|10|C|10. Excesos de provisiones|7951,7952,7955",
		"4|2|11|C|11. Deterioro y resultado por enajenaciones del inmovilizado|670,671,672,690,691,692,770,771,772,790,791,792",
		"4|2|A|F|A) RESULTADO DE EXPLOTACIÓN|1,2,3,4,5,6,7,8,9,10,11", "4|2|12|C|12. Ingresos financieros|760,761,762,767,769",
		"4|2|13|C|13. Gastos financieros|660,661,662,664,665,669",
		"4|2|14|C|14. Variación de valor razonable en instrumentos financieros|663,763", "4|2|15|C|15. Diferencias de cambio|668,768",
		"4|2|16|C|16. Deterioro y resultado por enajenaciones de instrumentos financieros|666,667,673,675,696,697,698,699,766,773,775,796,797,798,799",
		"4|2|B|F|B) RESULTADO FINANCIERO|12,13,14,15,16", "4|2|C|F|C) RESULTADO ANTES DE IMPUESTOS|A,B",
		"4|2|17|C|17. Impuestos sobre beneficios|630,633,638", "4|2|D|F|D) RESULTADO DEL EJERCICIO|C,17" };

	@Override
	public void executeBatch(XArray args) throws SQLException {
		try (PreparedStatement exists = prepareStatement("SELECT CODIGO FROM BALANCES WHERE CODIGO=3 OR CODIGO=4")) {
			if (exists.executeQuery().next())
				throw new SQLException("Ya existe el balance abreviado (3) o la cuenta de pérdidas y ganancias abreviada (4).");
		}
		try (PreparedStatement balance = prepareStatement("INSERT INTO BALANCES (CODIGO,NOMBRE,GRUPO1,GRUPO2) VALUES (?,?,?,?)");
				PreparedStatement epigraph = prepareStatement("INSERT INTO BALANEPI (BALANCE,GRUPO,EPIGRAFE,PADRE,LINEA,TIPO,NOMBRE) VALUES (?,?,?,?,?,?,?)");
				PreparedStatement account = prepareStatement("INSERT INTO BALEPICU (BALANCE,GRUPO,EPIGRAFE,CUENTA) VALUES (?,?,?,?)");
				PreparedStatement term = prepareStatement("INSERT INTO BALEPISUM (BALANCE,GRUPO,EPIGRAFE,SUMANDO) VALUES (?,?,?,?)")) {
			insert(balance, 3, "Balance abreviado", "Activo", "Patrimonio neto y pasivo");
			insert(balance, 4, "Pérdidas y ganancias abreviada", null, "Cuenta de pérdidas y ganancias");
			int line = 0;
			for (String definition : EPIGRAPHS) {
				String[] e = definition.split("\\|", -1);
				int dot = e[2].lastIndexOf('.');
				insert(epigraph, Integer.valueOf(e[0]), e[1], e[2], dot < 0 ? null : e[2].substring(0, dot), ++line, e[3], e[4]);
				for (String part : e[5].isEmpty() ? new String[0] : e[5].split(","))
					if (e[3].equals("F"))
						insert(term, Integer.valueOf(e[0]), e[1], e[2], part);
					else
						for (String code : accounts(part))
							insert(account, Integer.valueOf(e[0]), e[1], e[2], code);
			}
		}
	}

	/** La cuenta del código o, si no existe, las más cortas de las que empiezan por él. */
	private List<String> accounts(String prefix) throws SQLException {
		List<String> found = new ArrayList<>();
		try (PreparedStatement st = prepareStatement("SELECT CODIGO FROM CUENTAS ORDER BY CODIGO INDEX CODIGO>?")) {
			st.setString(1, prefix);
			ResultSet rs = st.executeQuery();
			while (rs.next() && rs.getString(1).startsWith(prefix)) {
				String code = rs.getString(1);
				if (!found.isEmpty() && code.length() > found.get(0).length())
					continue;
				if (!found.isEmpty() && code.length() < found.get(0).length())
					found.clear();
				found.add(code);
			}
		}
		return found;
	}

	private static void insert(PreparedStatement st, Object... values) throws SQLException {
		for (int i = 0; i < values.length; i++)
			st.setObject(i + 1, values[i]);
		st.executeUpdate();
	}
}
