package accounting;

/**
 * Actualización 8.1.1. Nada en el código muestra qué cambió esta versión en la base de datos de empresa y
 * ejercicio: ninguna tabla ni columna que usa el programa se puede atribuir a ella, así que no hace cambios.
 */
public class Upgrade811 extends DbAccess {

	@Override
	public void upgrade() {
	}

}
