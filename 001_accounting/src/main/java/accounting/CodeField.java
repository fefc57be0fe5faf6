package accounting;

/** Campo de códigos alfanuméricos escritos en mayúsculas. */
public class CodeField extends TextField {

	public CodeField(int columns) {
		super(columns, true);
	}
}
