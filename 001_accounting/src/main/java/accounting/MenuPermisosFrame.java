package accounting;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

import lib.util.XArray;

/**
 * Ventana de los grupos de permisos de menús (MENPERMISOS): el grupo y el árbol de los menús de la
 * aplicación, donde se desmarcan las opciones que el grupo no puede usar. Las opciones quitadas se
 * guardan con el grupo (datos extra del formulario FRM_MENPERMISOS) en MENPERMISOSREV (CODIGO, MENU).
 */
public class MenuPermisosFrame extends BaseFrame {
	/** La ventana es el módulo de permisos de su formulario. */
	final MenuPermisosFrame module = this;
	final JTree panel;
	private final Set<String> revoked = new HashSet<>();
	private final MenuPermisosPanel editor;

	public MenuPermisosFrame(AppContext app) {
		super(app);
		setResizable(true);
		DefaultMutableTreeNode root = new DefaultMutableTreeNode("Menús");
		for (MenuNode node : new MainMenu().getRoots())
			root.add(node);
		panel = new JTree(root);
		JCheckBox box = new JCheckBox();
		panel.setCellRenderer((TreeCellRenderer)(tree, value, selected, expanded, leaf, row, focus) -> {
			box.setText(value instanceof MenuNode ? ((MenuNode)value).getLabel() : value.toString());
			box.setSelected(!(value instanceof MenuNode && revoked.contains(((MenuNode)value).getId())));
			box.setOpaque(false);
			return (Component)box;
		});
		panel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				TreePath path = panel.getPathForLocation(e.getX(), e.getY());
				if (path != null && path.getLastPathComponent() instanceof MenuNode) {
					String id = ((MenuNode)path.getLastPathComponent()).getId();
					if (!revoked.remove(id))
						revoked.add(id);
					panel.repaint();
				}
			}
		});
		editor = new MenuPermisosPanel(this);
	}

	JComponent createPanel() {
		return new ScrollPane(panel);
	}

	/** Las opciones de menú quitadas al grupo. */
	XArray getPermissions() {
		return new XArray(revoked);
	}

	void deletePermissions(String group) throws SQLException {
		try (PreparedStatement st = getConnection().prepareStatement("DELETE FROM MENPERMISOSREV WHERE CODIGO=?")) {
			st.setObject(1, group);
			st.executeUpdate();
		}
	}

	/** Lee las opciones quitadas al grupo mostrado. */
	void reload() throws SQLException {
		revoked.clear();
		Object group = editor.getRecord().get("CODIGO");
		if (group != null)
			try (PreparedStatement st = getConnection().prepareStatement("SELECT MENU FROM MENPERMISOSREV WHERE CODIGO=?")) {
				st.setObject(1, group);
				ResultSet rs = st.executeQuery();
				while (rs.next())
					revoked.add(rs.getString(1));
			}
		panel.repaint();
	}
}
