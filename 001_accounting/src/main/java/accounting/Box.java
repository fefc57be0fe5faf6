package accounting;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

/** Caja de elementos: los pinta en orden, en coordenadas relativas a su esquina. */
public class Box extends Graphic {
	final ArrayList<Graphic> children = new ArrayList<>();

	public Box() {
	}

	public Box(Rectangle bounds) {
		super(bounds);
	}

	public Box(int x, int y, int width, int height) {
		super(x, y, width, height);
	}

	public void add(Graphic graphic) {
		graphic.parent = this;
		children.add(graphic);
	}

	public void addCanvas(PageCanvas canvas) {
		add(canvas);
	}

	/** Pone el lienzo de la página en lugar del que tuviera. */
	public void setCanvas(PageCanvas canvas) {
		children.removeIf(g -> g instanceof PageCanvas);
		add(canvas);
	}

	/** Tamaño del interior de la caja. */
	public Dimension getDimension() {
		return getRect().getSize();
	}

	/** El interior de la caja, en sus propias coordenadas. */
	public Rectangle getBodyBounds() {
		return new Rectangle(getDimension());
	}

	@Override
	public void paint(Priority priority, Graphics2D g) {
		for (Graphic child : children)
			render(priority, g, child);
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeInt(children.size());
		for (Graphic child : children)
			out.writeObject(child);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		for (int n = in.readInt(); n > 0; n--)
			add((Graphic) in.readObject());
	}
}
