package accounting;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lib.util.ConstantValue;
import lib.util.CurrentSupplier;


/**
 * Editor de las filas de detalle de otro editor (su maestro): las filas cuya clave empieza por la del
 * maestro se muestran en una lista, y la fila elegida en la lista se edita en los campos.
 */
public class Browser extends PanelBase {
	private ListConfig list;
	private boolean insertAllowed = true;
	/** Mientras se vuelve a leer la lista, elegir una fila no la muestra. */
	private boolean quiet;

	public Browser(BaseFrame owner, String tableName, String title) {
		super(owner, tableName, title);
	}

	/** Lista de las filas del detalle con las filas visibles indicadas (se crea una vez). */
	public ListConfig createListConfig(int visibleRows) {
		if (list == null) {
			list = new ListConfig(visibleRows, this::getConnection, tableName, String.join(",", getKeyFields()), 0, true);
			getPanel().add(list, java.awt.BorderLayout.CENTER);
			list.setRowListener(() -> {
				Record key = list.getSelectedKey();
				if (!quiet && key != null && !key.equals(currentKey()))
					locateRow(key);
			});
			list.table.addMouseListener(new java.awt.event.MouseAdapter() {
				@Override
				public void mouseClicked(java.awt.event.MouseEvent e) {
					if (e.getClickCount() == 2)
						refreshData();
				}
			});
		}
		return list;
	}

	public ColumnSet createColumns(int visibleRows) {
		return createListConfig(visibleRows);
	}

	public ColumnSet createTable(int visibleRows) {
		return createListConfig(visibleRows);
	}

	public ColumnSet createColumnSet(int visibleRows) {
		return createListConfig(visibleRows);
	}

	public ListConfig getTable() {
		return createListConfig(8);
	}

	public ListConfig getGrid() {
		return getTable();
	}

	private void locateRow(Record key) {
		try {
			locate(key);
		}
		catch (Exception ex) {
			throw lombok.Lombok.sneakyThrow(ex);
		}
	}

	private Record currentKey() {
		if (isNew())
			return null;
		Record key = new Record();
		for (String name : getKeyFields())
			key.put(name, getOriginal().get(name));
		return key;
	}

	/**
	 * Columna de la lista que muestra el campo: la suya, o la de la tabla de una búsqueda (enlazada a la
	 * lista con un alias por búsqueda, y que la lista lee) si el campo es de los datos que la búsqueda trae.
	 */
	@Override
	public String columnOf(Object field) {
		if (boundColumn(field) != null)
			return boundColumn(field);
		for (int n = 0; n < lookups.size(); n++) {
			Lookup lookup = lookups.get(n);
			for (String name : lookup.fields.names())
				if (lookup.fields.getField(name) == field && !lookup.keys.contains(name)) {
					String alias = "L" + n;
					if (joined.add(alias)) {
						List<String> locals = new ArrayList<>();
						for (String key : lookup.keys) {
							CurrentSupplier local = lookup.fields.getField(key);
							locals.add(local instanceof ConstantValue ? "'" + local.getObject() + "'" : super.columnOf(local));
						}
						getTable().addJoin(String.join(",", locals), String.join(",", lookup.keys), lookup.table + " " + alias);
					}
					getTable().addHiddenColumn(alias + "." + name);
					return alias + "." + name;
				}
		}
		return super.columnOf(field);
	}

	private final Set<String> joined = new HashSet<>();

	/** Valores de la clave de la fila mostrada, para borrar sus dependientes. */
	public Record getKeyValues() {
		return currentKey();
	}

	/** El editor maestro: sus valores de clave fijan las primeras columnas de la clave del detalle. */
	public void setMaster(PanelBase master) {
		this.master = master;
		master.details.add(this);
	}

	public void setPanel(PanelBase master) {
		setMaster(master);
	}

	public void linkTo(PanelBase master) {
		setMaster(master);
	}

	public void setSource(PanelBase master) {
		setMaster(master);
	}

	/** Al cambiar el maestro se leen las filas de la lista y se muestra la primera. */
	@Override
	void masterChanged() {
		try {
			clearFields();
			reloadList();
		}
		catch (Exception ex) {
			throw lombok.Lombok.sneakyThrow(ex);
		}
	}

	/** Vuelve a leer las filas del maestro; se queda en la fila mostrada o, si no hay, muestra la primera. */
	void reloadList() {
		if (list == null)
			return;
		quiet = true;
		try {
			list.clearRows();
			if (master == null || !master.isNew())
				list.applyFilter(fixedValues(), false);
		}
		finally {
			quiet = false;
		}
		if (!isNew())
			shown();
		else if (list.hasRows())
			list.table.setRowSelectionInterval(0, 0);
	}

	@Override
	void shown() {
		super.shown();
		if (list != null) {
			quiet = true;
			list.select(currentKey());
			quiet = false;
		}
	}

	/** La fila del detalle que se edita. */
	public Record getCurrentRecord() {
		return getRecord();
	}

	/** Relación con otra tabla de la que se muestran datos de la fila (ver addLookup). */
	public void addRelation(String keys, Record fields, String table, String label) {
		addLookup(keys, fields, table, label);
	}

	/** Modo detalle: las filas se editan en los campos, no en las celdas de la lista. */
	public void setDetailMode(boolean detail) {
		getTable().setEditable(!detail);
	}

	/** Nombre de la columna en los mensajes: el dato es obligatorio. */
	public void setFieldLabel(String column, String label) {
		setRequired(column, label);
	}

	/** Sin copia, las filas de la lista no se pueden copiar al portapapeles. */
	public void setCopyable(boolean copyable) {
		if (!copyable)
			getTable().table.setTransferHandler(null);
	}

	public void setInsertAllowed(boolean allowed) {
		insertAllowed = allowed;
	}

	@Override
	public void save() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException,
		SocketException, SQLException {
		if (master != null && master.isNew())
			throw new DbException("Primero hay que guardar la fila de " + master.title + ".");
		super.save();
		reloadList();
	}

	@Override
	public void delete() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException,
		SocketException, SQLException {
		super.delete();
		reloadList();
	}

	/** Alta de la fila: por defecto se asigna al maestro. */
	@Override
	public void insertRecord() throws EOFException, FileNotFoundException, InterruptedIOException,
		UnsupportedEncodingException, SocketException {
		onInsert();
	}

	public void onInsert() {
		assignToGroup();
	}

	/** Asigna la fila al maestro insertándola; sin inserciones, lo redefinen las subclases. */
	public void assignToGroup() {
		try {
			if (!insertAllowed)
				throw new DbException("No se pueden añadir filas en " + title + ".");
			super.insertRecord();
		}
		catch (Exception ex) {
			throw lombok.Lombok.sneakyThrow(ex);
		}
	}

	@Override
	public void deleteRecord() throws EOFException, FileNotFoundException, InterruptedIOException,
		UnsupportedEncodingException, SocketException, SQLException {
		onDelete();
	}

	public void onDelete() {
		removeFromGroup();
	}

	/** Quita la fila del maestro borrándola. */
	public void removeFromGroup() {
		try {
			super.deleteRecord();
		}
		catch (Exception ex) {
			throw lombok.Lombok.sneakyThrow(ex);
		}
	}
}
