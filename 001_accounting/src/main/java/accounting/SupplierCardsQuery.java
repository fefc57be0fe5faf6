package accounting;

/** CALL INF_FICHAS_PROVEEDORES (desde, hasta): fichas de los proveedores (ver ContactCardsQuery). */
public class SupplierCardsQuery extends ContactCardsQuery {

	public SupplierCardsQuery() {
		super("PROVEEDORES");
	}
}
