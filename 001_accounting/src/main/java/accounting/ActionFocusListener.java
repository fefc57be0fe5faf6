package accounting;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

class ActionFocusListener implements FocusListener {
	final FormPanel owner;
	final ActionBinder binder;

	ActionFocusListener(final ActionBinder binder, FormPanel owner) {
		this.binder = binder;
		this.owner = owner;
	}

	@Override
	public void focusGained(FocusEvent ev) {
		// registra el escuchador de accion mientras el campo tiene el foco
		binder.owner.getFrame().actions.add(binder.listener);
	}

	@Override
	public void focusLost(FocusEvent event) {
		// quita el escuchador registrado al ganar el foco
		binder.owner.getFrame().actions.remove(binder.listener);
	}
}
