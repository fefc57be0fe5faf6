package accounting;

import bd4.jdbc.SQLRow;
import bd4.jdbc.TypedDbSession;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;
import lib.util.XMap;

/**
 * Procedimiento IVA_DIFERIDO (REP o SOP, registrar asiento, año, serie y número del registro diferido, año, serie y
 * número del registro nuevo, fecha de registro): finaliza un IVA diferido (registro de una serie de tipo D) dando
 * de alta, como el formulario (FRM_IVA, VatRegister), un registro en la serie indicada con sus mismos datos e
 * importes, la fecha dada y la referencia al diferido (DIFANYO, DIFSERIE, DIFNUMERO). Sin número, se numera el
 * siguiente de la serie. Devuelve el número del registro nuevo.
 */
public class DeferredVat extends TypedDbSession {

	private SQLRow result;

	public DeferredVat() {
		defineRowType("NUMERO INTEGER");
	}

	@Override
	public void executeBatch(XArray args) throws SQLException {
		String op = args.getString(0);
		// op is checked before it is concatenated into table names, so only IVAREP/IVASOP and
		// IVASREP/IVASSOP can be reached.
		if (!"REP".equals(op) && !"SOP".equals(op))
			throw new SQLException("Registro de IVA no válido: " + op);
		String table = "IVA" + op;
		XMap values = new XMap();
		// Reads year-serie.number and is used only in error messages.
		String key = args.get(2) + "-" + args.get(3) + "." + args.get(4);
		try (PreparedStatement st = prepareStatement("SELECT * FROM " + table + " WHERE ANYO=? AND SERIE=? AND NUMERO=?");
				PreparedStatement type = prepareStatement("SELECT TIPOFAC FROM IVAS" + op + " WHERE CODIGO=?");
				PreparedStatement done = prepareStatement("SELECT ANYO,SERIE,NUMERO FROM " + table + " WHERE DIFANYO=? AND DIFSERIE=? AND DIFNUMERO=?")) {
			// Arguments 2 to 4, the deferred record's year, serie and number, bind both the lookup
			// and the check for a record already pointing to it.
			for (int i = 1; i <= 3; i++) {
				st.setObject(i, args.get(i + 1));
				done.setObject(i, args.get(i + 1));
			}
			ResultSet rs = st.executeQuery();
			if (!rs.next())
				throw new SQLException("No existe el registro de IVA " + key + ".");
			// Every column is copied, so the new record keeps the same data and amounts. The keys,
			// date and entry are overwritten below.
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
				values.put(rs.getMetaData().getColumnName(i), rs.getObject(i));
			type.setObject(1, args.get(3));
			rs = type.executeQuery();
			// Fails unless the serie exists and its TIPOFAC is D.
			if (!rs.next() || !"D".equals(rs.getString(1)))
				throw new SQLException("El registro de IVA " + key + " no es de IVA diferido.");
			rs = done.executeQuery();
			// A deferred record can be finished only once: any record already referring to it
			// stops the insert.
			if (rs.next())
				throw new SQLException("El IVA diferido " + key + " ya está finalizado en el registro " + rs.getObject(1) + "-" + rs.getObject(2)
					+ "." + rs.getObject(3) + ".");
		}
		values.put("DIFANYO", args.get(2));
		values.put("DIFSERIE", args.get(3));
		values.put("DIFNUMERO", args.get(4));
		values.put("ANYO", args.get(5));
		values.put("SERIE", args.get(6));
		values.put("NUMERO", args.get(7));
		values.put("FECHAREG", args.get(8));
		// Cleared so the new record does not carry the deferred record's journal entry.
		values.put("ASIENTO", null);
		try (VatRegister register = new VatRegister()) {
			register.shareConnection(this);
			// Only a Boolean TRUE in args.get(1) asks for an entry; null or anything else counts
			// as false.
			register.run(XArray.valueOf("INSERT", table, values, XArray.valueOf(Boolean.TRUE.equals(args.get(1)), false, false)));
			result = newRow();
			result.set("NUMERO", register.nextRow().get("NUMERO"));
		}
	}

	@Override
	public SQLRow nextRow() {
		// There is a single result row, so the second call returns null.
		SQLRow row = result;
		result = null;
		return row;
	}
}
