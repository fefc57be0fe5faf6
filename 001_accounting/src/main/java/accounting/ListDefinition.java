package accounting;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;


/**
 * Lista de búsqueda de una tabla: sus columnas, enlaces y órdenes. Se abre en un diálogo situado en el
 * valor del campo; la fila elegida (getRecord) vuelve a los campos del formulario.
 */
public class ListDefinition {
	final ConnectionManager context;
	final String title;
	private final String database;
	private final ListConfig columns;
	private Record chosen;
	private JDialog dialog;
	private final List<Object[]> lookups = new ArrayList<>();

	/** Lista de código y nombre (columnas CODIGO y NOMBRE); un código de ancho negativo es de texto. */
	public ListDefinition(ConnectionManager context, String title, String table, int codeLength, int nameLength) {
		this(context, title, null, table, "CODIGO", 0, true);
		if (codeLength < 0)
			columns.addTextColumn("CODIGO", " Código ", -codeLength, "CODIGO");
		else
			columns.addNumberColumn("CODIGO", " Código ", codeLength, "CODIGO");
		columns.addTextColumn("NOMBRE", "Nombre", nameLength, "NOMBRE,CODIGO");
	}

	public ListDefinition(ConnectionManager context, String title, String table, String keys) {
		this(context, title, null, table, keys, 0, true);
	}

	/** @param prefix primeras columnas de la clave que fijan los valores del campo al abrir la lista. */
	public ListDefinition(ConnectionManager context, String title, String table, String keys, int prefix) {
		this(context, title, null, table, keys, prefix, true);
	}

	/** Lista de una tabla de otra base de datos del servidor. */
	public ListDefinition(ConnectionManager context, String title, String database, String table, String keys) {
		this(context, title, database, table, keys, 0, true);
	}

	ListDefinition(ConnectionManager context, String title, String database, String table, String keys, int prefix,
		boolean readOnly) {
		this.context = context;
		this.title = title;
		this.database = database;
		columns = new ListConfig(12, this::connection, table, keys, prefix, readOnly);
	}

	private Connection connection() {
		try {
			return database == null || database.equals(context.getDatabase()) ? context.getConnection()
				: context.openConnection(database);
		}
		catch (java.sql.SQLException ex) {
			throw lombok.Lombok.sneakyThrow(ex);
		}
	}

	public ColumnSet getColumns() {
		return columns;
	}

	public void addColumn(String name, String title, int width) {
		columns.addColumn(name, title, width);
	}

	public void addTextColumn(String name, String title, int width, String sortKeys) {
		columns.addTextColumn(name, title, width, sortKeys);
	}

	public void addTextColumn(String name, String title, int width) {
		columns.addTextColumn(name, title, width);
	}

	public void addCharColumn(String name, String title, int width, String sortKeys) {
		columns.addTextColumn(name, title, width, sortKeys);
	}

	public void addNumberColumn(String name, String title, int width, String sortKeys) {
		columns.addNumberColumn(name, title, width, sortKeys);
	}

	public void addSortableColumn(String name, String title, int width, String sortKeys) {
		columns.addColumn(name, title, width, sortKeys);
	}

	public void addDateColumn(String name, String title, String sortKeys) {
		columns.addDateColumn(name, title, sortKeys);
	}

	public void addTimeColumn(String name, String title) {
		columns.addColumn(name, title, 5);
	}

	public void addComputedColumn(String title, int width, Function<? super FieldMap, ?> function) {
		columns.addComputedColumn(title, width, function);
	}

	public void addHiddenField(String name) {
		columns.addHiddenColumn(name);
	}

	public void addJoin(String local, String remote, String table) {
		columns.addJoin(local, remote, table);
	}

	/** Las columnas locales se eligen con otra lista, de la que se toman las columnas remotas. */
	public void addLookup(String locals, String remotes, ListDefinition list) {
		lookups.add(new Object[] {PanelBase.split(locals), PanelBase.split(remotes), list});
	}

	/**
	 * Abre la lista para elegir el valor de la columna fieldName de values (situada en sus valores si
	 * position); la fila elegida queda en getRecord.
	 */
	@SuppressWarnings("unchecked")
	public void fetch(String fieldName, Record values, boolean position) {
		for (Object[] lookup : lookups) {
			List<String> locals = (List<String>)lookup[0], remotes = (List<String>)lookup[1];
			if (locals.contains(fieldName)) {
				ListDefinition list = (ListDefinition)lookup[2];
				Record mapped = new Record();
				for (int i = 0; i < locals.size(); i++)
					mapped.put(remotes.get(i), values.contains(locals.get(i)) ? values.get(locals.get(i)) : null);
				list.fetch(remotes.get(locals.indexOf(fieldName)), mapped, position);
				chosen = null;
				if (list.chosen != null) {
					chosen = new Record();
					for (int i = 0; i < locals.size(); i++)
						chosen.put(locals.get(i), list.chosen.get(remotes.get(i)));
				}
				return;
			}
		}
		if (dialog == null)
			dialog = createDialog(SwingUtilities.getWindowAncestor(context.getContentPane()));
		open(position ? values : new Record());
		dialog.setVisible(true);
	}

	/** Abre la lista desde el principio y devuelve la fila elegida, o null. */
	public Record choose() {
		fetch(null, new Record(), false);
		return chosen;
	}

	/** Lee las filas y se sitúa en las que empiezan por los valores de position. */
	ListConfig open(Record position) {
		chosen = null;
		if (columns.table.getColumnCount() == 0)
			columns.build();
		columns.locate(columns.keys().get(columns.keys().size() - 1), position);
		return columns;
	}

	/** Elige la fila seleccionada. */
	void accept() {
		chosen = columns.getCurrentRecord();
	}

	public boolean updateRequested() {
		return chosen != null;
	}

	/** La fila elegida en la última apertura, o null. */
	public Record getRecord() {
		return chosen;
	}

	private JDialog createDialog(Window parent) {
		JDialog dialog = new JDialog(parent, title, JDialog.ModalityType.APPLICATION_MODAL);
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(columns, BorderLayout.CENTER);
		dialog.setContentPane(panel);
		Runnable choose = () -> {
			accept();
			dialog.dispose();
		};
		columns.table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2)
					choose.run();
			}
		});
		panel.registerKeyboardAction(e -> choose.run(), KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
			JComponent.WHEN_IN_FOCUSED_WINDOW);
		panel.registerKeyboardAction(e -> dialog.dispose(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
			JComponent.WHEN_IN_FOCUSED_WINDOW);
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
		return dialog;
	}
}
