package accounting;

import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.ImageIcon;

/** Icono de la aplicación leído de "/img/NOMBRE"; si falta la imagen, un icono en blanco del tamaño dado. */
public class IconImage extends ImageIcon {

	private IconImage(URL url) {
		super(url);
	}

	private IconImage(int size) {
		super(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB));
	}

	/** Alineación vertical del icono en una línea de texto: sobre la línea base. */
	public float getAlignment() {
		return 1f;
	}

	/** El icono del recurso "/img/NOMBRE", o null si no existe. */
	static IconImage find(String name) {
		URL url = IconImage.class.getResource("/img/" + name);
		return url == null ? null : new IconImage(url);
	}

	static IconImage load(String name, int size) {
		IconImage icon = find(name);
		return icon != null ? icon : new IconImage(size);
	}
}
