package accounting;

import lib.util.XDate;

/** Opciones del listado de amortizaciones: tipo y método, periodo, situación y opciones de página. */
class AmortizationOptions extends JobFrame {
	final AmortizationReport owner;
	private NumberField typeField = new NumberField(3);
	private TextField typeName = new TextField(30);
	private NumberField methodField = new NumberField(3);
	private TextField methodName = new TextField(30);
	private DateField startDate = new DateField();
	private DateField endDate = new DateField();
	private ComboField situation = new ComboField(false);
	private TextField titleField = new TextField(40);
	private DateField dateField = new DateField();
	private NumberField startPageField = new NumberField(5);
	private NumberField marginField = new NumberField(3);

	AmortizationOptions(AmortizationReport owner) {
		super(owner);
		this.owner = owner;
		situation.addOption("Todos", null);
		situation.addOption("En uso", "A");
		situation.addOption("De baja", "B");

		FormPanel2 p1 = new FormPanel2();
		p1.setBorder(new SectionBorder());
		p1.addCodeRow("Tipo:", typeField, typeName);
		p1.addCodeRow("Método:", methodField, methodName);
		p1.addRow("Fecha inicio:", startDate, "  Fecha fin:");
		p1.append(endDate);
		p1.addRow("Situación:", situation);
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
		pars.bind("TIPO", typeField);
		pars.bind("METODO", methodField);
		pars.bind("FECHAINI", startDate);
		pars.bind("FECHAFIN", endDate);
		pars.bind("SITUACION", situation);
		pars.bind("TITULO", titleField);
		pars.bind("FECHAINF", dateField);
		pars.bind("PAGINI", startPageField);
		pars.bind("MARGENIZQ", marginField);
		addCodeLookup(typeField, typeName, "AMORTIP", "Tipo de amortización");
		addCodeLookup(methodField, methodName, "AMORMET", "Método de amortización");
		DatePeriods.link(this, startDate, endDate);
		setDefault(startDate, owner.empresa.periodDate(0));
		setDefault(endDate, owner.empresa.periodDate(12));
		setDefault(titleField, owner.getTitle());
		setDefault(dateField, XDate.CURRENT);
		setDefault(startPageField, Integer.valueOf(1));
		setDefault(marginField, Integer.valueOf(owner.empresa.getMode()));
	}
}
