package accounting;

import javax.swing.JLabel;

/** Países (PAISES): el código de dos letras de los contactos y el de tres letras (ALFA3) que pide Facturae. */
public class CountriesForm extends BaseFrame {
	public CountriesForm(AppContext context) {
		super(context);
		setResizable(true);
		PanelBaseAlt editor = new PanelBaseAlt(this, "PAISES", "Países");
		TextField alpha3 = new TextField(3, true);
		FormPanel2 form = editor.addCodeAndName(new TextField(2, true), new TextField(40), new JLabel());
		editor.getRecord().bind("ALFA3", alpha3);
		form.addRow("Código de 3 letras:", alpha3);
	}

	public static ListDefinition list(AppContext context) {
		return new ListDefinition(context, "Países", "PAISES", -2, 40);
	}
}
