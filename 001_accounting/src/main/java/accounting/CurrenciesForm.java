package accounting;

import java.awt.BorderLayout;

/**
 * Monedas (MONEDAS) con sus cambios por fecha (CAMBIOS): ExchangeRateLoader toma para una fecha el cambio de la
 * última fecha que no es posterior. Los cambios se editan en la lista de la moneda mostrada.
 */
public class CurrenciesForm extends BaseFrame {
	public CurrenciesForm(AppContext context) {
		super(context);
		setResizable(true);
		PanelBaseAlt editor = new PanelBaseAlt(this, "MONEDAS", "Monedas");
		Browser rates = new Browser(this, "CAMBIOS", "Cambios de la moneda");
		TextField symbol = new TextField(3);
		FormPanel2 form = editor.addCodeAndName(new NumberField(2, false), new TextField(40), rates.getPanel());
		editor.getRecord().bind("SIMBOLO", symbol);
		form.addRow("Símbolo:", symbol);
		DateField date = new DateField();
		DecimalField rate = new DecimalField(6, 6);
		rates.getRecord().addColumn("MONEDA");
		rates.getRecord().bind("FECHA", date);
		rates.getRecord().bind("CAMBIO", rate);
		rates.setKeyFields("MONEDA,FECHA");
		rates.setRequired(rate, "Cambio");
		rates.setMaster(editor);
		ColumnSet list = rates.createColumns(6);
		list.addDateColumn("FECHA", "Fecha");
		list.addNumberColumn("CAMBIO", "Cambio", 12, 6);
		FormPanel2 fields = new FormPanel2();
		fields.addRow("Fecha:", date, "Cambio:", rate);
		rates.getPanel().add(fields, BorderLayout.SOUTH);
		rates.getPanel().setBorder(new SectionBorder("Cambios"));
		setTitle("Monedas");
	}

	public static ListDefinition list(AppContext context) {
		ListDefinition list = new ListDefinition(context, "Monedas", "MONEDAS", 2, 40);
		list.addColumn("SIMBOLO", "Símbolo", 3);
		return list;
	}
}
