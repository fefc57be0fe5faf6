/*
 * A non-focusable ActionButton with a small empty border and margins chosen per look and feel. It
 * can show either its own icon or the disabled icon captured at construction, without changing its
 * enabled state.
 */
package accounting;

import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.border.EmptyBorder;

// updateIcon cambia entre el icono normal y el deshabilitado.
class IconToggleButton extends ActionButton {
	private boolean showingEnabled = true;
	private final Icon enabledIcon;
	private final Icon disabledIcon;
	final FormPanel owner;

	IconToggleButton(FormPanel owner, final ImageIcon anIcon) {
		super(anIcon);
		this.owner = owner;
		enabledIcon = anIcon;
		disabledIcon = getDisabledIcon();
		setFocusable(false);
		setBorder(new EmptyBorder(2, 2, 2, 2));
		if (UiUtil.isMacLook())
			setMargin(new Insets(-1, -1, 0, 0));
		else if (UiUtil.isWindowsLook())
			setMargin(new Insets(0, -2, 0, -2));
		else
			setMargin(new Insets(0, -1, 0, -1));
	}

	final void updateIcon(final boolean show) {
		// setIcon runs only when the flag changes, so repeated calls with the same value do
		// nothing.
		if (showingEnabled != show) {
			showingEnabled = show;
			setIcon(show ? enabledIcon : disabledIcon);
		}
	}
}
