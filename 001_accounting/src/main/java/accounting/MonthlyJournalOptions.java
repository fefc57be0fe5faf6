package accounting;

import lib.util.XDate;

/** Opciones del diario mensual: nivel de las cuentas y opciones de página. */
class MonthlyJournalOptions extends JobFrame {
	final MonthlyJournalReport owner;
	private NumberField levelField = new NumberField(2);
	private TextField titleField = new TextField(40);
	private DateField dateField = new DateField();
	private NumberField startPageField = new NumberField(5);
	private NumberField marginField = new NumberField(3);

	MonthlyJournalOptions(MonthlyJournalReport owner) {
		super(owner);
		this.owner = owner;
		FormPanel2 p1 = new FormPanel2();
		p1.setBorder(new SectionBorder());
		p1.addRow("Nivel de las cuentas:", levelField);
		FormPanel2 p0 = new FormPanel2();
		p0.setBorder(new SectionBorder("Opciones de página"));
		p0.addLabeledRow("Título:", titleField);
		p0.addRow("Fecha:", dateField, "  Página inicio:");
		p0.append(startPageField);
		p0.addRow("Margen:", marginField, "milímetros a la izquierda");
		BoxPanel p = new BoxPanel(true);
		p.add(p1);
		p.add(p0);
		p.add(owner.createPanel(true));
		getContentPane().add(p);

		Record pars = getParameters();
		pars.bind("NIVEL", levelField);
		pars.bind("TITULO", titleField);
		pars.bind("FECHAINF", dateField);
		pars.bind("PAGINI", startPageField);
		pars.bind("MARGENIZQ", marginField);
		setDefault(levelField, Integer.valueOf(owner.params.getMovementLevel()));
		setDefault(titleField, owner.getTitle());
		setDefault(dateField, XDate.CURRENT);
		setDefault(startPageField, Integer.valueOf(1));
		setDefault(marginField, Integer.valueOf(owner.params.getMode()));
	}
}
