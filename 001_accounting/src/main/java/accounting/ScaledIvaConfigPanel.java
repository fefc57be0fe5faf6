package accounting;

/**
 * Configuración de la prorrata de IVA (el porcentaje de IVA deducible de PARIVA), la ventana gemela de la
 * configuración de IVA soportado. El código solo muestra que es un panel de configuración de IVA; se toma
 * el dato de PARIVA que la escala de deducción necesita.
 */
class ScaledIvaConfigPanel extends ConfigPanelBase {
	private final AmountField deductible = new AmountField(4, 2, false);

	ScaledIvaConfigPanel(ScaledIvaWindow owner) {
		super(owner, "PARIVA", "Prorrata de IVA");
		getRecord().bind("DEDUCIBLE", deductible);
		addCodeField("CODIGO");
		setRequired(deductible, "% de IVA deducible");
		addValidator(deductible, () -> {
			if (deductible.getAmount().compareTo(Numbers.HUNDRED) > 0)
				throw new ValidationException("El % de IVA deducible debe estar entre 0 y 100.");
		});
		FormPanel2 panel = new FormPanel2();
		panel.setBorder(new SectionBorder());
		panel.addRow("Prorrata de IVA deducible:", deductible, "%");
		getPages().add(panel);
	}
}
