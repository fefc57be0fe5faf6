package accounting;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lib.util.XMap;

/**
 * Documento de texto por secciones con tablas de importes (la memoria), que se
 * compone entero al crearlo: cada página tiene un lienzo de texto (columnas
 * TITULO, SUBTITULO y TEXTO) y las tablas que se le añaden. Los textos y los
 * importes vienen de los parámetros por su clave; en las tablas comparativas, el
 * importe del ejercicio anterior va en la clave terminada en "_ANT".
 */
public abstract class ReportPage {
	private final ReportDocument root;
	private final Rectangle bounds;
	private final XMap parameters;
	private final PageCanvas textTemplate;
	private final ArrayList<PageBox> pages = new ArrayList<>();
	final MoneyFormat amountColumn = new MoneyFormat(13, 2);

	protected ReportPage(ReportDocument root, Rectangle bounds, XMap parameters) {
		this.bounds = new Rectangle(bounds);
		this.root = root;
		this.parameters = parameters;
		textTemplate = new PageCanvas(getPageArea(), FontStyle.BODY);
		textTemplate.addLine("TITULO", FontStyle.HEADING);
		textTemplate.addLine("SUBTITULO", FontStyle.BOLD);
		textTemplate.addLine("TEXTO", FontStyle.BODY);
	}

	/** La página pedida (desde 1), o null tras la última. */
	PageBox createPage(int number) {
		return number <= pages.size() ? pages.get(number - 1) : null;
	}

	/** El interior de una página, en sus coordenadas. */
	Rectangle getPageArea() {
		return new Rectangle(bounds.getSize());
	}

	/** Empieza otra página y devuelve su lienzo de texto. */
	PageCanvas newPage() {
		PageBox page = new PageBox(bounds);
		pages.add(page);
		PageCanvas text = new PageCanvas(textTemplate);
		page.add(text);
		return text;
	}

	/** Los elementos de la última página: ahí se añaden las tablas. */
	List<Graphic> getTables() {
		return pages.get(pages.size() - 1).children;
	}

	BigDecimal getAmount(String key) {
		return parameters.getBigDecimal(key);
	}

	PageCanvas addTitle(PageCanvas c, String title) {
		if (c.linesLeft("TITULO") < 6)
			c = newPage();
		else if (c.getY() > 0)
			c.newLine();
		c.setValue("TITULO", title);
		c.newLine();
		c.newLine();
		return c;
	}

	PageCanvas addSubtitle(PageCanvas c, String subtitle) {
		if (c.linesLeft("SUBTITULO") < 4)
			c = newPage();
		c.setValue("SUBTITULO", subtitle);
		c.newLine();
		return c;
	}

	/** Escribe el texto de la clave, siguiendo en páginas nuevas; devuelve el lienzo donde acaba. */
	PageCanvas addText(PageCanvas c, String key) {
		String text = parameters.getString(key);
		if (text == null || text.isBlank())
			return c;
		for (Object line : c.wrapText("TEXTO", text)) {
			if (c.linesLeft("TEXTO") < 1)
				c = newPage();
			c.setValue("TEXTO", line);
			c.newLine();
		}
		c.newLine();
		return c;
	}

	/** Tabla de concepto e importes del ejercicio y del anterior; el concepto tiene el ancho del texto dado. */
	PageCanvas newComparativeTable(String widest) {
		return newTable(widest, "ACTUAL", "ANTERIOR");
	}

	/** Tabla de concepto e importe. */
	PageCanvas newAmountTable(String widest) {
		return newTable(widest, "IMPORTE");
	}

	private PageCanvas newTable(String widest, String... amounts) {
		PageCanvas t = new PageCanvas(getPageArea(), FontStyle.TABLE);
		t.addSpacing(-1);
		t.addColumn("NOMBRE", FontStyle.TABLE, new AccountFormat(widest));
		for (String amount : amounts) {
			t.addColumnGap();
			t.addAmountColumn(amount, amountColumn);
		}
		t.addSpacing(-1);
		t.finishLayout();
		Rectangle name = t.getColumnBounds("NOMBRE");
		t.placeAlignedColumn("TITULO", name.x, name.width, Alignment.LEFT);
		for (int i = 0; i < amounts.length; i++) {
			Rectangle r = t.getColumnBounds(amounts[i]);
			t.placeAlignedColumn("T" + (i == 0 ? "I" : "0"), r.x, r.width, Alignment.RIGHT);
		}
		return t;
	}

	void addComparativeHeader(PageCanvas t, String title) {
		t.setValue("TITULO", title);
		t.setValue("TI", Integer.valueOf(root.period.getYear()));
		t.setValue("T0", Integer.valueOf(root.period.getYear() - 1));
		t.printHeaderCells("NOMBRE", "ANTERIOR");
	}

	void addComparativeRow(PageCanvas t, String label, String key) {
		t.setValue("NOMBRE", label);
		t.setValue("ACTUAL", getAmount(key));
		t.setValue("ANTERIOR", getAmount(key + "_ANT"));
		t.printRow("NOMBRE", "ANTERIOR");
	}

	void addAmountHeader(PageCanvas t, String title, String amountTitle) {
		t.setValue("TITULO", title);
		t.setValue("TI", amountTitle);
		t.printHeaderCells("NOMBRE", "IMPORTE");
	}

	void addAmountRow(PageCanvas t, String label, String key) {
		t.setValue("NOMBRE", label);
		t.setValue("IMPORTE", getAmount(key));
		t.printRow("NOMBRE", "IMPORTE");
	}
}
