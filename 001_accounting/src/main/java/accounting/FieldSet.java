package accounting;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

import lib.util.CurrentSupplier;
import lib.util.SystemInfo;
import lib.util.Task;
import lib.util.Validator;

/**
 * Campos de un diálogo de proceso: el registro que los reúne, sus valores por defecto, los obligatorios,
 * las comprobaciones y las búsquedas en tablas que rellenan los campos de nombre.
 */
final class FieldSet {

	final Record record = new Record();
	private final ConnectionManager app;
	private final Map<CurrentSupplier, Object> defaults = new LinkedHashMap<>();
	private final Map<Object, String> captions = new HashMap<>();
	private final List<Validator> validators = new ArrayList<>();
	private final Map<CurrentSupplier, List<Task>> lookups = new LinkedHashMap<>();

	FieldSet(ConnectionManager app) {
		this.app = app;
	}

	/** Valor que toma el campo al limpiar el diálogo; si es otro campo o valor calculado, el suyo de ese momento. */
	void setDefault(CurrentSupplier field, Object value) {
		defaults.put(field, value);
	}

	void setCaption(Object field, String caption) {
		captions.put(field, caption);
	}

	String captionOf(Object field, String name) {
		return captions.getOrDefault(field, name);
	}

	void addValidator(Validator validator) {
		validators.add(validator);
	}

	void require(CurrentSupplier field, String caption) {
		setCaption(field, caption);
		validators.add(() -> {
			if (field.getObject() == null) {
				if (field instanceof JComponent c)
					UiUtil.showComponent(c);
				throw new ValidationException("Falta el dato: " + captionOf(field, caption) + ".");
			}
		});
	}

	void require(String column, String caption) {
		require(record.getField(column), caption);
	}

	/**
	 * Al cambiar el último campo de la clave, lee de la tabla las demás columnas del registro (las vacía si
	 * falta la clave); si no existe la clave, es un error.
	 */
	void addLookup(String keys, Record rec, String table, String caption) {
		String[] names = keys.split(",");
		List<String> keyList = List.of(names);
		Task load = () -> {
			for (String name : names) {
				if (rec.get(name) == null) {
					for (int i = 1; i <= rec.size(); i++)
						if (!keyList.contains(rec.getFieldName(i)))
							rec.set(rec.getFieldName(i), null);
					return;
				}
			}
			if (!DbQueries.exists(app.getConnection(), table, names, rec))
				throw new ValidationException(caption + " no existe.");
		};
		validators.add(() -> run(load));
		CurrentSupplier last = rec.getField(names[names.length - 1]);
		captions.putIfAbsent(last, caption);
		List<Task> tasks = lookups.computeIfAbsent(last, f -> new ArrayList<>());
		tasks.add(load);
		DbQueries.bindAction(last, () -> {
			for (Task task : tasks)
				task.run();
		});
	}

	/** El código debe existir en la columna CODIGO de la tabla; si hay campo de nombre, se rellena con NOMBRE. */
	void addCodeLookup(CurrentSupplier code, CurrentSupplier name, String table, String caption) {
		Record rec = new Record();
		rec.put("CODIGO", code);
		if (name != null)
			rec.put("NOMBRE", name);
		setCaption(code, caption);
		addLookup("CODIGO", rec, table, caption);
	}

	/** Con la tecla de búsqueda en el campo de la columna se elige el registro en la lista indicada. */
	void addSearch(String column, Record rec, String listName) {
		JComponent field = (JComponent) rec.getField(column);
		field.getInputMap().put(PreferencesDialog.findKeyStroke(), "buscar");
		field.getActionMap().put("buscar", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Record chosen = ((AppContext) app).getTable(listName).choose();
				if (chosen != null)
					rec.update(chosen);
			}
		});
	}

	/** Limpia los campos y les pone sus valores por defecto. */
	void reset() {
		record.clear();
		defaults.forEach((field, value) -> field.setObject(value instanceof CurrentSupplier s ? s.getObject() : value));
	}

	/** Comprueba los campos obligatorios, las comprobaciones y las búsquedas. */
	void validate() {
		for (Validator validator : validators)
			validator.validate();
	}

	/** Vuelve a leer de las tablas los campos que dependen de otros. */
	void reload() {
		for (List<Task> tasks : lookups.values()) {
			for (Task task : tasks) {
				try {
					run(task);
				} catch (ValidationException e) {
					// la clave ya no existe: el campo se queda como está
				}
			}
		}
	}

	private static void run(Task task) {
		try {
			task.run();
		} catch (Exception e) {
			throw SystemInfo.propagate(e);
		}
	}
}
