/*
 * Keeps option values in a list that runs parallel to a JComboBox's items or to radio buttons in a
 * ButtonGroup, so one position picks both text and value. Selection changes, from the user or from
 * setSelectedPosition, reach the registered listeners through fire. The various add and on methods
 * are aliases for addItem and addActionListener.
 */
package accounting;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import lib.util.CurrentSupplier;
import lib.util.Equality;

/**
 * Elección de un valor entre opciones con texto: una lista desplegable o, con título o con opciones
 * de radio, un grupo de botones. Su valor es el de la opción elegida.
 */
public class ComboField extends JPanel implements CurrentSupplier {
	/**
	 * Values by position, in the same order as the combo items or radio options. Entries may be
	 * null or repeated.
	 */
	private final List<Object> values = new ArrayList<>();
	private final JComboBox<String> combo;
	private final List<RadioOption> options = new ArrayList<>();
	/**
	 * Replaced on clear, so removed buttons no longer share a group with new ones.
	 */
	private ButtonGroup group = new ButtonGroup();
	private final List<ActionListener> listeners = new ArrayList<>();
	/**
	 * Only stored and returned here; nothing in this class enforces it.
	 */
	private boolean required;

	/** @param radio opciones como botones de radio en lugar de lista desplegable. */
	public ComboField(boolean radio) {
		this(null, radio, true);
	}

	public ComboField(String title) {
		this(title, true, true);
	}

	public ComboField(String title, boolean radio) {
		this(title, radio, true);
	}

	/**
	 * Radio mode replaces the BorderLayout with a vertical or horizontal box. Only dropdown mode
	 * creates combo, so combo == null marks radio mode throughout the class.
	 */
	ComboField(String title, boolean radio, boolean vertical) {
		super(new BorderLayout());
		if (radio) {
			combo = null;
			setLayout(new BoxLayout(this, vertical ? BoxLayout.Y_AXIS : BoxLayout.X_AXIS));
		}
		else {
			combo = new JComboBox<>();
			// The combo's own action events are forwarded, including those from programmatic
			// selection.
			combo.addActionListener(e -> fire());
			add(combo);
		}
		if (title != null)
			setBorder(new TitledBorder(title));
	}

	public void addItem(String text, Object value) {
		values.add(value);
		if (combo != null)
			combo.addItem(text);
		else {
			RadioOption option = new RadioOption(text);
			option.addActionListener(e -> fire());
			group.add(option);
			options.add(option);
			add(option);
		}
		// A radio group selects its first option as soon as the option exists, without notifying
		// listeners.
		if (values.size() == 1 && combo == null)
			options.get(0).setSelected(true);
	}

	public void addItem(String text) {
		addItem(text, text);
	}

	public void addOption(String text, Object value) {
		addItem(text, value);
	}

	public void addOption(String text) {
		addItem(text);
	}

	public void add(String text, Object value) {
		addItem(text, value);
	}

	public void addBlankItem() {
		addItem("", null);
	}

	public void addBlankOption() {
		addBlankItem();
	}

	/** Quita todas las opciones. */
	public void clear() {
		values.clear();
		if (combo != null)
			combo.removeAllItems();
		else {
			// Removes only the radio buttons from the panel, and the fresh ButtonGroup drops the
			// old grouping.
			options.forEach(this::remove);
			options.clear();
			group = new ButtonGroup();
		}
	}

	public void clearItems() {
		clear();
	}

	public RadioOption getOption(int index) {
		return options.get(index);
	}

	public int getSelectedPosition() {
		if (combo != null)
			return combo.getSelectedIndex();
		// In radio mode the position is that of the first selected button, or -1 when none is
		// selected.
		for (int i = 0; i < options.size(); i++)
			if (options.get(i).isSelected())
				return i;
		return -1;
	}

	public void setSelectedPosition(int index) {
		if (combo != null)
			combo.setSelectedIndex(index);
		else if (index < 0)
			group.clearSelection();
		else
			options.get(index).setSelected(true);
		// Radio mode fires here, even when the position is unchanged, because setSelected raises
		// no action event. The combo fires through its own listener.
		if (combo == null)
			fire();
	}

	@Override
	public Object getObject() {
		int index = getSelectedPosition();
		// A position of -1 (nothing chosen, or no options) gives null, the same value as a blank
		// item.
		return index < 0 ? null : values.get(index);
	}

	@Override
	public void setObject(Object value) {
		int index = -1;
		// The first match wins, compared with Equality.areEqual, so with duplicate values the
		// earlier option is selected.
		for (int i = 0; i < values.size() && index < 0; i++)
			if (Equality.areEqual(values.get(i), value))
				index = i;
		if (index < 0 && combo == null && !values.isEmpty())
			index = 0; // un grupo de radio muestra siempre una opción, y su valor es el de ella: la primera, como al crearlo
		// Setting the current value again changes nothing and fires no event.
		if (index != getSelectedPosition())
			setSelectedPosition(index);
	}

	public void select(Object value) {
		setObject(value);
	}

	public void selectFirst() {
		// An empty field is cleared to -1 instead of indexing past the end.
		setSelectedPosition(values.isEmpty() ? -1 : 0);
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public boolean isRequired() {
		return required;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (combo != null)
			combo.setEnabled(enabled);
		// Radio options are enabled and disabled along with the panel.
		options.forEach(option -> option.setEnabled(enabled));
	}

	public void addActionListener(ActionListener listener) {
		listeners.add(listener);
	}

	public void onSelect(ActionListener listener) {
		addActionListener(listener);
	}

	public void addChangeListener(ChangeListener listener) {
		// Each change listener is wrapped as an action listener, so it runs in registration order
		// with the others.
		addActionListener(e -> listener.stateChanged(new ChangeEvent(this)));
	}

	public void addSelectionListener(ChangeListener listener) {
		addChangeListener(listener);
	}

	public void onChange(ChangeListener listener) {
		addChangeListener(listener);
	}

	private void fire() {
		ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "select");
		// Iterates over a copy, so a listener may add listeners while being notified.
		for (ActionListener listener : new ArrayList<>(listeners))
			listener.actionPerformed(event);
	}
}
