package accounting;

/**
 * Representantes: contactos de tipo R (REPRESENTANTES), que gestionan cobros como cobradores (COBROS.GESTIPO 'R').
 * Sólo tienen los datos de su contacto (ContactsForm.Editor).
 */
public class RepresentativesForm extends BaseFrame {

	public RepresentativesForm(AppContext context, AccountingParams params) {
		super(context);
		setResizable(true);
		new ContactsForm.Editor(this, params, "REPRESENTANTES", "Representantes");
	}

	public static ListDefinition list(AppContext context, AccountingParams params) {
		ListDefinition list = new ListDefinition(context, "Representantes", "CONTACTOS", "TIPO,CODIGO", 1);
		list.getColumns().setFilter("TIPO='R'");
		list.addNumberColumn("CODIGO", " Código ", params.getCodeLength(), "TIPO,CODIGO");
		list.addTextColumn("NOMBREF", "Nombre", 40, "TIPO,NOMBREF,CODIGO");
		return list;
	}
}
