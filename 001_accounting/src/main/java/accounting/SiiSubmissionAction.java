package accounting;

import javax.swing.border.EmptyBorder;

/**
 * Envío de facturas al SII: el diálogo pide si las facturas son anteriores al SII, el tipo de comunicación (alta o
 * modificación), el libro y la serie, y lanza el envío de las facturas pendientes (SiiRunTask, CALL SII_RUN) en
 * segundo plano; no se lanza otro mientras dura.
 */
public class SiiSubmissionAction extends SiiSendProcess {

	final CheckBox previousOption = new CheckBox("Facturas anteriores al SII");
	final ComboField typeField = new ComboField(false);
	final ComboField bookField = new ComboField(false);
	final TextField seriesField = new TextField(2);

	public SiiSubmissionAction(AppContext app, AccountingParams session) {
		super(app, session);
		typeField.addItem("Alta", "A0");
		typeField.addItem("Modificación", "A1");
		bookField.addItem("Facturas emitidas y recibidas", null);
		bookField.addItem("Facturas emitidas", "IVAREP");
		bookField.addItem("Facturas recibidas", "IVASOP");
		new ActionDialog(this) {
			{
				getRecord().bind("PREVIO", previousOption);
				getRecord().bind("TIPO", typeField);
				getRecord().bind("LIBRO", bookField);
				getRecord().bind("SERIE", seriesField);
				setDefault(previousOption, Boolean.FALSE);
				setDefault(typeField, "A0");
				FormPanel2 panel = new FormPanel2();
				panel.setBorder(new EmptyBorder(5, 5, 5, 5));
				panel.addField("", previousOption);
				panel.addField("Comunicación:", typeField);
				panel.addField("Libro:", bookField);
				panel.addField("Serie:", seriesField);
				getContentPane().add(panel);
			}

			@Override
			public boolean canSave() {
				return !sending && Confirmer.confirm(this);
			}

			@Override
			public void performAction() {
				sending = true;
				new SiiRunTask(SiiSubmissionAction.this, previousOption.isSelected(), (String) typeField.getObject(), (String) bookField.getObject(),
					seriesField.getTextOrNull(), null);
			}
		};
	}
}
