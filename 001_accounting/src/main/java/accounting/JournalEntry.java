/*
 * Maintains journal entry headers in table ASIENTOS, keyed by CODIGO, and checks the entry date
 * against the period limits and lock date before every save, update or delete. When getFlag yields
 * true, each entry carries a document year and number (DOCANYO, DOCNUMERO), which assignDocNumber
 * derives from FECHA and can draw from DocNumberSource; otherwise both are nulled. An update that
 * changes FECHA rewrites that date on every APUNTES line of the entry through a JournalLine
 * editor, and the DUPLICAR command copies a header with all its lines under a new key. Helper
 * objects are created on first use, share this register's connection and are released in close.
 */
package accounting;

import bd4.jdbc.SQLRow;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Asiento del diario
 */
public class JournalEntry extends BaseRegister {

	private PreparedStatement linesStatement;
	private PreparedStatement docStatement;
	private JournalLine lineEditor;
	private ListLoader lineLoader;
	private PeriodLimits periodLimits;
	private DocNumberSource docNumbers;
	private GregorianCalendar calendar;

	@Override
	public void run(XArray args) throws SQLException {
		// The first argument selects the action: "DUPLICAR" copies an entry, anything else goes to
		// the base register; it must be a String or the cast fails.
		if (((String)args.get(0)).equals("DUPLICAR")) {
			duplicate(args);
		} else {
			super.run(args);
		}
	}

	@Override
	public void loadTable() throws SQLException {
		defineTable("ASIENTOS", "CODIGO", true);
	}

	@Override
	protected String[] keys() {
		// With document numbering on, the pair DOCANYO,DOCNUMERO is declared as an extra key; with
		// it off no extra key is declared.
		return isDocumentNumbered() ? new String[] { "DOCANYO,DOCNUMERO" } : null;
	}

	@Override
	public void save() throws SQLException {
		checkDate(currentRow());
		assignDocNumber(false);
		// A new header always gets DIARIO 1 and zero DEBE and HABER, whatever the caller supplied.
		setField("DIARIO", 1);
		setField("DEBE", Constants.ZERO);
		setField("HABER", Constants.ZERO);
		super.save();
	}

	@Override
	public void update() throws SQLException {

		// Both the old and the new date are checked, so an entry can neither leave nor enter a
		// locked or out-of-range period.
		checkDate(originalRow());
		checkDate(currentRow());

		assignDocNumber(true);
		// Lines are redated before the header itself is written.
		propagateDate();
		super.update();
	}

	@Override
	public void delete() throws SQLException {

		checkDate(originalRow());

		if (lineEditor == null) {
			lineEditor = new JournalLine();
			lineEditor.shareConnection(this);
		}

		Integer entry = (Integer)originalRow().get("CODIGO");
		ResultSet rs = queryLines(entry);
		lineEditor.loadTable();
		// Each line of the entry, read in descending ASIENTO, LINEA order, is loaded as the
		// editor's original row and passed to renumberLines(false).
		while (rs.next()) {
			lineEditor.originalRow().set(rs);
			lineEditor.renumberLines(false);
		}
		// The lines are listed before the header is deleted and handed back to lineLoader.load
		// afterwards.
		List<?> lines = loadLines(entry);

		super.delete();
		lineLoader.load(lines);
	}

	private boolean isDocumentNumbered() {
		Boolean doc = (Boolean)getFlag();
		return doc != null && doc;
	}

	private void assignDocNumber(boolean reuse) throws SQLException {

		SQLRow current = currentRow();

		if (! isDocumentNumbered()) {
			current.setNull("DOCANYO");
			current.setNull("DOCNUMERO");
			return;
		}

		SQLRow orig = originalRow();
		Integer origDocYear = getYear(current);
		Integer reqDocNumber = current.getInteger("DOCNUMERO");

		// origDocYear holds the year of the current row's FECHA. The requested number is replaced
		// when it is 0, or when it equals the stored number while the year has changed: an entry
		// numbered 15 in 2023 and redated to 2024 gets the next 2024 number on update, or null on
		// save. A null request stays null.
		if (reqDocNumber != null && (reqDocNumber.intValue() == 0 || reqDocNumber.equals(orig.getInteger("DOCNUMERO")) && ! origDocYear.equals(getYear(orig)))) {
			reqDocNumber = reuse ? nextDocNumber(origDocYear) : null;
		}

		current.set("DOCANYO", origDocYear);
		current.set("DOCNUMERO", reqDocNumber);
	}

	private int getYear(SQLRow row) {
		if (calendar == null)
			calendar = new GregorianCalendar();
		// One calendar is reused for every year lookup.
		calendar.setTime(row.getDate("FECHA"));
		return calendar.get(Calendar.YEAR);
	}

	private Integer nextDocNumber(Integer year) throws SQLException {
		if (docNumbers == null) {
			docNumbers = new DocNumberSource();
			docNumbers.shareConnection(this);
		}
		XArray keyValues = new XArray(1);
		keyValues.add(year);
		// Asks for the next DOCNUMERO within the given DOCANYO of ASIENTOS.
		return docNumbers.nextNumber(true, "ASIENTOS", "DOCANYO,DOCNUMERO", keyValues);
	}

	private List<?> loadLines(Integer entry) throws SQLException {
		if (lineLoader == null) {
			lineLoader = new ListLoader();
			lineLoader.shareConnection(this);
		}
		return lineLoader.load("ASIENTOS", "CODIGO", new Object[] { entry });
	}

	private void propagateDate() throws SQLException {
		// Lines are touched only when FECHA actually changed.
		if (!valuesEqual(currentRow().get("FECHA"), originalRow().get("FECHA"))) {
			if (lineEditor == null) {
				lineEditor = new JournalLine();
				lineEditor.shareConnection(this);
			}
			ResultSet rs = queryLines((Integer)currentRow().get("CODIGO"));
			lineEditor.loadTable();
			while (rs.next()) {
				BaseRegister.Row row = lineEditor.currentRow();
				SQLRow orow = lineEditor.originalRow();
				// Each line is loaded as original, copied into the current row, given the header's
				// new date and updated.
				orow.set(rs);
				row.set(orow);
				row.set("FECHA", currentRow().get("FECHA"));
				lineEditor.update();
			}
		}
	}

	private ResultSet queryLines(Integer key) throws SQLException {
		if (linesStatement == null)
			linesStatement = prepareStatement("SELECT EXCLUSIVE * FROM APUNTES ORDER BY ASIENTO DESC,LINEA DESC INDEX ASIENTO=?");
		linesStatement.setObject(1, key);
		return linesStatement.executeQuery();
	}

	private void checkDate(SQLRow row) throws SQLException {

		if (periodLimits == null) {
			periodLimits = new PeriodLimits();
			periodLimits.shareConnection(this);
		}

		XDate date = row.getDate("FECHA");
		XDate firstDate = periodLimits.periodDate(0);
		XDate lastDate = periodLimits.periodDate(13);
		XDate lockDate = periodLimits.getLockDate();

		// Both bounds, periodDate(0) and periodDate(13), are inclusive, while the lock date itself
		// is rejected: with a lock date of 31/03, an entry dated 31/03 fails and one dated 01/04
		// passes if it lies within the bounds.
		if (date.compareTo(firstDate) < 0 || date.compareTo(lastDate) > 0) {
			throw new SQLException("La fecha del asiento '" + date.getDMY() + "' no es válida.\nSólo se pueden introducir " + "asientos entre las fechas '" + firstDate.getDMY() + "' y '"
					+ lastDate.getDMY() + "'.");
		} else if (lockDate != null && date.compareTo(lockDate) <= 0) {
			throw new SQLException("Los asientos están bloqueados hasta '" + lockDate.getDMY() + "'.");
		}
	}

	private void duplicate(XArray args) throws SQLException {
		Iterator<?> it = args.iterator();
		String command = (String)it.next();
		assert command.equals("DUPLICAR");
		Integer key = (Integer)it.next();
		assert ! it.hasNext();
		loadTable();
		loadRows(new Object[] { key });
		SQLRow header = currentRow();
		// Clearing CODIGO makes save insert a new header, which also runs checkDate and
		// assignDocNumber(false).
		header.setNull("CODIGO");
		header.set("DEBE", Constants.ZERO);
		header.set("HABER", Constants.ZERO);
		save();
		// The new key is read back from the header after save.
		Integer newKey = header.getInteger("CODIGO");
		ResultSet rs = queryLines(key);
		if (lineEditor == null) {
			lineEditor = new JournalLine();
			lineEditor.shareConnection(this);
		}
		lineEditor.loadTable();
		SQLRow line = lineEditor.currentRow();
		while (rs.next()) {
			line.set(rs);
			// Every source line is saved again, pointed at the new entry.
			line.set("ASIENTO", newKey);
			lineEditor.save();
		}
		reload();
	}

	@Override
	public void close() {
		super.close();
		closeQuietly(linesStatement);
		linesStatement = null;
		closeQuietly(docStatement);
		docStatement = null;
		closeQuietly(lineEditor);
		closeQuietly(lineLoader);
		closeQuietly(periodLimits);
		closeQuietly(docNumbers);
	}
}
