/*
 * Wraps one component of the owner's cell grid, identified by row and column, and forwards
 * getObject and setObject to it. It draws the grid borders and records the selected cell in the
 * owner when focus arrives. A text field's background is tinted when its value differs from the
 * record value it edits. Key presses move focus between enabled cells, page through records using
 * the owner's navigation buttons, or start and insert entries on Enter. The owner's selectedRow,
 * selectedColumn, scrollOffset, records, rows and columnCount are shared state that is read and
 * written here.
 */
package accounting;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JComponent;
import javax.swing.border.CompoundBorder;
import javax.swing.border.MatteBorder;

import lib.util.CurrentSupplier;
import lib.util.Equality;

class GridCellHandler implements FocusListener, KeyListener, CurrentSupplier {
	private final int row, column;
	final CurrentSupplier target;
	final FormPanel owner;

	GridCellHandler(FormPanel owner, final int row, final int column, final CurrentSupplier target) {
		this.owner = owner;
		this.row = row;
		this.column = column;
		this.target = target;
		getComponent().addFocusListener(this);
		getComponent().addKeyListener(this);
		// Each cell has a left line in the grid colour. Its top line also uses that colour in
		// column 0 and the lighter inner colour elsewhere.
		final Color right = column == 0 ? UiUtil.gridLineColor : UiUtil.gridInnerLineColor;
		final CompoundBorder borde = new CompoundBorder(new MatteBorder(0, 1, 0, 0, UiUtil.gridLineColor), new MatteBorder(1, 0, 0, 0, right));
		getComponent().setBorder(new CompoundBorder(borde, UiUtil.cellPadding));
		if (target instanceof TextField) {
			final TextField field = (TextField) target;
			// With the verifier cleared, Swing does not hold focus in the cell when its value
			// fails verification.
			field.setInputVerifier(null);
			field.setSelectedTextColor(Color.black);
			field.setSelectionColor(Color.white);
		}
	}

	@Override
	public void focusGained(final FocusEvent event) {
		owner.selectedRow = row;
		owner.selectedColumn = column;
		setHighlight(true);
	}

	@Override
	public void focusLost(final FocusEvent event) {
		if (target instanceof TextField == false)
			return;
		final TextField textField = (TextField) target;
		// Grid columns show records shifted by scrollOffset, and grid row r compares with record
		// entry r + 1; e.g. column 2 with offset 5, row 0 compares against entry 1 of record 7.
		int otherColumn = column + owner.scrollOffset;
		if (otherColumn < owner.records.size()) {
			final Object current = ((Record) owner.records.get(otherColumn)).get(row + 1);
			setHighlight(Equality.areEqual(textField.getObject(), current) == false);
		} else
			setHighlight(textField.getObject() != null);
	}

	@Override
	public void keyPressed(final KeyEvent event) {
		if (event.isConsumed())
			return;
		final TextField field = target instanceof TextField ? (TextField) target : null;
		// comprobamos si se pulsa una tecla de movimiento
		int offRow = 0, offColumn = 0;
		switch (event.getKeyCode()) {
		case KeyEvent.VK_ENTER:
			try {
				// If this column's row 0 is empty, Enter starts a new entry here. Otherwise a line
				// is inserted: with false and a one-row move when an enabled column-0 cell lies
				// below, or with true and no move when none does.
				if (owner.getCell(0, column).getObject() == null) {
					owner.selectedColumn = column;
					owner.startNewEntry();
					return;
				} else if (hasNonEmptyAfter(row) == false) {
					owner.insertNewLineInput(false);
					offRow = 1;
				} else {
					owner.insertNewLineInput(true);
					return;
				}
			} catch (Exception ex) {
				owner.showError(ex);
				return;
			}
			break;
		// Vertical keys change the column index and horizontal keys change the row index.
		case KeyEvent.VK_DOWN:
			owner.stopEditing();
			offColumn = 1;
			break;
		case KeyEvent.VK_RIGHT:
			// Right leaves the cell only with no text field, a selection, or the caret at the end
			// of the text; otherwise the key stays with the field.
			if (field == null || field.getSelectionStart() != field.getSelectionEnd() || field.getSelectionStart() == field.getText().length()) {
				owner.stopEditing();
				offRow = 1;
			}
			break;
		case KeyEvent.VK_UP:
			owner.stopEditing();
			offColumn = -1;
			break;
		case KeyEvent.VK_LEFT:
			if (field == null || field.getSelectionEnd() == 0 || field.getSelectionStart() != field.getSelectionEnd()) {
				owner.stopEditing();
				offRow = -1;
			}
			break;
		case KeyEvent.VK_PAGE_UP:
			owner.stopEditing();
			owner.previousButton.doClick();
			return;
		case KeyEvent.VK_PAGE_DOWN:
			owner.stopEditing();
			owner.nextButton.doClick();
			return;
		case KeyEvent.VK_END:
			// Ctrl must be the only modifier held; Ctrl+Shift+End or a plain End does nothing
			// here.
			if (event.getModifiersEx() == InputEvent.CTRL_DOWN_MASK) {
				owner.stopEditing();
				owner.lastButton.doClick();
			}
			return;
		case KeyEvent.VK_HOME:
			if (event.getModifiersEx() == InputEvent.CTRL_DOWN_MASK) {
				owner.stopEditing();
				owner.firstButton.doClick();
			}
			return;
		default:
			return;
		}
		// si se pulsa una tecla de movimiento, movemos el foco
		if (offRow != 0 || offColumn != 0) {
			// Steps in the chosen direction past disabled cells until an enabled one takes focus.
			// Leaving the column range scrolls the records and re-activates the selected cell;
			// e.g. Up in column 0 gives nextColumn -1 and calls scrollBackward.
			int nextRow = row + offRow;
			int nextColumn = column + offColumn;
			while (nextRow >= 0 && nextRow < owner.rows.size() && nextColumn >= 0 && nextColumn < owner.columnCount) {
				final GridCellHandler handler = owner.getCell(nextRow, nextColumn);
				if (handler.isComponentEnabled()) {
					if (offRow == 0) {
						owner.selectedColumn = nextColumn;
						handler.activate();
					} else {
						owner.selectedRow = nextRow;
						handler.activate();
					}
					return;
				}
				nextRow += offRow;
				nextColumn += offColumn;
			}
			if (nextColumn < 0)
				owner.scrollBackward(null);
			else if (nextColumn >= owner.columnCount)
				owner.scrollForward(null);
			owner.getCell(owner.selectedRow, owner.selectedColumn).activate();
		}
	}

	/**
	 * Returns true when no column-0 cell below the given row is enabled, and false at the first
	 * enabled one found.
	 */
	private boolean hasNonEmptyAfter(final int row) {
		for (int row2 = row + 1; row2 < owner.rows.size(); ++row2)
			if (owner.getCell(row2, 0).isComponentEnabled())
				return false;
		return true;
	}

	@Override
	public void keyReleased(final KeyEvent event) {
	}

	@Override
	public void keyTyped(final KeyEvent event) {
	}

	final JComponent getComponent() {
		return (JComponent) target;
	}

	@Override
	public Object getObject() {
		return target.getObject();
	}

	/**
	 * A value set from code clears the modified tint.
	 */
	@Override
	public void setObject(final Object newValue) {
		target.setObject(newValue);
		setHighlight(false);
	}

	/**
	 * The selection is recorded before asking for focus, because requestFocusInWindow can be
	 * refused or granted only later.
	 */
	final void activate() {
		owner.selectedRow = row;
		owner.selectedColumn = column;
		UiUtil.prepareFocus();
		getComponent().requestFocusInWindow();
	}

	final boolean hasFocus() {
		return getComponent().isFocusOwner();
	}

	private boolean isComponentEnabled() {
		return getComponent().isEnabled();
	}

	private void setHighlight(boolean highlight) {
		if (target instanceof TextField) {
			final TextField textField = (TextField) target;
			if (textField.isEnabled())
				textField.setBackground(highlight ? UiUtil.modifiedColor : Color.white);
		}
	}
}
