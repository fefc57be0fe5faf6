package accounting;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import lib.util.XArray;

/** Clase para la depuración de cobros y remesas. */
public class ReceiptPurge extends PurgeTask {
	/** Prepara la consulta de cobros a depurar. */
	private PreparedStatement cobrosSelect;
	/** Prepara el borrado de un cobro. */
	private PreparedStatement cobroDelete;
	/** Prepara la consulta de cobros de un grupo de cobro. */
	private PreparedStatement cobrosByGrupo;
	/** Prepara la consulta de remesas a depurar. */
	private PreparedStatement remesasSelect;
	/** Prepara el borrado de una remesa. */
	private PreparedStatement remesaDelete;
	/** Prepara la consulta de cobros de una remesa. */
	private PreparedStatement remesaCobrosQuery;
	/** Prepara el borrado de los cobros de la tabla COBROSREM correspondientes a una remesa. */
	private PreparedStatement remesaCobrosDelete;

	@Override public void execute(XArray param) throws SQLException {
		Iterator<Object> it = param.iterator();
		Integer year = (Integer) it.next();
		loadYear(year);
		boolean purgeRemesas = (Boolean) it.next();
		assert !it.hasNext();
		// Depura los cobros
		lockTables();
		purgeCobros();
		checkpoint();
		// Depura las remesas
		if (purgeRemesas) {
			lockTables();
			purgeRemesas();
			checkpoint();
		}
	}

	/** Depura los cobros anteriores a la fecha límite, repitiendo mientras se borre alguno. */
	private void purgeCobros() throws SQLException {
		if (cobrosSelect == null) {
			// Se comprueba en la misma consulta que no está enlazado con otras tablas
			cobrosSelect = prepare("SELECT CODIGO FROM COBROS,COBROSTAL T,COBROSREM R WHERE CODIGO*=" +
					"T.COBRO AND CODIGO*=R.COBRO AND T.COBRO=NULL AND R.COBRO=NULL AND GRUPO=NULL" +
					" ORDER BY SITUACION,FECHAVEN,CLIENTE,CODIGO INDEX SITUACION='2',FECHAVEN<?");
		}
		int counter = 1;
		for (boolean repeat = true; repeat;) {
			repeat = false;
			cobrosSelect.setObject(1, getDate12());
			ResultSet rs = cobrosSelect.executeQuery();
			while (rs.next()) {
				showProgress("Depurando cobros", counter++);
				Integer grupo = (Integer) rs.getObject("CODIGO");
				// Depura los cobros del grupo y el propio cobro
				deleteGrupo(grupo);
				deleteCobro(grupo);
				repeat = true;
			}
		}
	}
	
	/** Borra los cobros asociados a un grupo. */
	private void deleteGrupo(Integer grupo) throws SQLException {
		if (cobrosByGrupo == null)
			cobrosByGrupo = prepare("SELECT CODIGO FROM COBROS ORDER BY GRUPO INDEX GRUPO=?");
		cobrosByGrupo.setObject(1, grupo);
		ResultSet rs = cobrosByGrupo.executeQuery();
		while (rs.next())
			deleteCobro((Integer) rs.getObject("CODIGO"));
	}
	
	/** Borra el cobro dado. */
	private void deleteCobro(Integer codigo) throws SQLException {
		if (cobroDelete == null)
			cobroDelete = prepare("DELETE FROM COBROS WHERE CODIGO=?");
		if (executeDelete(cobroDelete, codigo) == 0)
			throw new AssertionError();
	}
	
	/** Depura las remesas cuyos cobros se pueden borrar. */
	private void purgeRemesas() throws SQLException {
		if (remesasSelect == null)
			remesasSelect = prepare("SELECT CODIGO FROM REMESAS WHERE FECHA<=? ORDER BY CODIGO");
		for (int counter = 1, deleted = 1; deleted != 0; ) {
			deleted = 0;
			remesasSelect.setObject(1, getDate12());
			ResultSet rs = remesasSelect.executeQuery();
			while (rs.next()) {
				showProgress("Depurando remesas", counter++);
				if (purgeRemesa((Integer) rs.getObject("CODIGO")))
					deleted = 1;
			}
		}
	}
	
	/** Depura la remesa dada. */
	private boolean purgeRemesa(Integer remesa) throws SQLException {
		ResultSet rs = queryRemesaCobros(remesa);
		ArrayList<Integer> cobros = new ArrayList<Integer>();
		while (rs.next()) {
			String situacion = rs.getString("C.SITUACION");
			if (!"2".equals(situacion) && (!"3".equals(situacion) || rs.getBoolean("I.EXISTS")))
				return false;
			cobros.add((Integer) rs.getObject("COBRO"));
		}
		if (remesaCobrosDelete == null)
			remesaCobrosDelete = prepare("DELETE FROM COBROSREM WHERE REMESA=?");
		executeDelete(remesaCobrosDelete, remesa);
		for (Integer cobro: cobros) {
			deleteGrupo(cobro);
			deleteCobro(cobro);
		}
		if (remesaDelete == null)
			remesaDelete = prepare("DELETE FROM REMESAS WHERE CODIGO=?");
		if (executeDelete(remesaDelete, remesa) == 0)
			throw new AssertionError();
		return true;
	}
	
	/** Consulta los cobros de la remesa dada, con su situación y si tienen impagados. */
	private ResultSet queryRemesaCobros(Integer remesa) throws SQLException {
		if (remesaCobrosQuery == null) {
			remesaCobrosQuery = prepare("SELECT COBRO,C.SITUACION,I.EXISTS FROM COBROSREM,COBROS C," +
					"EXISTS('SELECT IMPAGADO FROM COBROS WHERE IMPAGADO=?',COBRO) I WHERE COBRO" +
					"=C.CODIGO ORDER BY REMESA INDEX REMESA=?");
		}
		remesaCobrosQuery.setObject(1, remesa);
		return remesaCobrosQuery.executeQuery();
	}
	
	@Override public void close() {
		super.close();
		closeQuietly(cobrosSelect);
		cobrosSelect = null;
		closeQuietly(cobroDelete);
		cobroDelete = null;
		closeQuietly(cobrosByGrupo);
		cobrosByGrupo = null;
		closeQuietly(remesasSelect);
		remesasSelect = null;
		closeQuietly(remesaDelete);
		remesaDelete = null;
		closeQuietly(remesaCobrosQuery);
		remesaCobrosQuery = null;
		closeQuietly(remesaCobrosDelete);
		remesaCobrosDelete = null;
	}
}
