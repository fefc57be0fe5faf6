/*
 * Edits one journal entry: its header fields sit on top and its lines below in a master-detail
 * browser, and both save through the server form procedures named on them. The debit, credit and
 * difference shown are not summed here. They are read back from the entry's ASIENTOS row after a
 * load, a clear, a line save and a line delete. checkBalanced guards leaving the entry: before
 * another entry loads (except loads that happen during a save), before a clear, and when the
 * window closes. A new line takes its date from the header and its number from the highest stored
 * line plus one.
 */
package accounting;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

import lib.util.CurrentSupplier;

/**
 * Mantenimiento de los asientos: la cabecera (ASIENTOS: número, fecha y número de archivo) y sus apuntes (APUNTES),
 * que se guardan con los procedimientos del diario, FRM_ASIENTOS (JournalEntry) y FRM_APUNTES (JournalLine): numeran
 * el asiento y el archivo, comprueban las fechas y llevan las sumas del asiento y de las cuentas. La ventana muestra
 * el debe, el haber y el descuadre del asiento. Un asiento debe cuadrar antes de pasar a otro, de empezar uno nuevo
 * o de cerrar la ventana; si no, "El asiento N está descuadrado.", como en el cierre del ejercicio.
 */
public class EntriesForm extends BaseFrame {

	final PanelBaseAlt entry;
	final Browser lines;
	private final DecimalField debit = new DecimalField(11, 2, true), credit = new DecimalField(11, 2, true);
	private final DecimalField difference = new DecimalField(11, 2, true);

	public EntriesForm(AppContext context, AccountingParams params) {
		super(context);
		setResizable(true);
		entry = new PanelBaseAlt(this, "ASIENTOS", "Asientos") {
			// True only while the header's save runs, so a load done during that save skips the
			// balance check.
			private boolean saving;

			@Override
			void aboutToLoad() throws Exception {
				if (!saving)
					checkBalanced();
			}

			@Override
			public void save() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException,
				SQLException {
				saving = true;
				try {
					super.save();
				} finally {
					saving = false;
				}
			}

			@Override
			public void clear() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException,
				SQLException {
				// The check comes first: if the shown entry is unbalanced, the ValidationException
				// stops the clear, and no new entry can be started.
				checkBalanced();
				super.clear();
			}

			@Override
			public void afterLoad() {
				showTotals();
			}

			@Override
			public void afterClear() {
				showTotals();
			}
		};
		NumberField code = new NumberField(6, false), document = new NumberField(6, false);
		DateField date = new DateField();
		entry.getRecord().bind("CODIGO", code);
		entry.getRecord().bind("FECHA", date);
		entry.getRecord().bind("DOCNUMERO", document);
		entry.setKeyFields("CODIGO");
		entry.addSearchFields("CODIGO,FECHA");
		entry.setRequired(date, "Fecha");
		entry.setDefault(date, params.getDefaultDate());
		entry.setFormName("FRM_ASIENTOS");
		entry.setExtraData(params.isGeneratesEntries());
		entry.useIndex("CODIGO", "ASIENTOS");

		lines = new Browser(this, "APUNTES", "Apuntes") {
			@Override
			public void onInsert() {
				// FECHA has no field of its own in the line record, so a new line copies the
				// header date as it is at that moment.
				getRecord().set("FECHA", date.getObject());
				super.onInsert();
			}

			@Override
			public void save() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException,
				SQLException {
				// The totals are read again after the save, so the display shows the sums as
				// stored in ASIENTOS.
				super.save();
				showTotals();
			}

			@Override
			public void delete() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException,
				SQLException {
				super.delete();
				showTotals();
			}
		};
		NumberField line = new NumberField(3, false), concept = new NumberField(4, false);
		TextField account = new TextField(params.getMovementLevel()), accountName = new TextField(30), conceptName = new TextField(30);
		TextField counterpart = new TextField(params.getMovementLevel()), doc = new TextField(20), notes = new TextField(40);
		DecimalField amount = new DecimalField(11, 2, true);
		ComboField side = new ComboField(false);
		side.addItem("Debe", Boolean.TRUE);
		side.addItem("Haber", Boolean.FALSE);
		line.setEnabled(false);
		accountName.setEnabled(false);
		conceptName.setEnabled(false);
		Record r = lines.getRecord();
		r.addColumn("ASIENTO");
		r.bind("LINEA", line);
		r.addColumn("FECHA");
		r.bind("CUENTA", account);
		r.bind("CONCEP", concept);
		r.bind("DOCUM", doc);
		r.bind("ESDEBE", side);
		r.bind("VALOR", amount);
		r.bind("CONTRAP", counterpart);
		r.bind("OBSERV", notes);
		// IMPUTACION has no visible field; its record field is passed to AccountPicker below.
		r.addColumn("IMPUTACION");
		lines.setKeyFields("ASIENTO,LINEA");
		lines.setMaster(entry);
		lines.setFormName("FRM_APUNTES");
		AccountPicker.attach(lines, account, accountName, r.getField("IMPUTACION"), "Cuenta");
		lines.addLookup(concept, conceptName, "CONCONT", "Concepto");
		lines.linkTable(counterpart, "CUENTAS", "Contrapartida");
		Record chosen = new Record();
		chosen.put("CODIGO", account);
		chosen.put("NOMBRE", accountName);
		lines.addSearchView("CODIGO", chosen, "CUENTASMOV");
		lines.setRequired(account, "Cuenta");
		lines.setRequired(amount, "Importe");
		lines.setDefault(side, Boolean.TRUE);
		// Given as a CurrentSupplier, the default is computed by nextLine each time the line is
		// cleared, not once here.
		lines.setDefault(line, (CurrentSupplier) this::nextLine);
		ColumnSet list = lines.createColumns(10);
		list.addNumberColumn("LINEA", "Línea", 3);
		list.addTextColumn("CUENTA", "Cuenta", params.getMovementLevel());
		list.addTextColumn(lines.columnOf(accountName), "Nombre", 25);
		list.addNumberColumn("CONCEP", "Concepto", 4);
		list.addTextColumn("DOCUM", "Documento", 12);
		list.addHiddenColumn("ESDEBE");
		list.addHiddenColumn("VALOR");
		// A row goes under Debe only when ESDEBE is TRUE; otherwise, including a null ESDEBE, it
		// goes under Haber. For example, ESDEBE false with VALOR 100 shows 100 under Haber and
		// nothing under Debe.
		list.addComputedColumn("Debe", 11, 2, v -> Boolean.TRUE.equals(v.get("ESDEBE")) ? v.get("VALOR") : null);
		list.addComputedColumn("Haber", 11, 2, v -> Boolean.TRUE.equals(v.get("ESDEBE")) ? null : v.get("VALOR"));

		for (DecimalField total : new DecimalField[] { debit, credit, difference })
			total.setEnabled(false);
		FormPanel2 head = new FormPanel2();
		head.setBorder(new SectionBorder());
		head.addRow("Asiento:", code, "  Fecha:", date, "  Nº archivo:", document);
		head.addRow("Debe:", debit, "  Haber:", credit, "  Descuadre:", difference);
		FormPanel2 fields = new FormPanel2();
		fields.addRow("Línea:", line, "  Cuenta:", account, accountName);
		fields.addRow("Concepto:", concept, conceptName, "  Documento:", doc);
		fields.addRow("Importe:", amount, side, "  Contrapartida:", counterpart);
		fields.addRow("Observaciones:", notes);
		lines.getPanel().add(fields, BorderLayout.SOUTH);
		entry.getPanel().add(head, BorderLayout.NORTH);
		entry.getPanel().add(lines.getPanel(), BorderLayout.CENTER);
		setFocusComponents(date, account, amount);

		// The frame does not close by itself. The listener closes it only after checkBalanced
		// passes; otherwise it shows the error and the window stays open.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addInternalFrameListener(new InternalFrameAdapter() {
			@Override
			public void internalFrameClosing(InternalFrameEvent e) {
				try {
					checkBalanced();
					close();
				} catch (Exception ex) {
					showError(ex);
				}
			}
		});
	}

	/** El asiento mostrado debe cuadrar: su debe igual a su haber. */
	void checkBalanced() throws SQLException {
		// compareTo is used instead of equals, so 100.0 and 100.00 count as balanced. The message
		// uses the original CODIGO, the stored key.
		BigDecimal[] totals = totals();
		if (totals[0].compareTo(totals[1]) != 0)
			throw new ValidationException("El asiento " + entry.getOriginal().get("CODIGO") + " está descuadrado.");
	}

	/** Debe y haber del asiento mostrado, de su fila en ASIENTOS (cero si es nuevo o ya no existe). */
	private BigDecimal[] totals() throws SQLException {
		// A new entry, or one whose row no longer exists, gives zero and zero, so it always passes
		// the balance check.
		if (!entry.isNew())
			try (PreparedStatement st = getConnection().prepareStatement("SELECT DEBE,HABER FROM ASIENTOS WHERE CODIGO=?")) {
				st.setObject(1, entry.getOriginal().get("CODIGO"));
				ResultSet rs = st.executeQuery();
				if (rs.next())
					return new BigDecimal[] { rs.getBigDecimal(1), rs.getBigDecimal(2) };
			}
		return new BigDecimal[] { BigDecimal.ZERO, BigDecimal.ZERO };
	}

	/**
	 * SQLException is caught and shown here, because afterLoad and afterClear call this and cannot
	 * throw it. For example, debit 150 and credit 100 show a difference of 50.
	 */
	private void showTotals() {
		try {
			BigDecimal[] totals = totals();
			debit.setObject(totals[0]);
			credit.setObject(totals[1]);
			difference.setObject(totals[0].subtract(totals[1]));
		} catch (SQLException ex) {
			showError(ex);
		}
	}

	/** La línea de un apunte nuevo: la siguiente a la última del asiento. */
	private Object nextLine() {
		// A new entry has no stored lines yet, so numbering starts at 1 without a query.
		if (entry.isNew())
			return 1;
		try (PreparedStatement st = getConnection().prepareStatement("SELECT LINEA FROM APUNTES WHERE ASIENTO=? ORDER BY LINEA DESC")) {
			st.setObject(1, entry.getOriginal().get("CODIGO"));
			ResultSet rs = st.executeQuery();
			return rs.next() ? rs.getInt(1) + 1 : 1;
		} catch (SQLException ex) {
			// The supplier cannot declare checked exceptions, so the SQLException is rethrown
			// unchecked.
			throw lombok.Lombok.sneakyThrow(ex);
		}
	}

	/** Los asientos por número, con su fecha y sus sumas. */
	public static ListDefinition list(AppContext context) {
		// A list over ASIENTOS keyed by CODIGO. Its DEBE and HABER columns are the same stored
		// sums that totals() reads.
		ListDefinition list = new ListDefinition(context, "Asientos", "ASIENTOS", "CODIGO");
		list.addNumberColumn("CODIGO", "Asiento", 6, "CODIGO");
		list.addDateColumn("FECHA", "Fecha", "FECHA,CODIGO");
		list.getColumns().addDecimalColumn("DEBE", "Debe", 11, 2);
		list.getColumns().addDecimalColumn("HABER", "Haber", 11, 2);
		return list;
	}
}
