package accounting;

import java.awt.Component;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Menú de opciones de una ventana: se muestra como un diálogo con las opciones habilitadas y devuelve
 * el identificador de la elegida (el texto, si no se indicó otro), o null si se cierra.
 */
public class PopupMenu {
	private final Component owner;
	private final String title;
	private final Map<String, Object> items = new LinkedHashMap<>();
	private final Set<String> disabled = new HashSet<>();
	private String preferred;

	public PopupMenu(Component owner, String title) {
		this.owner = owner;
		this.title = title;
	}

	public void addItem(String text, Object id) {
		items.put(text, id);
	}

	public void addItem(String text) {
		addItem(text, text);
	}

	public void addOption(String text) {
		addItem(text);
	}

	public void setItemEnabled(String text, boolean enabled) {
		if (enabled)
			disabled.remove(text);
		else
			disabled.add(text);
	}

	public void setOptionEnabled(String text, boolean enabled) {
		setItemEnabled(text, enabled);
	}

	/** Opción propuesta al abrir el menú. */
	public void selectOption(String text) {
		preferred = text;
	}

	public Object choose() {
		List<String> options = new ArrayList<>();
		for (String text : items.keySet())
			if (!disabled.contains(text))
				options.add(preferred != null && preferred.equals(text) ? 0 : options.size(), text);
		if (options.isEmpty())
			return null;
		String text = Dialogs.choose(owner, title, "Elija una opción:", options.toArray(new String[0]), Dialogs.QUESTION);
		return text == null ? null : items.get(text);
	}

	public Object getSelection() {
		return choose();
	}
}
