package accounting;

import bd4.jdbc.DbSession;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;

/**
 * Ratios habituales sobre los balances abreviados del plan de 2007 (CALL NIC_CREAR_RATIOS), los que crea
 * NIC_CREAR_BALANCES (3 y 4): liquidez, tesorería, disponibilidad, endeudamiento, autonomía, rentabilidades y periodo
 * medio de cobro, con los epígrafes de sus fórmulas (RATIOSEPI). Las ratios se numeran tras la última que haya.
 */
public class NicRatioCreator extends DbSession {

	/** Ratios: nombre, fórmula y sus epígrafes (código=balance.grupo.epígrafe). */
	private static final String[][] RATIOS = {
		{ "Liquidez", "AC / PC", "AC=3.1.B", "PC=3.2.C" },
		{ "Tesorería", "(D + E) / PC", "D=3.1.B.III", "E=3.1.B.VII", "PC=3.2.C" },
		{ "Disponibilidad", "E / PC", "E=3.1.B.VII", "PC=3.2.C" },
		{ "Endeudamiento", "(PNC + PC) / PN", "PNC=3.2.B", "PC=3.2.C", "PN=3.2.A" },
		{ "Autonomía financiera", "PN / (PNC + PC)", "PN=3.2.A", "PNC=3.2.B", "PC=3.2.C" },
		{ "Rentabilidad económica (%)", "RE / (ANC + AC) * 100", "RE=4.2.A", "ANC=3.1.A", "AC=3.1.B" },
		{ "Rentabilidad financiera (%)", "RN / PN * 100", "RN=4.2.D", "PN=3.2.A" },
		{ "Periodo medio de cobro (días)", "D / V * 365", "D=3.1.B.III", "V=4.2.1" } };

	@Override
	public void executeBatch(XArray args) throws SQLException {
		try (PreparedStatement st = prepareStatement("SELECT COUNT FROM BALANCES WHERE CODIGO=3 OR CODIGO=4")) {
			ResultSet rs = st.executeQuery();
			if (!rs.next() || rs.getInt(1) < 2)
				throw new SQLException("Faltan los balances abreviados (3 y 4): se crean con NIC_CREAR_BALANCES.");
		}
		int code;
		try (PreparedStatement st = prepareStatement("SELECT MAX(CODIGO) FROM RATIOS")) {
			ResultSet rs = st.executeQuery();
			code = rs.next() ? rs.getInt(1) : 0;
		}
		try (PreparedStatement ratio = prepareStatement("INSERT INTO RATIOS (CODIGO,NOMBRE,FORMULA) VALUES (?,?,?)");
				PreparedStatement line = prepareStatement("INSERT INTO RATIOSEPI (RATIO,CODIGO,BALANCE,GRUPO,EPIGRAFE) VALUES (?,?,?,?,?)")) {
			for (String[] r : RATIOS) {
				ratio.setInt(1, ++code);
				ratio.setString(2, r[0]);
				ratio.setString(3, r[1]);
				ratio.executeUpdate();
				for (int i = 2; i < r.length; i++) {
					String[] epigraph = r[i].split("[=.]", 4);
					line.setInt(1, code);
					line.setString(2, epigraph[0]);
					line.setInt(3, Integer.parseInt(epigraph[1]));
					line.setString(4, epigraph[2]);
					line.setString(5, epigraph[3]);
					line.executeUpdate();
				}
			}
		}
	}
}
