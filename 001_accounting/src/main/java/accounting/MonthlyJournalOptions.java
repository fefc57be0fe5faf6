/*
 * Builds the parameter window for the monthly journal. It offers the account level, defaulting to
 * the movement level, plus the page options shared through addPageOptions. Each field is bound to
 * the job's parameter record, so the values the user enters become the parameters NIVEL, TITULO,
 * FECHAINF, PAGINI and MARGENIZQ.
 */
package accounting;

import lib.util.XDate;

/** Opciones del diario mensual: nivel de las cuentas y opciones de página. */
class MonthlyJournalOptions extends JobFrame {
	private NumberField levelField = new NumberField(2);

	MonthlyJournalOptions(MonthlyJournalReport owner) {
		super(owner);
		FormPanel2 p1 = new FormPanel2();
		p1.setBorder(new SectionBorder());
		p1.addRow("Nivel de las cuentas:", levelField);
		getParameters().bind("NIVEL", levelField);
		// With an empty level the report falls back to the movement level, so this default only
		// shows that value to the user.
		setDefault(levelField, Integer.valueOf(owner.params.getMovementLevel()));
		addPageOptions(this, p1, owner.params.getDefaultMargin());
	}

	/** Pone bajo el panel p1 las opciones de página y los botones del informe, enlazadas a sus parámetros. */
	static void addPageOptions(JobFrame frame, FormPanel2 p1, int margin) {
		TextField titleField = new TextField(40);
		DateField dateField = new DateField();
		NumberField startPageField = new NumberField(5);
		NumberField marginField = new NumberField(3);
		FormPanel2 p0 = new FormPanel2();
		p0.setBorder(new SectionBorder("Opciones de página"));
		p0.addLabeledRow("Título:", titleField);
		p0.addRow("Fecha:", dateField, "  Página inicio:");
		p0.append(startPageField);
		p0.addRow("Margen:", marginField, "milímetros a la izquierda");
		BoxPanel p = new BoxPanel(true);
		p.add(p1);
		p.add(p0);
		// The report's own buttons go last, below both option panels.
		p.add(frame.owner.createPanel(true));
		frame.getContentPane().add(p);
		Record pars = frame.getParameters();
		pars.bind("TITULO", titleField);
		pars.bind("FECHAINF", dateField);
		pars.bind("PAGINI", startPageField);
		pars.bind("MARGENIZQ", marginField);
		// Defaults: the report's window title, today's date, page 1 and the margin passed in by
		// the caller.
		frame.setDefault(titleField, frame.owner.getTitle());
		frame.setDefault(dateField, XDate.CURRENT);
		frame.setDefault(startPageField, Integer.valueOf(1));
		frame.setDefault(marginField, Integer.valueOf(margin));
	}
}
