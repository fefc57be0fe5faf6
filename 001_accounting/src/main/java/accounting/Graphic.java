package accounting;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Elemento de una página: ocupa un rectángulo en las coordenadas de su caja
 * (puntos de 1/72") y se pinta con el origen en su esquina superior izquierda.
 * Se guarda con writeExternal en la caché de páginas de la vista previa.
 */
public abstract class Graphic implements Externalizable {
	private final Rectangle rect = new Rectangle();
	Box parent;

	public Graphic() {
	}

	public Graphic(int x, int y, int width, int height) {
		rect.setBounds(x, y, width, height);
	}

	public Graphic(Rectangle bounds) {
		rect.setBounds(bounds);
	}

	/** El rectángulo del elemento; se puede modificar para moverlo. */
	public Rectangle getRect() {
		return rect;
	}

	public Rectangle getBounds() {
		return rect;
	}

	/** Pinta el elemento; por omisión lo que dibuja draw(). */
	public void paint(Priority priority, Graphics2D g) {
		draw(priority, g);
	}

	/** Dibujo propio del elemento, para los que no redefinen paint(). */
	public void draw(Priority priority, Graphics2D g) {
	}

	/** Pinta un elemento en su posición y recortado a su rectángulo, sin alterar el estado de g. */
	public static void render(Priority priority, Graphics2D g, Graphic graphic) {
		Rectangle r = graphic.rect;
		Graphics2D child = (Graphics2D) g.create(r.x, r.y, r.width + 1, r.height + 1);
		try {
			graphic.paint(priority, child);
		} finally {
			child.dispose();
		}
	}

	/** Pinta una página entera (en el PDF). */
	public static void drawPage(Priority priority, Graphics2D g, PageBox page) {
		render(priority, g, page);
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(rect.x);
		out.writeInt(rect.y);
		out.writeInt(rect.width);
		out.writeInt(rect.height);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		rect.setBounds(in.readInt(), in.readInt(), in.readInt(), in.readInt());
	}
}
