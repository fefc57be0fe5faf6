package accounting;

/** Lista desplegable de opciones con texto y valor. */
public class OptionList extends ComboField {

	public OptionList() {
		super(false);
	}
}
