package accounting;

import javax.swing.JLabel;

/**
 * Tipos de las formas de pago (FORMASPAGOT, la tabla a la que se refiere FORMASPAGO.TIPO) con su nombre. El programa
 * da a cada código su significado (1 giro, 2 recibo, 3 reposición, 4 pagaré y 5 contado: el medio de pago de
 * Facturae, el efectivo del modelo 347, los filtros del envío de cobros), así que solo hay esos cinco.
 */
public class PaymentMethodTypesForm extends BaseFrame {
	public PaymentMethodTypesForm(AppContext context) {
		super(context);
		setResizable(true);
		PanelBaseAlt editor = new PanelBaseAlt(this, "FORMASPAGOT", "Tipos de formas de pago");
		NumberField code = new NumberField(1, false);
		editor.addCodeAndName(code, new TextField(40), new JLabel());
		editor.addValidation(code, () -> {
			if (code.getIntValue() < 1 || code.getIntValue() > 5)
				throw new ValidationException("El tipo debe ser del 1 al 5: giro, recibo, reposición, pagaré o contado.");
		});
	}

	public static ListDefinition list(AppContext context) {
		return new ListDefinition(context, "Tipos de formas de pago", "FORMASPAGOT", 1, 40);
	}
}
