package accounting;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Cargo en el banco de cheques y pagarés emitidos (TALONARIO_CARGAR): CALL TALONARIO_CARGAR (banco, fecha de cargo,
 * talones), cada talón (tipo, serie, número). Sus pagos quedan pagados; si su emisión tuvo asiento, el cargo tiene el
 * suyo: la contrapartida de la emisión al debe y la cuenta del banco al haber.
 */
public class ChequeCharge extends PaymentLedger {

	@Override
	public void executeBatch(XArray args) throws SQLException {
		Integer bank = args.getInteger(0);
		XDate date = args.getDate(1);
		for (Object o : args.getArray(2)) {
			XArray talon = (XArray) o;
			XArray key = XArray.valueOf(talon.get(0), bank, talon.get(1), talon.get(2));
			Object[] row = loadTalon(key, "FCARGO,ASIENTOEMI,CONTRAP,CONCEP,IMPORTE");
			if (row[0] != null)
				throw new SQLException("El cheque o pagaré " + key.get(3) + " ya está cargado.");
			Integer entry = null;
			if (row[1] != null) {
				String bankAccount = accountOf("B", bank), document = String.valueOf(key.get(3));
				entry = newEntry(date);
				addLine((String) row[2], (Integer) row[3], document, bankAccount, true, (BigDecimal) row[4]);
				addLine(bankAccount, (Integer) row[3], document, (String) row[2], false, (BigDecimal) row[4]);
			}
			try (PreparedStatement st = talonStatement("UPDATE TALONARIO SET FCARGO=?,ASIENTOCAR=?", key)) {
				st.setObject(1, date);
				st.setObject(2, entry);
				st.executeUpdate();
			}
			for (Object[] p : talonPayments(key))
				setPayment(p, "2", date, bank);
		}
	}
}
