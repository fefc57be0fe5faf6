package accounting;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import lib.util.XArray;
import lombok.SneakyThrows;

/**
 * Filtro por tipos de clasificación (TIPOSCLI...): una casilla por tipo y si se incluyen o se excluyen
 * los contactos que tengan alguno de los tipos marcados (argumentos de TIPOS_COMPROBAR).
 */
class ClassificationPanel extends JPanel {

	private final AppContext app;
	private final ComboField mode = new ComboField(false);
	private final JPanel grid = new JPanel(new GridLayout(0, 1));
	/**
	 * boxes and codes are filled together, so index i of one matches index i of the other.
	 */
	private final ArrayList<CheckBox> boxes = new ArrayList<>();
	private final ArrayList<Object> codes = new ArrayList<>();
	private String table;

	ClassificationPanel(AppContext app) {
		super(new BorderLayout());
		this.app = app;
		mode.addItem("Incluir los tipos marcados", false);
		mode.addItem("Excluir los tipos marcados", true);
		// Starts in include mode, and reset returns to it.
		mode.setObject(false);
		add(mode, BorderLayout.NORTH);
		add(new JScrollPane(grid), BorderLayout.CENTER);
	}

	void setColumns(int columns) {
		grid.setLayout(new GridLayout(0, columns));
	}

	void setTable(String table) {
		this.table = table;
	}

	/** Vuelve a leer los tipos de la tabla, sin ninguno marcado. */
	@SneakyThrows
	void reset() {
		// Rebuilds the boxes from scratch, so types deleted from the table disappear and none stay
		// checked.
		grid.removeAll();
		boxes.clear();
		codes.clear();
		try (Statement st = app.getConnection().createStatement();
				ResultSet rs = st.executeQuery("SELECT CODIGO,NOMBRE FROM " + table + " ORDER BY CODIGO")) {
			while (rs.next()) {
				CheckBox box = new CheckBox(rs.getString(2));
				boxes.add(box);
				codes.add(rs.getObject(1));
				grid.add(box);
			}
		}
		mode.setObject(false);
		grid.revalidate();
	}

	/** true si se excluyen los contactos con alguno de los tipos marcados. */
	Boolean isExcluding() {
		return (Boolean) mode.getObject();
	}

	/** Códigos de los tipos marcados, o null si no hay ninguno (sin filtro). */
	XArray getMarkedTypes() {
		XArray marked = new XArray();
		for (int i = 0; i < boxes.size(); i++)
			if (boxes.get(i).isSelected())
				marked.add(codes.get(i));
		// Null rather than an empty list means no filter at all.
		return marked.isEmpty() ? null : marked;
	}
}
