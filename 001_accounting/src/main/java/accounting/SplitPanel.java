package accounting;

/** Panel dividido cuyos dos lados se pueden dar al crearlo o añadir después con add. */
public class SplitPanel extends SplitPane {

	public SplitPanel(boolean vertical) {
		this(vertical, null, null);
	}

	public SplitPanel(boolean vertical, java.awt.Component first, java.awt.Component second) {
		super(vertical, first, second);
	}
}
