package accounting;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import lib.util.Tokenizer;

/**
 * Ratios (RATIOS): su nombre, la fórmula (operaciones + - * / y paréntesis sobre números y códigos de epígrafe; 365 son
 * los días del periodo) y las observaciones, con los epígrafes de balance que nombra la fórmula (RATIOSEPI): cada
 * código con el balance, grupo y epígrafe de su saldo, del ejercicio o del anterior. Así los calcula INF_RATIOS
 * (RatioBalanceReport), que toma por número todo lo que empieza por una cifra.
 */
public class RatiosForm extends BaseFrame {

	public RatiosForm(AppContext context) {
		super(context);
		setResizable(true);
		PanelBaseAlt ratio = new PanelBaseAlt(this, "RATIOS", "Ratios");
		TextField formula = new TextField(60, 120);
		TextArea notes = new TextArea(3, 60);
		JPanel center = new JPanel(new BorderLayout());
		FormPanel2 form = ratio.addCodeAndName(new NumberField(3, false), new TextField(40), center);
		ratio.getRecord().bind("FORMULA", formula);
		ratio.getRecord().bind("OBSERV", notes);
		ratio.setRequired(formula, "Fórmula");
		ratio.addValidation(formula, () -> {
			try {
				Tokenizer.tokenize(formula.getText());
			} catch (IllegalArgumentException e) {
				throw new ValidationException(e.getMessage());
			}
		});
		form.addRow("Fórmula:", formula);
		form.addRow("Observaciones:", notes);

		Browser lines = new Browser(this, "RATIOSEPI", "Epígrafes de la ratio");
		TextField code = new TextField(10, true), group = new TextField(1), epigraph = new TextField(15), name = new TextField(40);
		NumberField balance = new NumberField(3, false);
		CheckBox previous = new CheckBox("Ejercicio anterior");
		epigraph.setAutoFormat(false);
		name.setEnabled(false);
		Record record = lines.getRecord();
		record.addField("RATIO");
		record.bind("CODIGO", code);
		record.bind("BALANCE", balance);
		record.bind("GRUPO", group);
		record.bind("EPIGRAFE", epigraph);
		record.bind("ANTERIOR", previous);
		lines.setKeyFields("RATIO,CODIGO");
		lines.setMaster(ratio);
		lines.setRequired(code, "Código");
		lines.addValidation(code, () -> {
			if (!Character.isLetter(code.getText().charAt(0)))
				throw new ValidationException("El código del epígrafe debe empezar por una letra: lo que empieza por una cifra es un número.");
		});
		Record found = new Record();
		found.put("BALANCE", balance);
		found.put("GRUPO", group);
		found.put("EPIGRAFE", epigraph);
		found.put("NOMBRE", name);
		lines.addLookup("BALANCE,GRUPO,EPIGRAFE", found, "BALANEPI", "Epígrafe");
		ColumnSet columns = lines.createColumns(6);
		columns.addTextColumn("CODIGO", "Código", 10, "RATIO,CODIGO");
		columns.addColumn("BALANCE", "Balance", -3);
		columns.addColumn("GRUPO", "Grupo", 1);
		columns.addColumn("EPIGRAFE", "Epígrafe", 15);
		FormPanel2 lineForm = new FormPanel2();
		lineForm.setBorder(new SectionBorder());
		lineForm.addRow("Código:", code);
		lineForm.addRow("Balance:", balance);
		lineForm.addInline(" Grupo:", group);
		lineForm.addInline(" Epígrafe:", epigraph, name);
		lineForm.addRow("", previous);
		lines.getPanel().add(lineForm, BorderLayout.SOUTH);
		center.add(lines.getPanel(), BorderLayout.CENTER);
		setTitle("Ratios");
	}

	public static ListDefinition list(AppContext context) {
		return new ListDefinition(context, "Ratios", "RATIOS", 3, 40);
	}
}
