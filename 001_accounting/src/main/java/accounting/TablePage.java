package accounting;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.ArrayList;

/**
 * Página de un listado sencillo: las filas que se le dan, una por línea, en las columnas definidas (título y
 * formato, que da el ancho), con la fila de títulos arriba de cada página. Si las columnas no caben en el ancho de la
 * página, la tabla se compone en un lienzo mayor, de las mismas proporciones, que se reduce a la página (GridCellBox).
 */
public class TablePage extends PageSource {

	private final PageCanvas layout;
	private final ArrayList<String> columns = new ArrayList<>();
	private final ArrayList<Object[]> rows = new ArrayList<>();
	private int next;

	public TablePage(Rectangle bounds) {
		super(bounds);
		layout = new PageCanvas(getSize(), FontStyle.NORMAL);
	}

	/** Añade una columna tras las anteriores, separada por un hueco. */
	public void addColumn(String name, String title, ValueFormat format) {
		if (!columns.isEmpty())
			layout.addGap(20);
		layout.addColumn(name, title, format);
		columns.add(name);
	}

	/** Añade una fila con un valor por columna, en su orden. */
	public void addRow(Object... values) {
		rows.add(values);
	}

	@Override
	public PageBox createPage(int number) {
		if (next >= rows.size())
			return null;
		PageBox page = newPage();
		Dimension size = getSize();
		int width = Math.max(layout.getContentWidth(), size.width);
		layout.getRect().setSize(width, size.height * width / size.width);
		PageCanvas canvas = new PageCanvas(layout);
		GridCellBox cell = new GridCellBox(new Rectangle(size), layout.getSize());
		cell.add(canvas);
		page.add(cell);
		canvas.setFields(columns);
		while (next < rows.size() && canvas.remainingLines() > 0) {
			Object[] row = rows.get(next++);
			for (int i = 0; i < row.length; i++)
				canvas.setValue(columns.get(i), row[i]);
			canvas.printRow(columns.get(0), columns.get(columns.size() - 1));
		}
		return page;
	}
}
