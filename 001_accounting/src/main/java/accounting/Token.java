package accounting;

/** Token de una sentencia: su tipo (el número que comprueba SelectorParser), su valor y el texto leído. */
public final class Token {
	private final int type;
	private final Object value;
	private final String text;

	Token(int type, Object value, String text) {
		this.type = type;
		this.value = value;
		this.text = text;
	}

	/** Token que no sale del texto (p. ej. una constante calculada); su texto es el valor. */
	public static Token create(int type, Object value) {
		return new Token(type, value, String.valueOf(value));
	}

	public int getType() {
		return type;
	}

	public Object getObject() {
		return value;
	}

	@Override
	public String toString() {
		return text;
	}
}
