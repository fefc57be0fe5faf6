package accounting;

/**
 * Índice de la ayuda de la contabilidad: la portada "index" y, en el orden de sus menús (MainMenu), una página por
 * menú, formulario (Frm_), informe (Inf_) y proceso (Pro_), cada una bajo la de su menú.
 */
public class AccountingHelpSite extends HelpSite {

	private int menus;

	public AccountingHelpSite() {
		super("Contabilidad");
		addTopic(null, "index", "Contabilidad", "Manual");
		for (MenuNode node : new MainMenu().getRoots())
			addTopics("index", node);
	}

	private void addTopics(String parent, MenuNode node) {
		String file = switch (node.kind) {
			case MenuNode.FORM -> "Frm_" + node.code;
			case MenuNode.REPORT -> "Inf_" + node.code;
			case MenuNode.PROCESS -> "Pro_" + node.code;
			default -> "Men_" + ++menus;
		};
		if (hasTopic(file))
			return;
		addTopic(parent, file, node.getLabel(), node.getLabel());
		for (int i = 0; i < node.getChildCount(); i++)
			addTopics(file, (MenuNode) node.getChildAt(i));
	}
}
