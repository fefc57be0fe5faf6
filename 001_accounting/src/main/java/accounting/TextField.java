package accounting;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.swing.InputVerifier;
import javax.swing.JComponent;

import lib.util.ValueField;

/**
 * Campo de texto de los formularios. Su valor se obtiene del texto escrito: las subclases lo convierten
 * al tipo de la columna y lanzan ValidationException si el texto no es válido. Al perder el foco se
 * comprueba el texto y se ejecutan las comprobaciones añadidas.
 */
public class TextField extends ValueField implements ValidatedField {

	/** Formateo automático: quita los blancos de los extremos y, en los documentos que lo admiten,
	 restringe los caracteres (ver UpperCaseDocument). */
	boolean restrictInput = true;
	private boolean required;
	private boolean validationEnabled = true;
	private Function<Boolean, Boolean> validator;
	private final List<Function<Boolean, Boolean>> checks = new ArrayList<>();

	public TextField(int columns) {
		this(columns, columns);
	}

	public TextField(int columns, int maxLength) {
		setColumns(columns);
		if (getDocument() instanceof TextDocument)
			((TextDocument)getDocument()).maxLength = maxLength;
		setInputVerifier(new InputVerifier() {
			@Override
			public boolean verify(JComponent input) {
				return !validationEnabled || !isEnabled() || validateValue(true);
			}
		});
	}

	/** Campo cuyo texto se pasa a mayúsculas. */
	public TextField(int columns, boolean upperCase) {
		this(columns);
		((TextDocument)getDocument()).upperCase = upperCase;
	}

	@Override
	protected javax.swing.text.Document createDefaultModel() {
		return new TextDocument();
	}

	/** Convierte el texto en el valor del campo; null si está vacío. */
	protected Object parse(String text) {
		String value = restrictInput ? text.trim() : text;
		return value.isEmpty() ? null : value;
	}

	@Override
	public Object getObject() {
		return parse(getText());
	}

	public Object getValue() {
		return getObject();
	}

	public String getString() {
		Object value = getObject();
		return value == null ? null : value.toString();
	}

	public String getStringValue() {
		return getString();
	}

	public String getTextOrNull() {
		return getString();
	}

	public void setAutoFormat(boolean autoFormat) {
		restrictInput = autoFormat;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public boolean isRequired() {
		return required;
	}

	public void setValidationEnabled(boolean enabled) {
		validationEnabled = enabled;
	}

	/** La comprobación propia del campo (sustituye a la anterior); las de addFocusCheck se hacen después. */
	@Override
	public void setValidator(Function<Boolean, Boolean> validator) {
		this.validator = validator;
	}

	public void addFocusCheck(Function<Boolean, Boolean> check) {
		checks.add(check);
	}

	/** Comprueba el texto y las comprobaciones del campo; si report, muestra el error al usuario. */
	public boolean validateValue(boolean report) {
		try {
			getObject();
		}
		catch (ValidationException ex) {
			if (report)
				UiUtil.showError(this, ex);
			return false;
		}
		if (validator != null && !validator.apply(report))
			return false;
		for (Function<Boolean, Boolean> check : checks)
			if (!check.apply(report))
				return false;
		return true;
	}

	public boolean checkValue(boolean report) {
		return validateValue(report);
	}

	/** Selecciona todo el texto al recibir el foco. */
	public void setSelectOnFocus(boolean select) {
		if (select)
			addFocusListener(new java.awt.event.FocusAdapter() {
				@Override
				public void focusGained(java.awt.event.FocusEvent e) {
					selectAll();
				}
			});
	}
}
