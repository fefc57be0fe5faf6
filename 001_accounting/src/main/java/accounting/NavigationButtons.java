package accounting;

/** Botones de la barra de registros para moverse por ellos, buscar y abrir el formulario relacionado. */
public class NavigationButtons {

	public final ToolButton first, previous, next, last, search, searchAgain, openForm;

	public NavigationButtons(ToolButton first, ToolButton previous, ToolButton next, ToolButton last,
			ToolButton search, ToolButton searchAgain, ToolButton openForm) {
		this.first = first;
		this.previous = previous;
		this.next = next;
		this.last = last;
		this.search = search;
		this.searchAgain = searchAgain;
		this.openForm = openForm;
	}
}
