/*
 * Builds the menu tree. Top-level submenus go into a list of roots, and every other node is
 * attached under the parent passed in, with its kind (submenu, form, report or process) set by the
 * method used. find walks that tree to get a node back by kind and code.
 */
package accounting;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.Icon;
import javax.swing.tree.TreeNode;

/** Árbol de menús de la aplicación, con el texto de cada formulario, informe y proceso. */
public class MenuBase {

	/**
	 * Top-level submenus only, in insertion order; nested nodes are reached through their parents.
	 */
	private final List<MenuNode> roots = new ArrayList<>();

	public MenuNode addSubmenu(String label) {
		MenuNode node = new MenuNode(MenuNode.SUBMENU, null, label, null);
		roots.add(node);
		return node;
	}

	public MenuNode addSubmenu(MenuNode parent, String label) {
		return add(parent, new MenuNode(MenuNode.SUBMENU, null, label, null));
	}

	public MenuNode addEntry(MenuNode parent, String code, String label) {
		return addEntry(parent, code, label, null);
	}

	public MenuNode addEntry(MenuNode parent, String code, String label, Icon icon) {
		return add(parent, new MenuNode(MenuNode.FORM, code, label, icon));
	}

	public MenuNode addReport(MenuNode parent, String code, String label) {
		return add(parent, new MenuNode(MenuNode.REPORT, code, label, null));
	}

	public MenuNode addAction(MenuNode parent, String code, String label) {
		return addAction(parent, code, label, null);
	}

	public MenuNode addAction(MenuNode parent, String code, String label, Icon icon) {
		return add(parent, new MenuNode(MenuNode.PROCESS, code, label, icon));
	}

	private static MenuNode add(MenuNode parent, MenuNode node) {
		parent.add(node);
		return node;
	}

	public List<MenuNode> getRoots() {
		return roots;
	}

	/** El elemento de ese tipo y código, o null si no está en el árbol. */
	public MenuNode find(char kind, String code) {
		// Searches each root depth-first and returns the first match. Submenus carry a null code,
		// so they never match, and a null code argument throws.
		for (MenuNode root : roots) {
			for (Enumeration<TreeNode> e = root.depthFirstEnumeration(); e.hasMoreElements();) {
				MenuNode node = (MenuNode) e.nextElement();
				if (node.kind == kind && code.equals(node.code))
					return node;
			}
		}
		return null;
	}
}
