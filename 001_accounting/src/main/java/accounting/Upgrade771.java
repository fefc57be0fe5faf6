package accounting;

/**
 * Actualización 7.7.1. Nada en el código muestra qué cambió esta versión en la base de datos de empresa y
 * ejercicio: ninguna tabla ni columna que usa el programa se puede atribuir a ella, así que no hace cambios.
 */
public class Upgrade771 extends DbAccess {

	@Override
	public void upgrade() {
	}

}
