/*
 * Builds each icon constant once, when the class is first initialized, through IconImage.load with
 * a side of 24 or 16 pixels depending on the large-icons preference; if the image under "/img" is
 * missing, load returns a blank transparent square of that size, so the constants are never null.
 * find, by contrast, passes the lookup straight through and gives null for a missing name, while
 * appImages loads the main window images at fixed sizes.
 */
package accounting;

import java.awt.Image;
import java.util.List;

/** Iconos de la aplicación. Donde falta la imagen en "/img" el icono es un espacio en blanco. */
public final class Icons {

	/**
	 * Static initializers run in order at class initialization, so the preference is read at that
	 * moment; changing it later leaves these constants at their first size.
	 */
	public static final IconImage ACCEPT = icon("accept.png");
	public static final IconImage BOOKS = icon("books.png");
	public static final IconImage CHANGE_PASSWORD = icon("change_password.png");
	public static final IconImage CLEAR = icon("clear.png");
	public static final IconImage DECLARATION = icon("declaration.png");
	public static final IconImage DELETE = icon("delete.png");
	public static final IconImage DOCUMENT = icon("document.png");
	public static final IconImage FIND = icon("find.png");
	public static final IconImage FIND_NEXT = icon("find_next.png");
	public static final IconImage FIRST = icon("first.png");
	public static final IconImage FORM_ICON = icon("form.png");
	public static final IconImage FRAME = icon("frame.png");
	public static final IconImage HELP = icon("help.png");
	public static final IconImage HINT = icon("hint.png");
	public static final IconImage INFO = icon("info.png");
	public static final IconImage LAST = icon("last.png");
	public static final IconImage MANUAL = icon("manual.png");
	public static final IconImage MENU = icon("menu.png");
	public static final IconImage NEXT = icon("next.png");
	public static final IconImage OPEN_FORM = icon("open_form.png");
	public static final IconImage PDF = icon("pdf.png");
	public static final IconImage POINTER = icon("pointer.png");
	public static final IconImage PREVIEW = icon("preview.png");
	public static final IconImage PREVIOUS = icon("previous.png");
	public static final IconImage PRINT = icon("print.png");
	public static final IconImage REPORT = icon("report.png");
	public static final IconImage RUN = icon("run.png");
	public static final IconImage SAVE = icon("save.png");
	public static final IconImage SEARCH = icon("search.png");
	public static final IconImage SEARCH_AGAIN = icon("search_again.png");
	public static final IconImage SEND = icon("send.png");
	public static final IconImage SETTINGS = icon("settings.png");
	public static final IconImage TAX = icon("tax.png");
	public static final IconImage TITLE = icon("title.png");
	public static final IconImage UNDO = icon("undo.png");
	public static final IconImage USER = icon("user.png");
	public static final IconImage VAT = icon("vat.png");
	/**
	 * These lowercase names hold the very same objects as ACCEPT and INFO, not separate loads.
	 */
	public static final IconImage accept = ACCEPT;
	public static final IconImage info = INFO;
	public static final IconImage companyData = icon("company_data.png");

	private Icons() {
	}

	/**
	 * For example, with large icons on and "tax.png" missing, TAX is a 24x24 blank image rather
	 * than null.
	 */
	private static IconImage icon(String name) {
		return IconImage.load(name, PreferencesDialog.isLargeIcons() ? 24 : 16);
	}

	/** Icono de la ayuda con ese nombre de archivo, o null si no existe. */
	public static IconImage find(String name) {
		// No size is given here, so a missing file yields null instead of a blank placeholder.
		return IconImage.find(name);
	}

	/** Iconos de la ventana principal en sus distintos tamaños. */
	public static List<Image> appImages() {
		// Each image has its own fixed size of 16, 32 or 48 whatever the preference; List.of
		// returns an unmodifiable list.
		return List.of(IconImage.load("app16.png", 16).getImage(), IconImage.load("app32.png", 32).getImage(),
				IconImage.load("app48.png", 48).getImage());
	}
}
