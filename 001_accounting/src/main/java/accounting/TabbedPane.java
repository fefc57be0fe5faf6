package accounting;

import javax.swing.JTabbedPane;

/** Pestañas de un formulario; al deshabilitarlas se deshabilita también el cambio entre ellas. */
public class TabbedPane extends JTabbedPane {

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		for (int i = 0; i < getTabCount(); i++)
			setEnabledAt(i, enabled);
	}
}
