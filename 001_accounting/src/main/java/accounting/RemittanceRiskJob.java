package accounting;

import bd4.jdbc.SQLRow;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Actualización de riesgos (CALL REMESAS_ACT_RIESGOS (fecha)): los efectos remesados cuyo vencimiento más los días
 * de riesgo del banco (BANCOS.RDIAS) no pasa de la fecha se dan por cobrados en su vencimiento, como
 * REMESAS_EF_ALCOBRO. Devuelve el número de efectos cobrados.
 */
public class RemittanceRiskJob extends RemittanceBillsForCollection {

	private SQLRow result;

	public RemittanceRiskJob() {
		defineRowType("COBROS INTEGER");
	}

	@Override
	public void executeBatch(XArray args) throws SQLException {
		XDate limit = (XDate) args.get(0);
		List<Object[]> due = new ArrayList<>();
		try (Statement st = createStatement()) {
			// Every remitted bill of every remittance is read. The due-date test needs each bank's
			// RDIAS, so it is done below in Java.
			ResultSet rs = st.executeQuery("SELECT REMESA,COBRO,C.FECHAVEN,B.RDIAS FROM COBROSREM,COBROS C,REMESAS R,BANCOS B"
					+ " WHERE COBRO=C.CODIGO AND REMESA=R.CODIGO AND R.BANCO=B.CODIGO AND C.SITUACION='1' ORDER BY REMESA,COBRO");
			while (rs.next()) {
				GregorianCalendar calendar = new GregorianCalendar();
				calendar.setTime(rs.getDate("C.FECHAVEN"));
				// Adds calendar days with month rollover: a bill due on the 28th of a 30-day month
				// with RDIAS 5 reaches the 3rd of the next month.
				calendar.add(GregorianCalendar.DAY_OF_MONTH, rs.getInt("B.RDIAS"));
				if (new XDate(calendar).compareTo(limit) <= 0)
					due.add(new Object[] {rs.getObject("REMESA"), rs.getObject("COBRO"), rs.getObject("C.FECHAVEN")});
			}
		}
		for (Object[] bill : due)
			collect((Integer) bill[0], (Integer) bill[1], (XDate) bill[2]);
		result = newRow();
		result.set("COBROS", due.size());
	}

	@Override
	public SQLRow nextRow() throws SQLException {
		SQLRow row = result;
		result = null;
		return row;
	}
}
