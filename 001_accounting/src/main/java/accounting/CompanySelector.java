/*
 * Lets the user pick the company and fiscal year to work with, from rows that CALL
 * DLG_EMPRESA_ANYO returns on the given connection for the chosen group. The rows are cached in
 * rows and filtered in memory by the search text. select() builds the window, loads the rows,
 * preselects the last access and shows the window. It then blocks in a secondary event loop until
 * accept, Cancel or closing the window calls finish, and returns chosen, which is null unless
 * accept completed. Button actions go through run, which shows any error instead of letting it
 * escape. Admins also get the delete buttons and a menu of maintenance forms.
 */
package accounting;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.time.Year;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import lib.util.ThrowingRunnable;

/**
 * Elección de la empresa y el ejercicio con que trabaja la aplicación: una ventana sobre la base de datos principal
 * con las empresas y ejercicios que puede abrir el usuario (DLG_EMPRESA_ANYO), de un grupo (GEMPRESAS) o buscadas por
 * su nombre (al pulsar Intro), desde la del último acceso (ACCESOS_ULTIMO). Crea empresas (CREAR_EMPRESA) y ejercicios (CREAR_EJERCICIO)
 * y a los administradores les deja borrarlos (BORRAR_EJERCICIO, BORRAR_EMPRESA) y abrir desde su menú las ventanas de
 * empresas, accesos de usuarios, grupos de empresas y permisos de menús.
 */
public class CompanySelector extends AppContext {

	final ComboField group = new ComboField(false);
	final TextField search = new TextField(20);
	final TextField name = new TextField(30);
	final NumberField year = new NumberField(4);
	final DefaultTableModel model = new DefaultTableModel(new Object[] {"Empresa", "Nombre", "Año"}, 0) {
		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}
	};
	final JTable table = new JTable(model);
	final JButton accept = new JButton("Aceptar");
	final JButton newCompany = new JButton("Nueva empresa");
	final JButton newYear = new JButton("Nuevo ejercicio");
	final JButton deleteYear = new JButton("Borrar ejercicio");
	final JButton deleteCompany = new JButton("Borrar empresa");
	final JButton cancel;
	private final List<Object[]> rows = new ArrayList<>();
	/**
	 * Lets select() wait on the event dispatch thread while the window keeps handling events;
	 * finish() ends the wait.
	 */
	private final SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
	/**
	 * Set only by accept, so cancelling or closing the window leaves it null.
	 */
	private Record chosen;

	private CompanySelector(AppContext frame, Connection conn, boolean firstTime) throws Exception {
		super("Empresas y ejercicios");
		setServer(frame.getServer());
		setCredentials(frame.getCredentials().getUser(), frame.getCredentials().getPassword());
		super.connect(conn);
		// The first selection offers Salir rather than Cancelar.
		cancel = new JButton(firstTime ? "Salir" : "Cancelar");
		// The all-groups entry carries null, which is passed as the group argument of
		// DLG_EMPRESA_ANYO.
		group.addItem("(todos)", null);
		for (List<Object> row : query("CALL GEMPRESAS"))
			group.addItem((String) row.get(1), row.get(0));
		// A group change queries the database again, while Enter in the search field (next line)
		// only refilters the cached rows.
		group.onSelect(e -> run(this::loadRecords));
		search.addActionListener(e -> showRows());
		year.setObject(Year.now().getValue());
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		accept.addActionListener(e -> run(this::accept));
		newCompany.addActionListener(e -> run(this::createCompany));
		newYear.addActionListener(e -> run(this::createYear));
		// The last argument is the number of key parameters the CALL takes: company and year here,
		// company only for BORRAR_EMPRESA.
		deleteYear.addActionListener(e -> run(() -> delete("el ejercicio", "CALL BORRAR_EJERCICIO (?,?)", 2)));
		deleteCompany.addActionListener(e -> run(() -> delete("la empresa y todos sus ejercicios", "CALL BORRAR_EMPRESA (?)", 1)));
		cancel.addActionListener(e -> finish());
		// Closing the window works like Cancel, so the loop always ends and select returns null.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				finish();
			}
		});
		buildWindow();
	}

	/**
	 * Muestra la ventana y espera a que se elija la empresa y el ejercicio. La fila devuelta tiene las columnas de la
	 * empresa (EMPRESAS), el año (ANYO) y el texto buscado (EBUSQUEDA); null si no se elige ninguno.
	 */
	public static Record select(AppContext frame, Connection conn, boolean firstTime) throws SQLException {
		CompanySelector selector;
		try {
			selector = new CompanySelector(frame, conn, firstTime);
		} catch (SQLException | RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new DbException(e.getMessage(), e);
		}
		try {
			selector.loadRecords();
			// With two nulls this CALL is read as a query; its first row gives the company and
			// year of the last access.
			List<List<Object>> last = selector.query("CALL ACCESOS_ULTIMO (?,?)", null, null);
			if (!last.isEmpty())
				selector.selectRow(last.get(0).get(0), last.get(0).get(1));
			selector.setVisible(true);
			// Returns only after finish() calls loop.exit(); the finally disposes the window even
			// when loading fails.
			selector.loop.enter();
			return selector.chosen;
		} finally {
			selector.dispose();
		}
	}

	private void buildWindow() {
		clearMenuBar();
		if (isAdmin()) {
			JMenu menu = addMenu("Empresas");
			addForm(menu, "EMPRESAS");
			addForm(menu, "BDDATOS");
			addForm(menu, "GEMPRESAS");
			addForm(menu, "MENPERMISOS");
		}
		FormPanel2 filter = new FormPanel2();
		filter.setBorder(new SectionBorder());
		filter.addRow("Grupo:", group);
		filter.addRow("Buscar:", search);
		FormPanel2 fields = new FormPanel2();
		fields.setBorder(new SectionBorder());
		fields.addRow("Nombre de la empresa nueva:", name);
		fields.addRow("Año del ejercicio nuevo:", year);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		// Delete buttons are added only for admins; the test reads as isAdmin() || (b is neither
		// delete button).
		for (JButton b : new JButton[] {accept, newCompany, newYear, deleteYear, deleteCompany, cancel})
			if (isAdmin() || b != deleteYear && b != deleteCompany)
				buttons.add(b);
		JPanel south = new JPanel(new BorderLayout());
		south.add(fields, BorderLayout.NORTH);
		south.add(buttons, BorderLayout.SOUTH);
		JPanel pane = new JPanel(new BorderLayout());
		pane.add(filter, BorderLayout.NORTH);
		pane.add(new JScrollPane(table), BorderLayout.CENTER);
		pane.add(south, BorderLayout.SOUTH);
		setMainPanel(pane);
		setSize(900, 560);
		setLocationRelativeTo(null);
	}

	private void run(ThrowingRunnable action) {
		try {
			action.run();
		} catch (AssertionError | Exception e) {
			showError(e);
		}
	}

	private void finish() {
		setVisible(false);
		loop.exit();
	}

	/** Filas de la consulta o del CALL en la base de datos principal. */
	private List<List<Object>> query(String sql, Object... params) throws SQLException {
		List<List<Object>> result = new ArrayList<>();
		try (PreparedStatement st = getConnection().prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				st.setObject(i + 1, params[i]);
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				List<Object> row = new ArrayList<>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					row.add(rs.getObject(i));
				result.add(row);
			}
		}
		return result;
	}

	/** Lee las empresas y ejercicios del grupo elegido. */
	@Override
	public void loadRecords() throws SQLException {
		rows.clear();
		for (List<Object> row : query("CALL DLG_EMPRESA_ANYO (?)", group.getObject()))
			rows.add(row.toArray());
		showRows();
	}

	/** Muestra las filas cuyo nombre contiene el texto buscado. */
	private void showRows() {
		// An empty search matches every row, because contains("") is always true.
		model.setRowCount(0);
		String text = search.getText().trim().toUpperCase();
		for (Object[] row : rows)
			if (((String) row[1]).toUpperCase().contains(text))
				model.addRow(row);
		if (model.getRowCount() > 0)
			table.setRowSelectionInterval(0, 0);
	}

	/**
	 * Every matching row is selected in turn, so the last match stays selected; nothing changes
	 * when none matches.
	 */
	private void selectRow(Object company, Object year) {
		for (int i = 0; i < model.getRowCount(); i++)
			if (model.getValueAt(i, 0).equals(company) && model.getValueAt(i, 2).equals(year))
				table.setRowSelectionInterval(i, i);
	}

	private Object selected(int column) throws DbException {
		int row = table.getSelectedRow();
		// run() shows this message when an action needs a row and none is selected.
		if (row < 0)
			throw new DbException("No se ha elegido ninguna empresa.");
		return model.getValueAt(row, column);
	}

	/** La empresa y el año elegidos: se anota el acceso y termina la elección. */
	private void accept() throws SQLException {
		// Model columns are 0 company code, 1 name, 2 year.
		Object company = selected(0), anyo = selected(2);
		query("CALL ACCESOS_ULTIMO (?,?)", company, anyo);
		Record record = new Record();
		try (PreparedStatement st = getConnection().prepareStatement("SELECT * FROM EMPRESAS WHERE CODIGO=?")) {
			st.setObject(1, company);
			ResultSet rs = st.executeQuery();
			rs.next();
			ResultSetMetaData md = rs.getMetaData();
			// The fields of the selected company's EMPRESAS row are copied under their column
			// names.
			for (int i = 1; i <= md.getColumnCount(); i++)
				record.put(md.getColumnName(i), rs.getObject(i));
		}
		record.put("ANYO", anyo);
		record.put("EBUSQUEDA", search.getText());
		chosen = record;
		finish();
	}

	private void createCompany() throws SQLException {
		// A blank name only warns and returns; a missing year throws through requiredYear.
		if (name.getText().isBlank()) {
			Dialogs.show(this, getTitle(), "Falta el nombre de la empresa nueva.", "Aceptar", Dialogs.WARNING);
			return;
		}
		Object anyo = requiredYear();
		// A null code makes CREAR_EMPRESA take MAX(CODIGO)+1, or 1 for an empty table.
		query("CALL CREAR_EMPRESA (?,?,?)", null, name.getText().trim(), anyo);
		// The search is cleared so the new company is not filtered out before it is selected.
		search.setText("");
		loadRecords();
		// The new company is found again as MAX(CODIGO), the code CREAR_EMPRESA just gave it.
		selectRow(query("SELECT MAX(CODIGO) FROM EMPRESAS").get(0).get(0), anyo);
		name.setText("");
	}

	private void createYear() throws SQLException {
		Object company = selected(0), anyo = requiredYear();
		query("CALL CREAR_EJERCICIO (?,?)", company, anyo);
		loadRecords();
		selectRow(company, anyo);
	}

	private Object requiredYear() throws DbException {
		if (year.getObject() == null)
			throw new DbException("Falta el año del ejercicio nuevo.");
		return year.getObject();
	}

	private void delete(String what, String call, int keys) throws SQLException {
		Object company = selected(0), anyo = selected(2);
		if (!Dialogs.confirm(this, getTitle(), "¿Desea borrar " + what + " (" + company + ": " + selected(1) + ", " + anyo + ")?",
				"Sí", "No", Dialogs.QUESTION))
			return;
		// For example, deleting company 5 uses CALL BORRAR_EMPRESA (5), while deleting its year
		// 2024 uses CALL BORRAR_EJERCICIO (5,2024).
		query(call, keys == 1 ? new Object[] {company} : new Object[] {company, anyo});
		loadRecords();
	}

	@Override
	protected MenuBase createSource() {
		// The entry names match the forms added in buildWindow and handled by createForm and
		// createList.
		MenuBase menus = new MenuBase();
		MenuNode node = menus.addSubmenu("Empresas");
		menus.addEntry(node, "EMPRESAS", "Empresas");
		menus.addEntry(node, "BDDATOS", "Accesos de usuarios");
		menus.addEntry(node, "GEMPRESAS", "Grupos de empresas");
		menus.addEntry(node, "MENPERMISOS", "Permisos de menús");
		return menus;
	}

	@Override
	protected BaseFrame createForm(String formName) {
		return switch (formName) {
			case "EMPRESAS" -> new CompaniesForm(this);
			case "BDDATOS" -> new DatabaseFrame(this);
			case "MENPERMISOS" -> new MenuPermisosFrame(this);
			// Any other name, GEMPRESAS among them, opens the company groups window.
			default -> new CompanyGroupsWindow(this);
		};
	}

	@Override
	protected ListDefinition createList(String listName) {
		return switch (listName) {
			case "EMPRESAS" -> CompaniesForm.createDescriptor(this);
			case "BDDATOS" -> DatabaseFrame.buildTable(this);
			case "GEMPRESAS" -> CompanyGroupsWindow.createMenuEntry(this);
			// Any other list name gets the system users list.
			default -> SystemUsers.list(this);
		};
	}

	@Override
	protected ReportJob createReport(String reportName) {
		// The selector defines no reports, so any name throws.
		throw new IllegalArgumentException("La elección de empresa no tiene informes: " + reportName);
	}

	@Override
	protected BaseAction createProcess(String processName) {
		throw new IllegalArgumentException("La elección de empresa no tiene procesos: " + processName);
	}

	/** Abre otra vez la elección: vuelve a leer las empresas. */
	@Override
	protected void reopen() {
		// Errors while rereading are shown rather than thrown.
		run(this::loadRecords);
	}

	@Override
	public String getCompanyCode() {
		// Code of the selected row as text, or null with no selection.
		return table.getSelectedRow() < 0 ? null : String.valueOf(model.getValueAt(table.getSelectedRow(), 0));
	}

	/** La base de datos principal no guarda certificados. */
	@Override
	public Object getKeys() {
		return null;
	}
}
