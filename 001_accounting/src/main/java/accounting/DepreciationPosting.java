package accounting;

import bd4.jdbc.SQLRow;
import bd4.jdbc.TypedDbSession;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import lib.util.XArray;

/**
 * Realiza la amortización del ejercicio (CALL AMORTIZ_REALIZAR (generar asientos)): la de cada ficha hasta el fin del
 * ejercicio (PARCONT.FECHA12), calculada por DepreciationCalculator, queda en una línea (AMORLIN: fecha fin, factor
 * e importe), se suma a la amortización acumulada de la ficha y la ficha queda amortizada hasta esa fecha
 * (AMORTIZ.FECHAFIN). Con asientos, cada línea lleva el suyo (JournalEntry, JournalLine): la dotación (CUDOTAC) al
 * debe y la amortización acumulada (CUAMACU) al haber, con las cuentas de la ficha o, si no las tiene, las de la
 * configuración (PARAMORTIZ), y el concepto de la configuración. Una fila por ficha: FICHA (tipo/código), FECHA,
 * IMPORTE y ASIENTO.
 */
public class DepreciationPosting extends TypedDbSession {

	private final ArrayList<SQLRow> rows = new ArrayList<>();
	private int next;

	public DepreciationPosting() {
		defineRowType("FICHA CHAR,FECHA DATE,IMPORTE DECIMAL,ASIENTO INTEGER");
	}

	@Override
	public void executeBatch(XArray args) throws SQLException {
		rows.clear();
		next = 0;
		boolean entries = Boolean.TRUE.equals(args.get(0));
		try (PeriodLimits limits = new PeriodLimits(); DepreciationCalculator calculator = new DepreciationCalculator();
				JournalEntry entry = new JournalEntry(); JournalLine line = new JournalLine();
				PreparedStatement config = prepareStatement("SELECT CONCEP,CUAMACU,CUDOTAC FROM PARAMORTIZ WHERE CODIGO=1");
				PreparedStatement insert = prepareInsert("AMORLIN", "TIPO", "CODIGO", "FECHAINI", "FECHA", "FACTOR", "IMPORTE", "ASIENTO");
				PreparedStatement update = prepareStatement("UPDATE AMORTIZ SET ACUMULADA=ACUMULADA+?,FECHAFIN=? WHERE TIPO=? AND CODIGO=?")) {
			limits.shareConnection(this);
			calculator.shareConnection(this);
			entry.shareConnection(this);
			line.shareConnection(this);
			ResultSet settings = config.executeQuery();
			// Without a PARAMORTIZ row 1, the concept and default accounts are null, and cards
			// without their own accounts fail when entries are requested.
			boolean configured = settings.next();
			Object concept = configured ? settings.getObject("CONCEP") : null;
			String reserveDefault = configured ? settings.getString("CUAMACU") : null, expenseDefault = configured ? settings.getString("CUDOTAC") : null;
			// The calculation runs up to period 12's date.
			calculator.executeBatch(XArray.valueOf(limits.periodDate(12)));
			// The calculator collects all its rows before this loop, so the updates below do not
			// change amounts still to be read.
			for (SQLRow card; (card = calculator.nextRow()) != null;) {
				String name = card.get("TIPO") + "/" + card.get("CODIGO");
				Integer entryCode = null;
				if (entries) {
					// Accounts are resolved before anything is saved, so a missing account throws
					// before this card writes anything.
					String expense = account(card, "CUDOTAC", expenseDefault, name, "dotación");
					String reserve = account(card, "CUAMACU", reserveDefault, name, "amortización acumulada");
					entry.loadTable();
					entry.getRow().set("FECHA", card.get("HASTA"));
					entry.save();
					// This code links both lines and the AMORLIN row. It stays null when no
					// entries are requested.
					entryCode = entry.getRow().getInteger("CODIGO");
					addLine(line, card, entryCode, 1, expense, reserve, concept, name);
					addLine(line, card, entryCode, 2, reserve, expense, concept, name);
				}
				Object[] values = {card.get("TIPO"), card.get("CODIGO"), card.get("FECHAINI"), card.get("HASTA"), card.get("FACTOR"), card.get("IMPORTE"), entryCode};
				for (int i = 0; i < values.length; i++)
					insert.setObject(i + 1, values[i]);
				insert.executeUpdate();
				values = new Object[] {card.get("IMPORTE"), card.get("HASTA"), card.get("TIPO"), card.get("CODIGO")};
				for (int i = 0; i < values.length; i++)
					update.setObject(i + 1, values[i]);
				// ACUMULADA grows by the amount and FECHAFIN moves to HASTA, so the next
				// calculation starts the day after.
				update.executeUpdate();
				SQLRow row = newRow();
				row.set("FICHA", name);
				row.set("FECHA", card.get("HASTA"));
				row.set("IMPORTE", card.get("IMPORTE"));
				row.set("ASIENTO", entryCode);
				rows.add(row);
			}
		}
	}

	private static String account(SQLRow card, String column, String configured, String name, String label) throws SQLException {
		// The card's own account takes precedence over the configured default.
		String account = card.getString(column) != null ? card.getString(column) : configured;
		if (account == null)
			throw new SQLException("La ficha " + name + " no tiene cuenta de " + label + ".");
		return account;
	}

	/** Apunte del asiento de la ficha: la dotación al debe (línea 1) o la amortización acumulada al haber (línea 2). */
	private static void addLine(JournalLine line, SQLRow card, Integer entry, int number, String account, String counterpart, Object concept, String name)
			throws SQLException {
		line.loadTable();
		SQLRow values = line.getRow();
		values.set("ASIENTO", entry);
		values.set("LINEA", number);
		values.set("FECHA", card.get("HASTA"));
		values.set("CUENTA", account);
		values.set("CONTRAP", counterpart);
		values.set("CONCEP", concept);
		values.set("DOCUM", name);
		values.set("OBSERV", card.get("NOMBRE"));
		values.set("ESDEBE", number == 1);
		values.set("VALOR", card.get("IMPORTE"));
		line.saveWithImputation();
	}

	@Override
	public SQLRow nextRow() {
		return next < rows.size() ? rows.get(next++) : null;
	}
}
