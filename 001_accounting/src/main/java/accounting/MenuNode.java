package accounting;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

/** Nodo del árbol de menús: un submenú, o un formulario, informe o proceso con su código de menú. */
public class MenuNode extends DefaultMutableTreeNode {

	public static final char SUBMENU = 'M', FORM = 'F', REPORT = 'R', PROCESS = 'P';

	final char kind;
	final String code;
	final Icon icon;

	MenuNode(char kind, String code, String label, Icon icon) {
		super(label);
		this.kind = kind;
		this.code = code;
		this.icon = icon;
	}

	/** Identificador del elemento para los permisos de menú, p. ej. "F:CUENTAS". */
	public String getId() {
		return kind + ":" + code;
	}

	public String getLabel() {
		return (String) getUserObject();
	}
}
