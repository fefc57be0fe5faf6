package accounting;

/**
 * Actualización 7.8.9. Su nombre dice que añadió columnas de bancos, pero nada en el código muestra a qué tabla
 * ni cuáles: ninguna de las columnas de bancos que usa el programa (BANCOS, CLICUBAN, CLIENTES.CUEBAN y
 * FACEBANCO, FORIVAREP.BANCO y XBANCO, PAGOS.BANCO) se puede atribuir a esta versión, así que no hace cambios.
 */
public class AddBankColumnsMigration extends DbAccess {

	/**
	 * Empty: running the 7.8.9 step leaves the database unchanged.
	 */
	@Override
	public void upgrade() {
	}

}
