package accounting;

import java.util.LinkedHashMap;
import java.util.Map;

/** Apartado de la memoria: sus campos de texto, cada uno con su identificador, en la ventana que lo aloja. */
public class FormOwner {
	final FormsHost host;
	final Map<String, MemoField> fields = new LinkedHashMap<>();

	public FormOwner(FormsHost host) {
		this.host = host;
	}

	MemoField createMemoField(String id, String title, String text) {
		MemoField field = new MemoField(this, title, text);
		fields.put(id, field);
		return field;
	}
}
