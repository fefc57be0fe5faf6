package accounting;

/** Condición SQL que selecciona las filas de una lista de entidades (empresas). */
public class EntityFilter {
	final String condition;

	public EntityFilter(String condition) {
		this.condition = condition;
	}
}
