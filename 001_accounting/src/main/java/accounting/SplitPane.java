package accounting;

import java.awt.Component;

import javax.swing.JSplitPane;

/** Dos paneles separados por una división móvil: uno encima del otro (vertical) o uno al lado del otro. */
public class SplitPane extends JSplitPane {

	public SplitPane(boolean vertical, Component first, Component second) {
		super(vertical ? VERTICAL_SPLIT : HORIZONTAL_SPLIT, true, first, second);
		setBorder(null);
		setOneTouchExpandable(true);
	}
}
