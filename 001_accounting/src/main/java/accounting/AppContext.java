package accounting;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyVetoException;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JDesktopPane;
import javax.swing.JEditorPane;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import bd4.jdbc.BaseConnection;
import lib.util.SystemInfo;
import lib.util.ThrowingRunnable;

/**
 * Ventana principal de una aplicación: escritorio de ventanas, menús de formularios, informes y procesos
 * (con los permisos revocados al usuario ocultos), el árbol de menús a la izquierda y las fábricas que
 * crean cada ventana a partir de su código de menú.
 */
public abstract class AppContext extends ConnectionManager {

	/** Permisos de menú revocados al usuario: identificadores de {@link MenuNode#getId()}. */
	public static class Permissions extends HashSet<String> {
		public void revoke(String id) {
			add(id);
		}
	}

	private final String appTitle;
	private final JDesktopPane desktop = new JDesktopPane();
	private final Permissions permissions = new Permissions();
	private final Map<String, BaseFrame> forms = new HashMap<>();
	private final Map<String, ReportJob> reports = new HashMap<>();
	private final Map<String, BaseAction> processes = new HashMap<>();
	private final Map<String, ListDefinition> lists = new HashMap<>();
	private MenuBase menuSource;
	private JPanel mainPanel;
	private HelpSite helpSite;
	private ErrorPrintStream errStream;
	private boolean multiUser;

	protected AppContext(String title) {
		super(title);
		appTitle = title;
		setJMenuBar(new JMenuBar());
		getContentPane().add(desktop, BorderLayout.CENTER);
	}

	protected abstract MenuBase createSource();

	protected abstract BaseFrame createForm(String formName);

	protected abstract ReportJob createReport(String reportName);

	protected abstract BaseAction createProcess(String processName);

	protected abstract ListDefinition createList(String listName);

	/** Elige la empresa y el ejercicio y conecta con su base de datos. */
	public abstract void loadRecords() throws EOFException, FileNotFoundException, InterruptedIOException,
			UnsupportedEncodingException, SocketException, SQLException;

	/** Abre otra ventana de la aplicación con el mismo servidor y usuario. */
	protected abstract void reopen();

	public abstract String getCompanyCode();

	/** Almacén de claves de la empresa (el de la contabilidad es un KeyStore2). */
	public abstract Object getKeys();

	public String getAppTitle() {
		return appTitle;
	}

	public void setHelpSite(HelpSite helpSite) {
		this.helpSite = helpSite;
	}

	/** Abre la conexión y averigua si en la base de datos hay más usuarios que el administrador. */
	@Override
	public Connection openConnection(String name) throws SQLException {
		Connection conn = super.openConnection(name);
		try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM SYS.USERS")) {
			rs.next();
			multiUser = rs.getInt(1) > 1;
		}
		return conn;
	}

	/** Pasa a la base de datos de otra empresa o ejercicio: cierra sus ventanas y olvida las ya creadas. */
	@Override
	public void connect(Connection conn) throws EOFException, FileNotFoundException, InterruptedIOException,
			UnsupportedEncodingException, SocketException, SQLException {
		super.connect(conn);
		for (JInternalFrame frame : desktop.getAllFrames())
			frame.dispose();
		desktop.removeAll();
		forms.clear();
		reports.clear();
		processes.clear();
		lists.clear();
	}

	/** Vuelve a leer los parámetros de la empresa tras cambiarlos y rehace los menús. */
	public void reload() throws EOFException, FileNotFoundException, InterruptedIOException,
			UnsupportedEncodingException, SocketException, SQLException {
		reconnect();
		connect(getConnection());
	}

	/** El usuario es el administrador de la base de datos (DBA) o el de la aplicación (ADMIN). */
	public boolean isAdmin() {
		String user = getCredentials().getUser();
		return "DBA".equals(user) || "ADMIN".equals(user);
	}

	public boolean isMultiUser() {
		return multiUser;
	}

	public Permissions getPermissions() {
		return permissions;
	}

	public boolean isAllowed(char kind, String code) {
		return !permissions.contains(kind + ":" + code);
	}

	// ---- Ventanas ----------------------------------------------------------------------------------

	/** Abre el formulario del código de menú y, si se indica, se sitúa en ese registro. */
	public void openForm(String code, Record key) {
		if (!EventQueue.isDispatchThread()) {
			EventQueue.invokeLater(() -> openForm(code, key));
			return;
		}
		try {
			BaseFrame frame = forms.computeIfAbsent(code, this::createForm);
			frame.open();
			if (key != null)
				frame.locate(key);
		} catch (AssertionError | Exception e) {
			showError(e);
		}
	}

	public void openRecord(String code, Record key) {
		openForm(code, key);
	}

	/** Abre el documento (factura, registro de IVA, ticket) del formulario del código, en el registro de la clave. */
	public void openDocument(String code, Record key) {
		openForm(code, key);
	}

	/** Añade la ventana al escritorio, si no está, y la muestra delante. */
	void show(BaseFrame frame) {
		if (frame.getParent() == null) {
			desktop.add(frame);
			frame.pack();
		}
		frame.setVisible(true);
		frame.toFront();
		try {
			frame.setSelected(true);
		} catch (PropertyVetoException e) {
			SystemInfo.log(e);
		}
	}

	public ReportJob getReport(String code) {
		return reports.computeIfAbsent(code, this::createReport);
	}

	/** Ejecuta el informe con los valores de la petición; sus errores llegan sin declarar. */
	public void runReport(String code, Record request) {
		try {
			getReport(code).executeRequest(request);
		} catch (Exception e) {
			throw SystemInfo.propagate(e);
		}
	}

	public BaseAction getProcess(String code) {
		return processes.computeIfAbsent(code, this::createProcess);
	}

	/** Definición de la lista de búsqueda del código indicado. */
	public ListDefinition getTable(String code) {
		return lists.computeIfAbsent(code, this::createList);
	}

	private void run(char kind, String code) {
		runAction(() -> {
			switch (kind) {
				case MenuNode.FORM -> openForm(code, null);
				case MenuNode.REPORT -> getReport(code).execute();
				default -> getProcess(code).confirm();
			}
		});
	}

	private void runAction(ThrowingRunnable action) {
		try {
			action.run();
		} catch (AssertionError | Exception e) {
			showError(e);
		}
	}

	// ---- Menús -------------------------------------------------------------------------------------

	/** Vacía la barra de menús y prepara el árbol de menús de la sesión. */
	public void clearMenuBar() {
		getJMenuBar().removeAll();
		menuSource = createSource();
	}

	public JMenu addMenu(String title) {
		JMenu menu = new JMenu(title);
		getJMenuBar().add(menu);
		return menu;
	}

	public JMenu addSubmenu(JMenu parent, String title) {
		JMenu menu = new JMenu(title);
		parent.add(menu);
		return menu;
	}

	public JMenuItem addMenuItem(JMenu menu, String label, Icon icon) {
		JMenuItem item = new JMenuItem(label, icon);
		menu.add(item);
		return item;
	}

	private void addItem(JMenu menu, char kind, String code, String label, Icon icon) {
		if (!isAllowed(kind, code))
			return;
		MenuNode node = menuSource.find(kind, code);
		if (label == null)
			label = node != null ? node.getLabel() : code;
		if (icon == null && node != null)
			icon = node.icon;
		addMenuItem(menu, label, icon).addActionListener(e -> run(kind, code));
	}

	public void addForm(JMenu menu, String code) {
		addItem(menu, MenuNode.FORM, code, null, null);
	}

	public void addReport(JMenu menu, String code) {
		addItem(menu, MenuNode.REPORT, code, null, null);
	}

	public void addProcess(JMenu menu, String code) {
		addItem(menu, MenuNode.PROCESS, code, null, null);
	}

	public void addTitledProcess(JMenu menu, String code, String title) {
		addItem(menu, MenuNode.PROCESS, code, title, null);
	}

	public void addIconItem(JMenu menu, String code, String label, Icon icon) {
		addItem(menu, MenuNode.PROCESS, code, label, icon);
	}

	public void addBackupItems(JMenu menu, String backupCode, String restoreCode) {
		JMenu submenu = addSubmenu(menu, "Copia de seguridad");
		addItem(submenu, MenuNode.PROCESS, backupCode, "Guardar", null);
		addItem(submenu, MenuNode.PROCESS, restoreCode, "Restaurar", null);
	}

	public void addCompanyChange(JMenu menu) {
		addMenuItem(menu, "Nueva ventana", null).addActionListener(e -> reopen());
	}

	public void addPreferences(JMenu menu) {
		addMenuItem(menu, "Preferencias", Icons.SETTINGS).addActionListener(e -> new PreferencesDialog(this).showDialog());
	}

	public void addHelp(JMenu menu, String label, String topic) {
		addMenuItem(menu, label, Icons.MANUAL).addActionListener(e -> runAction(() -> showHelp(topic)));
	}

	/** "Acerca de...": muestra el texto del objeto indicado (los mensajes de la aplicación). */
	public void addAbout(JMenu menu, Object about) {
		addMenuItem(menu, "Acerca de...", Icons.INFO).addActionListener(e -> Dialogs.showMessage(this,
				"Acerca de " + appTitle, about.toString(), "Aceptar", Dialogs.INFO));
	}

	public void addExit(JMenu menu) {
		addMenuItem(menu, "Salir", null).addActionListener(e -> quit());
	}

	/** Muestra en una ventana la página de la ayuda del tema indicado. */
	void showHelp(String topic) throws Exception {
		String file = helpSite == null ? null : helpSite.topicFile(topic);
		if (file == null)
			throw new DbException("No hay ayuda sobre '" + topic + "'.");
		URL url = new URL("file:/" + file);
		JEditorPane page = new JEditorPane();
		page.setEditable(false);
		page.setEditorKit(new HTMLEditorKit() {
			@Override
			public ViewFactory getViewFactory() {
				return new MediaHtmlFactory();
			}
		});
		page.read(new SequenceInputStream(helpSite.openPage(url), helpSite.openRelatedPage(url)), null);
		page.addHyperlinkListener(e -> {
			if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
				runAction(() -> showHelp(e.getDescription().replaceAll(".*/|\\.html$", "")));
		});
		BaseFrame frame = new BaseFrame(this, "Ayuda - " + appTitle);
		frame.setResizable(true);
		frame.getContentPane().add(new JScrollPane(page));
		frame.setPreferredSize(new Dimension(640, 480));
		frame.open();
	}

	// ---- Ventana principal -------------------------------------------------------------------------

	/** Pone a la izquierda del escritorio el panel principal de la aplicación. */
	protected void setMainPanel(JPanel pane) {
		if (mainPanel != null)
			getContentPane().remove(mainPanel);
		mainPanel = pane;
		getContentPane().add(pane, BorderLayout.WEST);
		getContentPane().validate();
	}

	/** Rehace el panel principal: el árbol de menús sin los elementos revocados al usuario. */
	public void updateFrame() {
		DefaultMutableTreeNode root = new DefaultMutableTreeNode();
		for (MenuNode node : menuSource.getRoots())
			copyAllowed(node, root);
		JTree tree = new JTree(root);
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		tree.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2)
					runNode(tree.getPathForLocation(e.getX(), e.getY()));
			}
		});
		tree.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER)
					runNode(tree.getSelectionPath());
			}
		});
		JPanel pane = new JPanel(new BorderLayout());
		pane.add(new JScrollPane(tree));
		setMainPanel(pane);
	}

	private void copyAllowed(MenuNode node, DefaultMutableTreeNode parent) {
		if (node.kind != MenuNode.SUBMENU && !isAllowed(node.kind, node.code))
			return;
		MenuNode copy = new MenuNode(node.kind, node.code, node.getLabel(), node.icon);
		for (int i = 0; i < node.getChildCount(); i++)
			copyAllowed((MenuNode) node.getChildAt(i), copy);
		if (node.kind != MenuNode.SUBMENU || copy.getChildCount() > 0)
			parent.add(copy);
	}

	private void runNode(TreePath path) {
		if (path != null && path.getLastPathComponent() instanceof MenuNode node && node.kind != MenuNode.SUBMENU)
			run(node.kind, node.code);
	}

	public void showFrame() {
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				quit();
			}
		});
		setSize(1024, 720);
		setLocationRelativeTo(null);
		setVisible(true);
	}

	/** Cierra la conexión y termina la aplicación. */
	public void quit() {
		try {
			closeConnection();
		} catch (SQLException e) {
			SystemInfo.log(e);
		}
		dispose();
		SystemInfo.exit(0);
	}

	// ---- Errores y salidas -------------------------------------------------------------------------

	public PrintStream getOutStream() {
		return getLogStream();
	}

	/** Consola de errores: lo que se escribe en ella se muestra en una ventana al vaciarla. */
	public PrintStream getErrStream() {
		if (errStream == null)
			errStream = new ErrorPrintStream(this, appTitle);
		return errStream;
	}

	/**
	 * Muestra el error: el mensaje si es un error de datos (SQLException); si no, también la traza, que
	 * el usuario puede copiar para enviarla.
	 */
	@Override
	public void showError(Throwable error) {
		SystemInfo.log(error);
		PrintStream err = getErrStream();
		err.println(SystemInfo.messageOf(error));
		if (!(error instanceof SQLException)) {
			err.println("#StackTrace#");
			error.printStackTrace(err);
		}
		err.flush();
	}

	/** Muestra el error de un trabajo en segundo plano en el thread de la interfaz. */
	public void reportFailure(Throwable failure) {
		EventQueue.invokeLater(() -> showError(failure));
	}

	/** Acción que cancela la sentencia en curso, o null si la conexión no lo permite. */
	public Runnable getCancelHandler() {
		if (!(getConnection() instanceof BaseConnection conn))
			return null;
		return () -> runAction(conn::cancel);
	}
}
