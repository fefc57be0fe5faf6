package accounting;

import java.awt.BorderLayout;

/**
 * Tipos de amortización (AMORTIP: código y nombre, que agrupan las fichas) y métodos de amortización (AMORMET). El
 * programa da a cada método su cálculo (DepreciationCalculator): 1 lineal, 2 porcentaje constante, 3 números dígitos
 * decrecientes y 4 números dígitos crecientes, así que solo hay esos cuatro, con el nombre que se les dé.
 */
public class AmortizationTypesForm extends BaseFrame {

	public AmortizationTypesForm(AppContext context, AccountingParams config) {
		super(context);
		setResizable(true);
		PanelBaseAlt types = new PanelBaseAlt(this, "AMORTIP", "Tipos de amortización");
		Browser methods = new Browser(this, "AMORMET", "Métodos de amortización");
		types.addCodeAndName(new NumberField(3, false), new TextField(40), methods.getPanel());
		NumberField code = new NumberField(1, false);
		TextField name = new TextField(40);
		methods.getRecord().bind("CODIGO", code);
		methods.getRecord().bind("NOMBRE", name);
		methods.setKeyFields("CODIGO");
		methods.setRequired(name, "Nombre");
		methods.addValidation(code, () -> {
			if (code.getIntValue() < 1 || code.getIntValue() > 4)
				throw new ValidationException("El método debe ser del 1 al 4: lineal, porcentaje constante, números dígitos decrecientes o crecientes.");
		});
		ColumnSet list = methods.createColumns(4);
		list.addNumberColumn("CODIGO", "Método", 1);
		list.addTextColumn("NOMBRE", "Nombre", 40);
		FormPanel2 form = new FormPanel2();
		form.addRow("Método:", code, "Nombre:", name);
		methods.getPanel().add(form, BorderLayout.SOUTH);
		methods.getPanel().setBorder(new SectionBorder("Métodos"));
		setTitle("Tipos de amortización");
		methods.reloadList();
	}

	public static ListDefinition list(AppContext context) {
		return new ListDefinition(context, "Tipos de amortización", "AMORTIP", 3, 40);
	}

	public static ListDefinition methodsList(AppContext context) {
		return new ListDefinition(context, "Métodos de amortización", "AMORMET", 1, 40);
	}
}
