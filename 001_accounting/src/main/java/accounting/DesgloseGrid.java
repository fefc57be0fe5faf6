package accounting;

import java.awt.BorderLayout;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import lib.util.CurrentSupplier;
import lib.util.XArray;

/**
 * Desglose de la contrapartida de un registro de IVA entre varias cuentas: cada línea tiene la cuenta, su
 * cuenta de imputación y el importe; el total a repartir es el de las bases.
 */
public class DesgloseGrid {
	private static final String[] COLUMNS = {"CUENTA", "NOMBRE", "IMPUTACION", "I.NOMBRE", "IMPORTE"};
	private static final String[] TITLES = {"Cuenta", "Nombre", "Imputación", "Nombre", "Importe"};
	private final List<Record> rows = new ArrayList<>();
	private final JLabel totalLabel = new JLabel(" ");
	private final JPanel panel = new JPanel(new BorderLayout());
	private final AbstractTableModel model = new AbstractTableModel() {
		@Override
		public int getRowCount() {
			// There is always one blank row at the end. Typing into it appends a new record.
			return rows.size() + 1;
		}

		@Override
		public int getColumnCount() {
			return COLUMNS.length;
		}

		@Override
		public String getColumnName(int column) {
			return TITLES[column];
		}

		@Override
		public Object getValueAt(int row, int column) {
			return row < rows.size() ? lib.util.TextUtil.toText(rows.get(row).get(COLUMNS[column])) : null;
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			// Only CUENTA, IMPUTACION and IMPORTE can be edited. The two name columns are display
			// only.
			return column == 0 || column == 2 || column == 4;
		}

		@Override
		public void setValueAt(Object value, int row, int column) {
			String text = value == null ? "" : value.toString().trim();
			// Empty text clears the cell to null.
			Object parsed = text.isEmpty() ? null : text;
			if (column == 4 && !text.isEmpty())
				try {
					// Amounts are read with dots as thousands separators and a comma as the
					// decimal mark, so "1.234,56" becomes 1234.56.
					parsed = new BigDecimal(text.replace(".", "").replace(',', '.'));
				} catch (NumberFormatException e) {
					// Text that is not a number is dropped. The cell keeps its value and no row is
					// added.
					return;
				}
			// Editing the blank last row first creates the record it will hold.
			if (row == rows.size())
				rows.add(newRow());
			rows.get(row).set(COLUMNS[column], parsed);
			showTotal();
		}
	};
	private BigDecimal total = BigDecimal.ZERO;
	/** Contrapartida de la cabecera y su imputación: la única línea cuando la lista está vacía. */
	private final CurrentSupplier account, imputation;

	public DesgloseGrid(AppContext app, AccountingParams config, CurrentSupplier account, CurrentSupplier imputation) {
		this.account = account;
		this.imputation = imputation;
		panel.add(new ScrollPane(new JTable(model)), BorderLayout.CENTER);
		panel.add(totalLabel, BorderLayout.SOUTH);
	}

	public JComponent getPanel() {
		return panel;
	}

	public Record newRow() {
		return new Record(COLUMNS);
	}

	public void setRows(List<Record> lines) {
		rows.clear();
		rows.addAll(lines);
		model.fireTableDataChanged();
		showTotal();
	}

	public void clear() {
		setRows(new ArrayList<>());
	}

	/** Importe a repartir entre las líneas. */
	public void setTotal(BigDecimal total) {
		this.total = total;
		showTotal();
	}

	private void showTotal() {
		BigDecimal assigned = BigDecimal.ZERO;
		// Lines without an amount count as zero in the assigned sum.
		for (Record row : rows)
			if (row.get("IMPORTE") != null)
				assigned = assigned.add(row.getDecimal("IMPORTE"));
		// Pending is the total minus the assigned amounts. It goes negative when the lines add up
		// to more than the total.
		totalLabel.setText(" Total: " + lib.util.TextUtil.toText(total) + "   Pendiente: "
			+ lib.util.TextUtil.toText(total.subtract(assigned)));
	}

	/**
	 * Las líneas (cuenta, imputación, importe) del desglose, que se guardan se registre o no el asiento. Sin
	 * líneas, la contrapartida de la cabecera, si la hay, por el total.
	 */
	public XArray getLines(boolean posted) {
		XArray lines = new XArray();
		// Lines without an account are left out, even if they have an amount.
		for (Record row : rows)
			if (row.get("CUENTA") != null)
				lines.add(XArray.valueOf(row.get("CUENTA"), row.get("IMPUTACION"), row.get("IMPORTE")));
		// The header fallback applies only when no line has an account.
		if (lines.isEmpty() && account.getObject() != null)
			lines.add(XArray.valueOf(account.getObject(), imputation.getObject(), total));
		return lines;
	}
}
