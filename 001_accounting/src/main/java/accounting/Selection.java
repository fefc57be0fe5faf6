package accounting;

import lib.util.XArray;

/** Selección por clasificación de un informe: los tipos elegidos y si se exigen todos (o basta alguno). */
public class Selection {
	private final Boolean include;
	private final XArray types;

	public Selection(Boolean include, XArray types) {
		this.include = include;
		this.types = types;
	}

	public Boolean getInclude() {
		return include;
	}

	public XArray getTypes() {
		return types;
	}
}
