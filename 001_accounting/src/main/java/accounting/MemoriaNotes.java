/*
 * Lays out the notes to the annual accounts as a chain of page canvases: an index page, then notes
 * 1 to 13 in order. Each addSectionN takes the canvas where the previous note stopped, writes its
 * titles, subtitles, texts and tables, and returns the canvas where the next note should continue.
 * Text blocks go through addText on a text canvas, while tables are separate canvases registered
 * with getTables(). A table is placed at the text canvas's current position, and the text canvas
 * is then moved to where the table ended. Before each table the code checks the lines left
 * ("TEXTO") or rows left, and opens a fresh page from newPage() when they fall below a fixed
 * threshold.
 */
package accounting;

import java.awt.Rectangle;

import lib.util.XMap;

/**
 * Notes to the annual accounts: an index followed by sections 1 to 13.
 */
class MemoriaNotes extends ReportPage {

	/**
	 * Same object as the root passed to the superclass; kept only so note 13 can read the
	 * reporting period's year for its column headings.
	 */
	final ReportDocument owner;

	/**
	 * Builds the whole report while constructing: the index first, then every note, so all tables
	 * and pages exist once the constructor returns.
	 */
	MemoriaNotes(ReportDocument root, Rectangle firstLine, XMap parameters) {
		super(root, firstLine, parameters);
		owner = root;

		// The index opens its own page with newPage() and returns nothing, so note 1 does not
		// continue on the index canvas.
		addSectionHeaders();
		// Nested calls run innermost first: addSection1 runs before addSection2 and so on up to
		// addSection13. Each call receives the canvas the previous one returned. Reordering notes
		// means reordering this nesting.
		addSection13(addSection12(addSection11(addSection10(addSection9(addSection8(addSection7(
				addSection6(addSection5(addSection4(addSection3(addSection2(addSection1()))))))))))));
	}

	/** Index listing the thirteen notes. */
	private void addSectionHeaders() {
		// Longest index entry; it is used both as the sample width for the NOMBRE column and as
		// the fifth index row, so both stay in step.
		String title = "Inmovilizado material, intangible e inversiones inmobiliarias";
		PageCanvas c = newPage();
		c.addSpacing(-1);
		// "12. " and title are sample values given to AccountFormat when the columns are declared;
		// they are not printed here, as addNumberedRow fills the real values.
		c.addAlignedColumn("NUMERO", FontStyle.HEADING, new AccountFormat("12. "), Alignment.RIGHT);
		c.addColumn("NOMBRE", FontStyle.HEADING, new AccountFormat(title));
		c.addSpacing(-1);

		// Column layout must be finished before any value is set or line advanced; the three
		// newLine calls then leave a gap above the first index row.
		c.finishLayout();
		for (int i = 0; i < 3; i++)
			c.newLine();

		// n is post-incremented on each call, so the thirteen rows are numbered 1 to 13 in the
		// order listed, matching the note titles used further down.
		int n = 1;
		addNumberedRow(c, n++, "Actividad de la empresa");
		addNumberedRow(c, n++, "Bases de presentación de las cuentas anuales");
		addNumberedRow(c, n++, "Aplicación de resultados");
		addNumberedRow(c, n++, "Normas de registro y valoración");
		addNumberedRow(c, n++, title);
		addNumberedRow(c, n++, "Activos financieros");
		addNumberedRow(c, n++, "Pasivos financieros");
		addNumberedRow(c, n++, "Fondos propios");
		addNumberedRow(c, n++, "Situación fiscal");
		addNumberedRow(c, n++, "Ingresos y gastos");
		addNumberedRow(c, n++, "Subvenciones, donaciones y legados");
		addNumberedRow(c, n++, "Operaciones con partes vinculadas");
		addNumberedRow(c, n++, "Otra información");
	}

	/**
	 * Prints one index row and advances a line; for number 5 the NUMERO cell gets "5. ",
	 * right-aligned under the "12. " sample width.
	 */
	private void addNumberedRow(PageCanvas c, int number, String text) {
		c.setValue("NUMERO", (number + ". "));
		c.setValue("NOMBRE", text);
		c.newLine();
	}

	// -- 1. Activity ------------------------------------------------------

	private PageCanvas addSection1() {
		// Note 1 always starts on a fresh page, separate from the index page built by
		// addSectionHeaders.
		PageCanvas c = addTitle(newPage(), "1. Actividad de la empresa");
		addText(c, "TextoActividad");
		return c;
	}

	// -- 2. Presentation of accounts ---------------------------------------

	private PageCanvas addSection2(PageCanvas c) {
		addTitle(c, "2. Bases de presentación de las cuentas anuales");
		c = addText(addSubtitle(c, "2.1. Imagen fiel"), "ImagenFiel");
		c = addText(addSubtitle(c, "2.2. Principios contables no obligatorios aplicados"), "PrincipiosContablesNoObligatorios");
		c = addText(addSubtitle(c, "2.3. Aspectos críticos de la valoración y estimación de la incertidumbre"), "AspectosCriticosValoracion");
		c = addText(addSubtitle(c, "2.4. Comparación de la información"), "ComparacionInformacion");
		c = addText(addSubtitle(c, "2.5. Elementos recogidos en varias partidas"), "ElementosRecogidosVariasPartidas");
		c = addText(addSubtitle(c, "2.6. Cambios en criterios contables"), "CambiosCriteriosContables");
		c = addText(addSubtitle(c, "2.7. Corrección de errores"), "CorreccionErrores");
		c = addText(addSubtitle(c, "2.8. Empresa en funcionamiento"), "EmpresaFuncionamiento");
		return c;
	}

	// -- 3. Results application --------------------------------------------

	private PageCanvas addSection3(PageCanvas c) {
		// addText returns the canvas to continue on, which can differ from the one passed in, so c
		// is reassigned after each text block.
		c = addText(addTitle(c, "3. Aplicación de resultados"), "AplicacionResultados");

		PageCanvas el = c;
		// The table below needs 16 lines counting each header, row and closing newLine once
		// (header, 5 rows, blank, header, 7 rows, blank); with fewer than 18 text lines left it
		// moves to a new page instead of splitting.
		if (el.linesLeft("TEXTO") < 18)
			el = newPage();

		String compensation = "A compensación de pérdidas de años anteriores:";
		// dst is a table canvas separate from el; the string passed in is also the label of one of
		// its rows, added further down.
		PageCanvas dst = newComparativeTable(compensation);
		// Starts the table where the text canvas currently stands, on el's page.
		dst.setPosition(el.getPosition());

		addComparativeHeader(dst, "Bases de reparto");
		final String pl = "Saldo de la cuenta de pérdidas y ganancias:";
		addComparativeRow(dst, pl, "SaldoPerdidasGanancias");
		addComparativeRow(dst, "Remanente:", "Remanente");
		addComparativeRow(dst, "Reservas voluntarias:", "ReservasVoluntarias");
		addComparativeRow(dst, "Otras reservas de libre disposición:", "OtrasReservas");
		addComparativeRow(dst, "TOTAL:", "TotalBasesReparto");
		dst.newLine();

		addComparativeHeader(dst, "Aplicación");
		addComparativeRow(dst, "A reserva legal:", "AReservaLegal");
		addComparativeRow(dst, "A reservas especiales:", "AReservasEspeciales");
		addComparativeRow(dst, "A reservas voluntarias:", "AReservasVoluntarias");
		final String dividendos = "A dividendos:";
		addComparativeRow(dst, dividendos, "ADividendos");
		addComparativeRow(dst, "A remanente y otros:", "ARemanenteOtros");
		addComparativeRow(dst, compensation, "ACompensacionPerdidas");
		addComparativeRow(dst, "TOTAL:", "TotalAplicacion");
		dst.newLine();

		// The table is registered only after all its rows are filled; other notes register first
		// and fill afterwards.
		getTables().add(dst);
		// Moves the text canvas to just below the table, so the following text does not overlap
		// it.
		el.setPosition(dst.getPosition());

		return addText(el, "LimitacionesDividendos");
	}

	// -- 4. Valuation standards ----------------------------------------------

	private PageCanvas addSection4(PageCanvas c) {
		c = addTitle(c, "4. Normas de registro y valoración");
		c = addText(addSubtitle(c, "4.1. Inmovilizado intangible"), "InmovilizadoIntangible");
		c = addText(addSubtitle(c, "4.2. Inmovilizado material"), "InmovilizadoMaterial");
		c = addText(addSubtitle(c, "4.3. Inversiones inmobiliarias"), "InversionesInmobiliarias");
		c = addText(addSubtitle(c, "4.4. Arrendamientos"), "Arrendamientos");
		c = addText(addSubtitle(c, "4.5. Permutas"), "Permutas");
		c = addText(addSubtitle(c, "4.6. Criterios empleados en las actualizaciones de valor practicadas"), "CriteriosActualizacionesValor");
		c = addText(addSubtitle(c, "4.7. Activos financieros y pasivos financieros"), "ActivosPasivosFinancieros");
		c = addText(addSubtitle(c, "4.8. Valores de capital propio en poder de la empresa"), "ValoresCapitalPropioEmpresa");
		c = addText(addSubtitle(c, "4.9. Existencias"), "Existencias");
		c = addText(addSubtitle(c, "4.10. Transacciones en moneda extranjera"), "TransaccionesMonedaExtranjera");
		c = addText(addSubtitle(c, "4.11. Impuestos sobre beneficios"), "ImpuestosBeneficios");
		c = addText(addSubtitle(c, "4.12. Ingresos y gastos"), "IngresosGastos");
		c = addText(addSubtitle(c, "4.13. Provisiones y contingencias"), "ProvisionesContingencias");
		c = addText(addSubtitle(c, "4.14. Subvenciones, donaciones y legados"), "SubvencionesDonacionesLegados");
		c = addText(addSubtitle(c, "4.15. Negocios conjuntos"), "NegociosConjuntos");
		c = addText(addSubtitle(c, "4.16. Criterios empleados en transacciones entre partes vinculadas"), "CriteriosTransaccionesPartes");
		return c;
	}

	// -- 5. Fixed assets ------------------------------------------------------

	private PageCanvas addSection5(PageCanvas c) {
		c = addTitle(c, "5. Inmovilizado material, intangible e inversiones inmobiliarias");
		c = addText(addSubtitle(c, "5.1. Estado de movimientos del inmovilizado material, intangible e inversiones inmobiliarias"), "EstadoMovInmovMatIntInvInmob");

		// With fewer than 8 text lines left, even the first block (header, 5 rows, blank line)
		// would not fit, so the tables begin on a fresh page.
		PageCanvas el = c;
		if (el.linesLeft("TEXTO") < 8)
			el = newPage();

		// dst serves only as a template: every block is written into a new PageCanvas(dst) copy. A
		// copy is registered in getTables() each time a page break is needed.
		PageCanvas dst = newComparativeTable("(+) Aum. amort. acum. por efecto de actualización:");
		PageCanvas inv;
		// First copy of the template, registered before it is filled and placed at the text
		// canvas's position.
		getTables().add(inv = new PageCanvas(dst));
		inv.setPosition(el.getPosition());
		addComparativeHeader(inv, "Inmovilizado intangible");
		addComparativeRow(inv, "SALDO INICIAL BRUTO:", "InmovIntInicio");
		addComparativeRow(inv, "(+) Entradas:", "InmovIntEntradas");
		addComparativeRow(inv, "(+) Correcciones de valor por actualización:", "InmovIntCorrec");
		addComparativeRow(inv, "(-) Salidas:", "InmovIntSalidas");
		addComparativeRow(inv, "SALDO FINAL BRUTO:", "InmovIntFinal");
		inv.newLine();

		// Not enough rows left for the next block: continue on a new page
		if (inv.rowsLeft() < 9) {
			// el must follow each page break, because the final el.setPosition at the end of the
			// note applies to whichever page holds the last block.
			el = newPage();
			getTables().add(inv = new PageCanvas(dst));
		}
		// Six-row blocks are guarded by rowsLeft() < 9 and five-row blocks by < 8: each threshold
		// is one more than header, rows and blank line counted one line each (1 + 6 + 1 = 8, so
		// 9).
		addComparativeHeader(inv, "Amortización inmovilizado intangible");
		addComparativeRow(inv, "SALDO INICIAL BRUTO:", "AmorInmovIntInicio");
		addComparativeRow(inv, "(+) Aumento por dotaciones:", "AmorInmovIntDotaciones");
		addComparativeRow(inv, "(+) Aum. amort. acum. por efecto de actualización:", "AmorInmovIntActualiz");
		addComparativeRow(inv, "(+) Aumentos por adquisiciones o traspasos:", "AmorInmovIntAdqTras");
		addComparativeRow(inv, "(-) Disminuciones por salidas, bajas y traspasos:", "AmorInmovIntDismi");
		addComparativeRow(inv, "SALDO FINAL BRUTO:", "AmorInmovIntFinal");
		inv.newLine();

		// Same break rule before the five-row impairment block: with 7 rows left it moves to a new
		// page, with 8 it stays.
		if (inv.rowsLeft() < 8) {
			el = newPage();
			getTables().add(inv = new PageCanvas(dst));
		}
		addComparativeHeader(inv, "Deterioro inmovilizado intangible");
		addComparativeRow(inv, "SALDO INICIAL BRUTO:", "InmovIntDeterInicio");
		addComparativeRow(inv, "(+) Correcciones valorativas por deterioro:", "InmovIntDeterCorrec");
		addComparativeRow(inv, "(-) Reversión de correc. valorativas por deterioro:", "InmovIntDeterRever");
		addComparativeRow(inv, "(-) Disminuciones por salidas, bajas o traspasos:", "InmovIntDeterDismi");
		addComparativeRow(inv, "SALDO FINAL BRUTO:", "InmovIntDeterFinal");
		inv.newLine();

		if (inv.rowsLeft() < 8) {
			el = newPage();
			getTables().add(inv = new PageCanvas(dst));
		}
		addComparativeHeader(inv, "Inmovilizado material");
		addComparativeRow(inv, "SALDO INICIAL BRUTO:", "InmovMatInicio");
		addComparativeRow(inv, "(+) Entradas:", "InmovMatEntradas");
		addComparativeRow(inv, "(+) Correcciones de valor por actualización:", "InmovMatCorrec");
		addComparativeRow(inv, "(-) Salidas:", "InmovMatSalidas");
		addComparativeRow(inv, "SALDO FINAL BRUTO:", "InmovMatFinal");
		inv.newLine();

		if (inv.rowsLeft() < 9) {
			el = newPage();
			getTables().add(inv = new PageCanvas(dst));
		}
		addComparativeHeader(inv, "Amortización inmovilizado material");
		addComparativeRow(inv, "SALDO INICIAL BRUTO:", "AmorInmovMatInicio");
		addComparativeRow(inv, "(+) Aumento por dotaciones:", "AmorInmovMatDotaciones");
		addComparativeRow(inv, "(+) Aum. amort. acum. por efecto de actualización:", "AmorInmovMatActualiz");
		addComparativeRow(inv, "(+) Aumentos por adquisiciones o traspasos:", "AmorInmovMatAdqTras");
		addComparativeRow(inv, "(-) Disminuciones por salidas, bajas y traspasos:", "AmorInmovMatDismi");
		addComparativeRow(inv, "SALDO FINAL BRUTO:", "AmorInmovMatFinal");
		inv.newLine();

		if (inv.rowsLeft() < 8) {
			el = newPage();
			getTables().add(inv = new PageCanvas(dst));
		}
		addComparativeHeader(inv, "Deterioro inmovilizado material");
		addComparativeRow(inv, "SALDO INICIAL BRUTO:", "InmovMatDeterInicio");
		addComparativeRow(inv, "(+) Correcciones valorativas por deterioro:", "InmovMatDeterCorrec");
		addComparativeRow(inv, "(-) Reversión de correc. valorativas por deterioro:", "InmovMatDeterRever");
		addComparativeRow(inv, "(-) Disminuciones por salidas, bajas o traspasos:", "InmovMatDeterDismi");
		addComparativeRow(inv, "SALDO FINAL BRUTO:", "InmovMatDeterFinal");
		inv.newLine();

		if (inv.rowsLeft() < 8) {
			el = newPage();
			getTables().add(inv = new PageCanvas(dst));
		}
		addComparativeHeader(inv, "Inversiones inmobiliarias");
		addComparativeRow(inv, "SALDO INICIAL BRUTO:", "InvInmobInicio");
		addComparativeRow(inv, "(+) Entradas:", "InvInmobEntradas");
		addComparativeRow(inv, "(+) Correcciones de valor por actualización:", "InvInmobCorrec");
		addComparativeRow(inv, "(-) Salidas:", "InvInmobSalidas");
		addComparativeRow(inv, "SALDO FINAL BRUTO:", "InvInmobFinal");
		inv.newLine();

		if (inv.rowsLeft() < 9) {
			el = newPage();
			getTables().add(inv = new PageCanvas(dst));
		}
		addComparativeHeader(inv, "Amortización inversiones inmobiliarias");
		addComparativeRow(inv, "SALDO INICIAL BRUTO:", "AmorInvInmobInicio");
		addComparativeRow(inv, "(+) Aumento por dotaciones:", "AmorInvInmobDotaciones");
		addComparativeRow(inv, "(+) Aum. amort. acum. por efecto de actualización:", "AmorInvInmobActualiz");
		addComparativeRow(inv, "(+) Aumentos por adquisiciones o traspasos:", "AmorInvInmobAdqTras");
		addComparativeRow(inv, "(-) Disminuciones por salidas, bajas y traspasos:", "AmorInvInmobDismi");
		addComparativeRow(inv, "SALDO FINAL BRUTO:", "AmorInvInmobFinal");
		inv.newLine();

		if (inv.rowsLeft() < 8) {
			el = newPage();
			getTables().add(inv = new PageCanvas(dst));
		}
		addComparativeHeader(inv, "Deterioro inversiones inmobiliarias");
		addComparativeRow(inv, "SALDO INICIAL BRUTO:", "InvInmobDeterInicio");
		addComparativeRow(inv, "(+) Correcciones valorativas por deterioro:", "InvInmobDeterCorrec");
		addComparativeRow(inv, "(-) Reversión de correc. valorativas por deterioro:", "InvInmobDeterRever");
		addComparativeRow(inv, "(-) Disminuciones por salidas, bajas o traspasos:", "InvInmobDeterDismi");
		addComparativeRow(inv, "SALDO FINAL BRUTO:", "InvInmobDeterFinal");
		inv.newLine();
		// Text resumes just below the last block, on the page el refers to after any breaks.
		el.setPosition(inv.getPosition());

		// The two detail texts follow the tables without a subtitle, before subtitle 5.2.
		c = addText(el, "DetalleInvInmob");
		c = addText(c, "EpigrafeSignificativo");
		c = addText(addSubtitle(c, "5.2. Arrendamientos financieros y otras operaciones de naturaleza similar sobre activos no corrientes"), "ArrendamientosFinancieros");
		return c;
	}

	// -- 6. Financial assets -----------------------------------------------------

	private PageCanvas addSection6(PageCanvas c) {
		c = addTitle(c, "6. Activos financieros");
		c = addText(addSubtitle(c, "6.1. Activos financieros a largo plazo"), "ActivosFinanLargoPlazo");

		PageCanvas el = c;
		// All four blocks have six rows, so both this line check and the rowsLeft checks below use
		// 9 (header, 6 rows, blank line, plus one).
		if (el.linesLeft("TEXTO") < 9)
			el = newPage();

		String title = "Valores representativos de deuda a largo plazo";
		// The template is created from the title string; the same string is the first block's
		// header.
		PageCanvas dst = newComparativeTable(title), inv;
		getTables().add(inv = new PageCanvas(dst));
		inv.setPosition(el.getPosition());
		addComparativeHeader(inv, title);
		addComparativeRow(inv, "SALDO INICIAL:", "DeudaLPInicio");
		addComparativeRow(inv, "(+) Altas:", "DeudaLPAltas");
		addComparativeRow(inv, "(+) Traspasos y otras variaciones:", "DeudaLPTraspSum");
		addComparativeRow(inv, "(-) Salidas y reducciones:", "DeudaLPSalidas");
		addComparativeRow(inv, "(-) Traspasos y otras variaciones:", "DeudaLPTraspRes");
		addComparativeRow(inv, "SALDO FINAL:", "DeudaLPFinal");
		inv.newLine();

		// On a break a fresh page and a fresh copy of the template take over, and el is updated so
		// the closing setPosition lands on the right page.
		if (inv.rowsLeft() < 9) {
			el = newPage();
			getTables().add(inv = new PageCanvas(dst));
		}
		addComparativeHeader(inv, "Créditos a largo plazo");
		addComparativeRow(inv, "SALDO INICIAL:", "CreditosLPInicio");
		addComparativeRow(inv, "(+) Altas:", "CreditosLPAltas");
		addComparativeRow(inv, "(+) Traspasos y otras variaciones:", "CreditosLPTraspSum");
		addComparativeRow(inv, "(-) Salidas y reducciones:", "CreditosLPSalidas");
		addComparativeRow(inv, "(-) Traspasos y otras variaciones:", "CreditosLPTraspRes");
		addComparativeRow(inv, "SALDO FINAL:", "CreditosLPFinal");
		inv.newLine();

		if (inv.rowsLeft() < 9) {
			el = newPage();
			getTables().add(inv = new PageCanvas(dst));
		}
		addComparativeHeader(inv, "Otras inversiones financieras a largo plazo");
		addComparativeRow(inv, "SALDO INICIAL:", "OtrasInvFinanLPInicio");
		addComparativeRow(inv, "(+) Altas:", "OtrasInvFinanLPAltas");
		addComparativeRow(inv, "(+) Traspasos y otras variaciones:", "OtrasInvFinanLPTraspSum");
		addComparativeRow(inv, "(-) Salidas y reducciones:", "OtrasInvFinanLPSalidas");
		addComparativeRow(inv, "(-) Traspasos y otras variaciones:", "OtrasInvFinanLPTraspRes");
		addComparativeRow(inv, "SALDO FINAL:", "OtrasInvFinanLPFinal");
		inv.newLine();

		if (inv.rowsLeft() < 9) {
			el = newPage();
			getTables().add(inv = new PageCanvas(dst));
		}
		addComparativeHeader(inv, "Total activos financieros a largo plazo");
		addComparativeRow(inv, "SALDO INICIAL:", "TotalActFinanLPInicio");
		addComparativeRow(inv, "(+) Altas:", "TotalActFinanLPAltas");
		addComparativeRow(inv, "(+) Traspasos y otras variaciones:", "TotalActFinanLPTraspSum");
		addComparativeRow(inv, "(-) Salidas y reducciones:", "TotalActFinanLPSalidas");
		addComparativeRow(inv, "(-) Traspasos y otras variaciones:", "TotalActFinanLPTraspRes");
		addComparativeRow(inv, "SALDO FINAL:", "TotalActFinanLPFinal");
		inv.newLine();
		// Subtitle 6.2 continues below the last block on whichever page el ended on.
		el.setPosition(inv.getPosition());

		c = addSubtitle(el, "6.2. Activos financieros valorados a valor razonable");
		c = addText(c, "ActivosFinanValorRazonable");
		c = addText(addSubtitle(c, "6.3. Empresas del grupo, multigrupo y asociadas"), "EmpresasGrupoAsociadas");
		return c;
	}

	// -- 7. Financial liabilities ----------------------------------------------------

	private PageCanvas addSection7(PageCanvas c) {
		c = addTitle(c, "7. Pasivos financieros");
		c = addText(c, "VencimientoDeudas");

		PageCanvas el = c;
		// The maturity table uses two lines per row (label line, then amounts line), so it asks
		// for far more room than the single-line tables.
		if (el.linesLeft("TEXTO") < 21)
			el = newPage();

		// Built by hand rather than from a template, because it has six yearly amount columns plus
		// a total instead of the comparative layout.
		PageCanvas m = new PageCanvas(getPageArea(), FontStyle.TABLE);
		m.addSpacing(-1);
		// Declares I1..I6 with a gap after each, then I0 for the total; the first finishLayout
		// fixes their bounds so header columns can be placed over them.
		for (int i = 1; i <= 6; i++) {
			m.addAmountColumn("I" + i, amountColumn);
			m.addColumnGap();
		}
		m.addAmountColumn("I0", amountColumn);
		m.addSpacing(-1);
		m.finishLayout();

		// Header and label columns are positioned from the bounds of the amount columns, so they
		// must be read only after the first finishLayout.
		Rectangle r1 = m.getColumnBounds("I1"), r6 = m.getColumnBounds("I6"), r0 = m.getColumnBounds("I0");
		// TITULO spans from the left edge of I1 to the right edge of I6, centred over the six
		// yearly columns but not over the total.
		m.placeAlignedColumn("TITULO", r1.x, r6.x + r6.width - r1.x, Alignment.CENTER);
		for (int i = 1; i < 7; i++) {
			Rectangle r = m.getColumnBounds("I" + i);
			m.placeAlignedColumn("T" + i, r.x, r.width, Alignment.CENTER);
		}
		m.placeAlignedColumn("TOTAL", r0.x, r0.width, Alignment.CENTER);
		// NOMBRE spans from I1 to the right edge of I0, the full amount width, which is why
		// addMaturityRow prints the label on its own line before the amounts.
		m.placeColumn("NOMBRE", r1.x, r0.x + r0.width - r1.x);
		// Second layout pass after the header and label columns are placed; values are set only
		// after it.
		m.finishLayout();

		m.setPosition(el.getPosition());

		getTables().add(m);

		// The title row is printed first; the per-year and total headings are then set and printed
		// together with the NOMBRE header range.
		m.setValue("TITULO", "Vencimiento en años");
		m.printHeaderCells("TITULO", "TITULO");
		// Years 1 to 5 are labelled "1".."5"; T6 holds the open-ended bucket and TOTAL sits over
		// I0.
		for (int i = 1; i < 6; i++)
			m.setValue("T" + i, Integer.toString(i));
		m.setValue("T6", "Más de 5");
		m.setValue("TOTAL", "TOTAL");
		m.printHeaderCells("NOMBRE", "NOMBRE");

		// Each call reads keys prefix_1..prefix_6 and prefix_0, so the data source must provide
		// all seven per debt class.
		addMaturityRow(m, "Deudas con entidades de crédito:", "DeudasEntidadesCredito");
		addMaturityRow(m, "Acreedores por arrendamiento financiero:", "AcreedoresArrenFinan");
		addMaturityRow(m, "Otras deudas:", "OtrasDeudas");
		addMaturityRow(m, "Deudas con empresas del grupo y asociadas:", "DeudasEmpresasGrupo");
		addMaturityRow(m, "Deudas a corto plazo:", "DeudasCortoPlazo");
		addMaturityRow(m, "Proveedores:", "Proveedores");
		addMaturityRow(m, "Otros acreedores:", "OtrosAcreedores");
		addMaturityRow(m, "TOTAL:", "TotalDeudas");
		m.newLine();

		el.setPosition(m.getPosition());

		c = addText(el, "DeudasGarantiaReal");
		c = addText(c, "ImpagosPrestamos");
		return c;
	}

	/**
	 * Writes the label, advances a line, then prints each amount cell singly. For prefix
	 * "Proveedores", column I3 shows getAmount("Proveedores_3"), and I0 shows the "_0" value as
	 * total.
	 */
	private void addMaturityRow(PageCanvas m, String label, String prefix) {
		m.setValue("NOMBRE", label);
		m.newLine();
		// Cells are printed one at a time within the same line, so the newLine after the loop
		// closes the amounts line.
		for (int i = 1; i < 7; i++) {
			String cell = "I" + i;
			m.setValue(cell, getAmount(prefix + "_" + i));
			m.printCells(cell, cell);
		}
		// Suffix _0 holds the total, printed in the I0 column after the six yearly cells.
		m.setValue("I0", getAmount(prefix + "_0"));
		m.printCells("I0", "I0");
		m.newLine();
	}

	// -- 8. Equity -----------------------------------------------------------------------

	private PageCanvas addSection8(PageCanvas c) {
		c = addTitle(c, "8. Fondos propios");
		c = addText(addSubtitle(c, "8.1. Importe del capital autorizado por la junta de accionistas"), "CapitalAutorizado");
		c = addText(addSubtitle(c, "8.2. Acciones propias"), "AccionesPropias");
		c = addText(addSubtitle(c, "8.3. Reserva de revalorización"), "ReservaRevalorizacion");

		PageCanvas el = c;
		// Reserves room before subtitle 8.4 and its text, so the heading is not left at the foot
		// of a page apart from its table.
		if (el.linesLeft("TEXTO") < 18)
			el = newPage();
		el = addText(addSubtitle(el, "8.4. Movimiento en las cuentas de fondos propios"), "MovimientoFondosPropios");

		// Second check after the text: the table is header, 9 rows and a blank line (11 lines), so
		// fewer than 12 left starts a new page.
		if (el.linesLeft("TEXTO") < 12)
			el = newPage();

		// Single comparative table written directly into dst; the string passed in is also one of
		// its row labels.
		PageCanvas dst = newComparativeTable("Acciones y participaciones en patrimonio propias:");
		dst.setPosition(el.getPosition());

		getTables().add(dst);
		addComparativeHeader(dst, "Fondos propios");
		addComparativeRow(dst, "Capital:", "MfpCapital");
		addComparativeRow(dst, "Prima de emisión:", "MfpPrimaEmision");
		addComparativeRow(dst, "Reservas:", "MfpReservas");
		addComparativeRow(dst, "Acciones y participaciones en patrimonio propias:", "MfpPatrimonio");
		addComparativeRow(dst, "Resultados de ejercicios anteriores:", "MfpResultAnt");
		addComparativeRow(dst, "Otras aportaciones de socios:", "MfpOtrasAport");
		addComparativeRow(dst, "Resultado del ejercicio:", "MfpResultado");
		addComparativeRow(dst, "Dividendo a cuenta:", "MfpDividendoCta");
		addComparativeRow(dst, "TOTAL:", "MfpTotal");
		dst.newLine();

		// Note 8 returns el, which now stands below the table, as the canvas for note 9.
		el.setPosition(dst.getPosition());

		return el;
	}

	// -- 9. Tax position --------------------------------------------------------

	private PageCanvas addSection9(PageCanvas c) {
		c = addSubtitle(addTitle(c, "9. Situación fiscal"), "9.1. Impuestos sobre beneficios");
		c = addText(c, "ImpuestoBeneficios");

		PageCanvas el = c;
		// The tax table is header, 13 rows and a blank line (15 lines), so fewer than 16 text
		// lines left moves it to a new page.
		if (el.linesLeft("TEXTO") < 16)
			el = newPage();

		String negativesLabel = "Compensación bases imponibles negativas periodos anteriores:";
		// Uses the single-amount table layout rather than the comparative one; the string passed
		// in is also a row label.
		PageCanvas dst = newAmountTable(negativesLabel);
		dst.setPosition(el.getPosition());

		getTables().add(dst);

		// Blank first heading over the labels and "Importe" over the single amount column.
		addAmountHeader(dst, "", "Importe");
		addAmountRow(dst, "Resultado contable antes de impuestos:", "IBResultAntesImpuestos");
		addAmountRow(dst, "(+/-) Diferencias permanentes:", "IBDiferenciasPerm");
		addAmountRow(dst, "(+/-) Diferencias temporarias:", "IBDiferenciasTemp");
		addAmountRow(dst, "(+/-) Otros ajustes:", "IBOtrosAjustes");
		addAmountRow(dst, "Base imponible (resultado fiscal):", "IBBaseImponibleResult");
		addAmountRow(dst, negativesLabel, "IBCompensacionPerAnt");
		addAmountRow(dst, "Base imponible (total):", "IBBaseImponibleTotal");
		addAmountRow(dst, "%:", "IBPorcentaje");
		addAmountRow(dst, "Cuota íntegra:", "IBCuotaIntegra");
		addAmountRow(dst, "Deducciones/bonificaciones:", "IBDeducBonif");
		addAmountRow(dst, "Cuota líquida:", "IBCuotaLiquida");
		addAmountRow(dst, "Retenciones y pagos a cuenta:", "IBRetenciones");
		addAmountRow(dst, "Cuota a ingresar/devolver:", "IBCuotaResultado");
		dst.newLine();

		el.setPosition(dst.getPosition());

		c = addText(el, "ImpuestoBeneficiosInfo");

		el = c;
		// Reserves room for subtitle 9.2 and its text before writing them.
		if (el.linesLeft("TEXTO") < 17)
			el = newPage();
		el = addText(addSubtitle(el, "9.2. Otros tributos"), "OtrosTributos");

		// The second table is header, 8 rows and a blank line (10 lines); fewer than 11 left
		// starts a new page.
		if (el.linesLeft("TEXTO") < 11)
			el = newPage();

		String title = "Hacienda Pública acreedora por subvenciones a reintegrar:";
		// dst is reused for a new comparative table; the previous one stays registered in
		// getTables().
		dst = newComparativeTable(title);
		dst.setPosition(el.getPosition());

		getTables().add(dst);
		addComparativeHeader(dst, "");
		addComparativeRow(dst, "Hacienda Pública deudora por IVA:", "HPDeudoraIva");
		addComparativeRow(dst, "Hacienda Pública deudora por subvenciones concedidas:", "HPDeudoraSubven");
		addComparativeRow(dst, "Hacienda Pública deudora por devolución de impuestos:", "HPDeudoraDevol");
		addComparativeRow(dst, "Hacienda Pública acreedora por IVA:", "HPAcreedoraIva");
		addComparativeRow(dst, "Hacienda Pública acreedora por retenciones:", "HPAcreedoraReten");
		addComparativeRow(dst, "Hacienda Pública acreedora por impuesto de sociedades:", "HPAcreedoraImpSoc");
		addComparativeRow(dst, title, "HPAcreedoraSubven");
		addComparativeRow(dst, "TOTAL:", "HPTotal");
		dst.newLine();
		el.setPosition(dst.getPosition());

		return el;
	}

	// -- 10. Income and expenses --------------------------------------------

	private PageCanvas addSection10(PageCanvas c) {
		c = addSubtitle(addTitle(c, "10. Ingresos y gastos"), "10.1. Cifra de negocios");
		c = addText(c, "CifraNegocios");

		PageCanvas el = c;
		// Each of the three tables here is guarded by one more than its header, rows and blank
		// line: 3 rows need 5, so the check is 6.
		if (el.linesLeft("TEXTO") < 6)
			el = newPage();

		String title = "Trabajos realizados por otras empresas:";
		// One template serves all three small tables; its string is a row label of the second
		// table.
		PageCanvas inv, dst = newComparativeTable(title);
		getTables().add(inv = new PageCanvas(dst));
		inv.setPosition(el.getPosition());
		addComparativeHeader(inv, "Cifra de negocios");
		addComparativeRow(inv, "Ventas de mercaderías:", "VentasMercaderias");
		addComparativeRow(inv, "Prestación de servicios:", "PrestacionServicios");
		addComparativeRow(inv, "Total:", "CifraNegociosTotal");
		inv.newLine();

		el.setPosition(inv.getPosition());

		c = addSubtitle(el, "10.2. Aprovisionamientos");
		c = addText(c, "Aprovisionamientos");

		el = c;
		if (el.linesLeft("TEXTO") < 8)
			el = newPage();

		// A fresh copy of the same template is placed at the text canvas for the supplies table,
		// guarded by 8 (header, 5 rows, blank line, plus one).
		getTables().add(inv = new PageCanvas(dst));
		inv.setPosition(el.getPosition());
		addComparativeHeader(inv, "Aprovisionamientos");
		addComparativeRow(inv, "Compras de mercaderías:", "ComprasMercaderias");
		addComparativeRow(inv, "Compras de otros aprovisionamientos:", "ComprasOtrosAprov");
		addComparativeRow(inv, "Variación de existencias:", "VariacionExistencias");
		addComparativeRow(inv, title, "TrabajosOtrasEmpr");
		addComparativeRow(inv, "Total:", "AprovisionTotal");
		inv.newLine();

		el.setPosition(inv.getPosition());

		c = addSubtitle(el, "10.3. Cargas sociales");
		c = addText(c, "CargasSociales");

		el = c;
		// The one-row social charges table needs 3 lines, so the check is 4.
		if (el.linesLeft("TEXTO") < 4)
			el = newPage();

		getTables().add(inv = new PageCanvas(dst));
		inv.setPosition(el.getPosition());
		addComparativeHeader(inv, "Cargas sociales");
		addComparativeRow(inv, "Seguridad social a cargo de la empresa:", "SeguridadSocial");
		inv.newLine();
		el.setPosition(inv.getPosition());

		// Returns el, standing below the last table, as the continuation for note 11.
		return el;
	}

	// -- 11. Subsidies, donations and bequests -----------------------------------

	private PageCanvas addSection11(PageCanvas c) {
		// Notes 11 and 12 are a title plus a single text block, continuing on the canvas received.
		return addText(addTitle(c, "11. Subvenciones, donaciones y legados"), "Subvenciones");
	}

	// -- 12. Related parties -----------------------------------------------------------

	private PageCanvas addSection12(PageCanvas c) {
		return addText(addTitle(c, "12. Operaciones con partes vinculadas"), "OperPartesVinculadas");
	}

	// -- 13. Other information --------------------------------------------------------------

	private PageCanvas addSection13(PageCanvas c) {
		c = addSubtitle(addTitle(c, "13. Otra información"), "13.1. Empleo medio");
		c = addText(c, "EmpleoMedio");

		PageCanvas el = c;
		// Header, one row and a blank line make 3 lines, so fewer than 4 text lines left starts a
		// new page.
		if (el.linesLeft("TEXTO") < 4)
			el = newPage();

		// The string passed in is also the table's only row label.
		PageCanvas dst = newComparativeTable("Total empleo medio:");
		dst.setPosition(el.getPosition());

		getTables().add(dst);
		// Headings are set by hand instead of with addComparativeHeader, so the two amount columns
		// show years rather than fixed captions.
		dst.setValue("TITULO", "");
		// Column headings: current year and previous year
		dst.setValue("TI", Integer.valueOf(owner.period.getYear()));
		// Previous-year heading is the period year minus one: a period in year Y gives headings Y
		// and Y - 1.
		dst.setValue("T0", Integer.valueOf(owner.period.getYear() - 1));
		// Prints the heading cells from NOMBRE through ANTERIOR on the header line before the
		// single row.
		dst.printHeaderCells("NOMBRE", "ANTERIOR");
		addComparativeRow(dst, "Total empleo medio:", "EmpleoMedioTot");
		dst.newLine();

		el.setPosition(dst.getPosition());
		c = addText(el, "EmpleoMedioDesc");

		// Subtitles 13.2 to 13.5 carry only their number, each followed by its text block.
		c = addSubtitle(c, "13.2.");
		c = addText(c, "AcuerdosEmpresa");

		c = addSubtitle(c, "13.3.");
		c = addText(c, "CompromisosFinancieros");

		c = addSubtitle(c, "13.4.");
		c = addText(c, "ConsecuenciasFinancieras");

		c = addSubtitle(c, "13.5.");
		c = addText(c, "InformacionAdicional");
		return c;
	}
}
