/*
 * Binds an optional value to a panel: setting it fills the editor and ticks the checkbox only for
 * non-null values, and reading returns null whenever the checkbox is unticked.
 */
package accounting;

import lib.util.ValueBinding;

class CheckBoxBinding extends ValueBinding {

	final OptionalFieldPanel form;
	final FieldDefinition parent;

	CheckBoxBinding(OptionalFieldPanel form, FieldDefinition parent) {
		this.form = form;
		this.parent = parent;
	}
	@Override
	public void setObject(Object o) {
		form.editor.setValue(o);
		form.enabledCheck.setSelected(o != null);
	}
	@Override
	public Object getObject() {
		return form.enabledCheck.isSelected() ? form.editor.getValue() : null;
	}
}
