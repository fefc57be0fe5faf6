package accounting;

/** Tipo del documento de identificación de un sujeto (columna TIPONIF). */
public class NifTypeField extends ComboField {

	public NifTypeField() {
		super(false);
		addItem("NIF", 1);
		addItem("Pasaporte", 3);
		addItem("Documento oficial de identificación", 4);
		addItem("Certificado de residencia", 5);
		addItem("Otro documento probatorio", 6);
	}
}
