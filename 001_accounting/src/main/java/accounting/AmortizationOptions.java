/*
 * Builds the option window of the amortization listing. Each field is bound to a request
 * parameter: TIPO, METODO, FECHAINI, FECHAFIN and SITUACION. Type and method show their name,
 * looked up in AMORTIP and AMORMET. The first panel and the company's default margin are then
 * passed on to add the page options.
 */
package accounting;

/** Opciones del listado de amortizaciones: tipo y método, periodo, situación y opciones de página. */
class AmortizationOptions extends JobFrame {
	private NumberField typeField = new NumberField(3);
	private TextField typeName = new TextField(30);
	private NumberField methodField = new NumberField(3);
	private TextField methodName = new TextField(30);
	private DateField startDate = new DateField();
	private DateField endDate = new DateField();
	private ComboField situation = new ComboField(false);

	AmortizationOptions(AmortizationReport owner) {
		super(owner);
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
		Record pars = getParameters();
		pars.bind("TIPO", typeField);
		pars.bind("METODO", methodField);
		pars.bind("FECHAINI", startDate);
		pars.bind("FECHAFIN", endDate);
		pars.bind("SITUACION", situation);
		addCodeLookup(typeField, typeName, "AMORTIP", "Tipo de amortización");
		addCodeLookup(methodField, methodName, "AMORMET", "Método de amortización");
		DatePeriods.link(this, startDate, endDate);
		// The default period runs from periodDate(0) to periodDate(12). That end date is the same
		// default the forecast report uses for "Hasta".
		setDefault(startDate, owner.empresa.periodDate(0));
		setDefault(endDate, owner.empresa.periodDate(12));
		MonthlyJournalOptions.addPageOptions(this, p1, owner.empresa.getDefaultMargin());
	}
}
