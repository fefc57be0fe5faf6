/*
 * Stacks components in one GridBagLayout column or row, each new component taking the next cell.
 * The two-argument add reads its int as a stretch weight along that axis rather than a position,
 * and the one-argument add uses weight 0.
 */
package accounting;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;

/**
 * Muestra múltiples componentes distribuidos en filas o columnas.
 */
public class BoxPanel extends JPanel {

	private final boolean vertical;


	public BoxPanel(boolean vertical) {
		super(new GridBagLayout());
		this.vertical = vertical;
	}


	@Override
	public Component add(Component component, int priority) {
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.BOTH;

		if (vertical) {
			constraints.gridx = 0;
			// The count is read before the component is added, so it is the next free cell: with
			// two children already present, the new one lands at gridy 2.
			constraints.gridy = getComponentCount();
			constraints.weightx = 1;
			constraints.weighty = priority;
		}
		else {
			constraints.gridx = getComponentCount();
			constraints.gridy = 0;
			constraints.weightx = priority;
			constraints.weighty = 1;
		}

		add(component, constraints);

		return component;
	}


	@Override
	public Component add(Component component) {
		// Weight 0 means this component takes no share of extra space along the layout axis.
		return add(component, 0);
	}
}
