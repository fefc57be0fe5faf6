package accounting;

import java.awt.Rectangle;

/** Plantilla de un elemento compuesto (tabla, recuadro): guarda su posición y crea el gráfico que se añade a la página. */
public abstract class BaseGraphic {
	private final Rectangle bounds;

	protected BaseGraphic(int x, int y, int width, int height) {
		bounds = new Rectangle(x, y, width, height);
	}

	public Rectangle getBounds() {
		return bounds;
	}

	public abstract Graphic createGraphic();
}
