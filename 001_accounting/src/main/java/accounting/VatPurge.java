package accounting;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import lib.util.XArray;

/** Clase para la depuración de los registros de IVA. */
public class VatPurge extends PurgeTask {
	/** Indica si se debe borrar IVA de clientes. */
	private boolean isClientes;
	/** Almacena la letra del subgrupo de cuentas, 'C' ó 'P' ó 'A'. */
	private String tipo;
	/** La subcuenta a depurar, null para depurar todo el ejercicio. */
	private Integer subcuenta;
	/** Prepara la consulta de registros de IVA. */
	private PreparedStatement ivaSelect;
	/** Prepara el borrado de registros de IVA. */
	private PreparedStatement deleteIva;
	/** Prepara la consulta de repercutidos de un soportado. */
	private PreparedStatement ivaRepCheck;
	/** Prepara la consulta de soportados enlazados con un soportado. */
	private PreparedStatement ivaSopSelect;
	/** Prepara el borrado de vínculos con documentos emitidos. */
	private PreparedStatement deleteDocIva;
	/** Prepara el borrado de vínculos con envíos SII. */
	private PreparedStatement deleteSiiIva;
	/** Prepara la consulta de envíos de VeriFactu. */
	private PreparedStatement vrftSelect;
	/** Prepara el borrado de un envíos de VeriFactu. */
	private PreparedStatement vrftDelete;
	/** Se emplea para comprobar si hay alguna factura que haga referencia a un envío TBAI. */
	private PreparedStatement tbaiFacCheck;
	/** Se emplea para comprobar si hay alguna anulación que haga referencia a un envío TBAI. */
	private PreparedStatement tbaiNulCheck;
	/** Prepara la consulta de envíos TBAI. */
	private PreparedStatement tbaiSelect;
	/** Prepara el borrado de un envíos TBAI. */
	private PreparedStatement tbaiDelete;

	@Override public void execute(XArray param) throws SQLException {
		Iterator<Object> it = param.iterator();
		Integer year =  (Integer) it.next();
		tipo = (String) it.next();
		// The previous value is kept to tell whether the new call switches between purging one
		// subcuenta and purging the whole year.
		Integer oldSubcuenta = subcuenta;
		subcuenta = (Integer) it.next();
		assert !it.hasNext();
		boolean clientes = "C".equals(tipo);
		assert clientes || "P".equals(tipo) || "A".equals(tipo);
		// Cierra los objetos específicos, si procede
		if (isClientes != clientes) {
			// Every cached statement was prepared for either the client tables or the supplier
			// tables, so changing side drops them all and they are prepared again on first use.
			close();
			isClientes = clientes;
		} else if ((oldSubcuenta == null) != (subcuenta == null)) {
			// Only ivaSelect has a different SQL shape with and without a subcuenta; a new
			// non-null subcuenta just reuses it with new parameters.
			closeQuietly(ivaSelect);
			ivaSelect = null;
		}
		// Depura el IVA
		loadYear(year);
		lockTables();
		// With 'C' the IVAREP pass runs, then VeriFactu and TBAI; 'P' and 'A' both use IVASOP.
		purgeIva();
		if (isClientes) {
			purgeIva();
			purgeVerifactu();
			purgeTbai();
		}
		purgeSiiEnvios();
		checkpoint();
	}
	
	/** Devuelve la descripción del tipo de cuenta seleccionado. */
	private String getTipoLabel() {
		switch (tipo) {
		case "C": return "clientes";
		case "P": return "proveedores";
		case "A": return "acreedores";
		// Only 'C', 'P' and 'A' are accepted, as execute asserts.
		default: throw new AssertionError();
		}
	}
	
	/** Depurar los registros de IVA. */
	private void purgeIva() throws SQLException {
		if (ivaSelect == null) {
			String table = isClientes ? "IVAREP" : "IVASOP";
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT ANYO,SERIE,NUMERO FROM " + table);
			sb.append(" ORDER BY ");
			if (subcuenta == null)
				sb.append("ANYO,SERIE,NUMERO INDEX ANYO<?");
			else {
				sb.append("CONTIP,CONCOD,FECHAREG,ANYO,SERIE,NUMERO ");
				sb.append("INDEX CONTIP=?,CONCOD=?,FECHAREG<?");
			}
			ivaSelect = prepare(sb.toString());
		}
		if (subcuenta == null) // Sólo considera el ejercicio
			ivaSelect.setObject(1, getYear());
		else { // Indica la subcuenta y la fecha 12
			// Parameters must follow the INDEX clause order: CONTIP, CONCOD, then FECHAREG.
			int i = 1;
			ivaSelect.setObject(i++, tipo);
			ivaSelect.setObject(i++, subcuenta);
			ivaSelect.setObject(i++, getDate12());
		}
		ResultSet rs = ivaSelect.executeQuery();
		String message = "Depurando IVA " + getTipoLabel();
		for (int i = 1; rs.next(); i++) {
			showProgress(message, i);
			Integer anyo = (Integer) rs.getObject("ANYO");
			String serie = rs.getString("SERIE");
			Integer numero = (Integer) rs.getObject("NUMERO");
			// No se puede borrar un IVA repercutido que tiene soportados
			if (!isClientes || !hasIvaRep(anyo, serie, numero)) {
				// Al borrar un IVA soportado se borran también los soportados enlazados
				if (!isClientes)
					purgeIvaSop(anyo, serie, numero);
				// Linked supported rows are removed before the row they point to.
				deleteIvaRow(anyo, serie, numero);
			}
		}
	}
	
	/** Indica si el IVA repercutido tiene soportados. */
	public boolean hasIvaRep(Integer anyo, String serie, Integer numero) throws SQLException {
		if (ivaRepCheck == null) {
			ivaRepCheck = prepare("SELECT RANYO FROM IVAREPR ORDER BY RANYO,RSERIE,RNUMERO " +
					"INDEX RANYO=?,RSERIE=?,RNUMERO=?");
			// Only whether any row exists matters, so one row is enough.
			ivaRepCheck.setFetchSize(1);
		}
		int i = 1;
		ivaRepCheck.setObject(i++, anyo);
		ivaRepCheck.setObject(i++, serie);
		ivaRepCheck.setObject(i++, numero);
		return ivaRepCheck.executeQuery().next();
		
	}

	/** Depura los soportados enlazados con el soportado dado. */
	private void purgeIvaSop(Integer anyo, String serie, Integer numero) throws SQLException {
		if (ivaSopSelect == null) {
			ivaSopSelect = prepare("SELECT ANYO,SERIE,NUMERO FROM IVASOP ORDER BY TRDUANYO,TRDUSERIE," +
					"TRDUNUMERO INDEX TRDUANYO=?,TRDUSERIE=?,TRDUNUMERO=?");
		}
		int i = 1;
		ivaSopSelect.setObject(i++, anyo);
		ivaSopSelect.setObject(i++, serie);
		ivaSopSelect.setObject(i++, numero);
		ResultSet rs = ivaSopSelect.executeQuery();
		while (rs.next())
			deleteIvaRow((Integer) rs.getObject("ANYO"), rs.getString("SERIE"), (Integer) rs.getObject("NUMERO"));
	}
	
	/** Borra la entrada de IVA indicada y los comprobantes enlazados. */
	private void deleteIvaRow(Integer anyo, String serie, Integer numero) throws SQLException {
		// The three deletes are created together and only deleteIva is tested; their tables follow
		// isClientes at creation, which is why execute closes them when the side changes.
		if (deleteIva == null) {
			deleteSiiIva = prepareDelete(isClientes ? "SIIIVAREP" : "SIIIVASOP");
			deleteDocIva = prepareDelete(isClientes ? "DOCIVAREP" : "DOCIVASOP");
			deleteIva = prepareDelete(isClientes ? "IVAREP" : "IVASOP");
		}
		// The SII and document links go first and the IVA row itself last.
		executeDelete(deleteSiiIva, anyo, serie, numero);
		executeDelete(deleteDocIva, anyo, serie, numero);
		executeDelete(deleteIva, anyo, serie, numero);
	}
	
	/** Borra los registros de VERIFACTU innecesarios. */
	private void purgeVerifactu() throws SQLException {
		if (vrftSelect == null)
			vrftSelect = prepare("SELECT CODIGO FROM VRFTENV ORDER BY FECHA,CODIGO INDEX FECHA<?");
		if (vrftDelete == null)
			vrftDelete = prepare("DELETE FROM VRFTENV WHERE CODIGO=?");
		// Only envíos dated before the date 12 are deleted.
		vrftSelect.setObject(1, getDate12());
		ResultSet rs = vrftSelect.executeQuery();
		while (rs.next()) {
			vrftDelete.setObject(1, rs.getObject(1));
			vrftDelete.executeUpdate();
		}
	}
	
	/** Borra los envíos TBAI innecesarios. */
	private void purgeTbai() throws SQLException {
		if (tbaiSelect == null)
			tbaiSelect = prepare("SELECT CODIGO FROM TBAIENV ORDER BY CODIGO");
		if (tbaiDelete == null)
			tbaiDelete = prepare("DELETE FROM TBAIENV WHERE CODIGO=?");
		if (tbaiFacCheck == null)
			tbaiFacCheck = prepareEnvioQuery("TBAIFAC");
		if (tbaiNulCheck == null)
			tbaiNulCheck = prepareEnvioQuery("TBAINUL");
		ResultSet rs = tbaiSelect.executeQuery();
		while (rs.next()) {
			Integer envio = (Integer) rs.getObject(1);
			// No se puede borrar un envío TBAI enlazado
			if (hasEnvio(envio, tbaiFacCheck) || hasEnvio(envio, tbaiNulCheck))
				break;
			tbaiDelete.setObject(1, envio);
			tbaiDelete.executeUpdate();
		}
	}
	
	/** Prepara una consulta para saber si un envío TBAI está enlazado. */
	private PreparedStatement prepareEnvioQuery(String table) throws SQLException {
		PreparedStatement ps = prepare("SELECT ENVIO FROM " + table  + " ORDER BY ENVIO INDEX ENVIO=?");
		// Only existence is checked, so one row is fetched.
		ps.setFetchSize(1);
		return ps;
	}
	
	/** Indica si un envío TBAI está enlazado. */
	private boolean hasEnvio(Integer envio, PreparedStatement query) throws SQLException {
		query.setObject(1, envio);
		return query.executeQuery().next();
	}

	@Override public void close() {
		// Each statement is set to null after closing so the lazy checks prepare it again on the
		// next execute.
		super.close();
		closeQuietly(ivaSelect);
		ivaSelect = null;
		closeQuietly(deleteIva);
		deleteIva = null;
		closeQuietly(ivaRepCheck);
		ivaRepCheck = null;
		closeQuietly(ivaSopSelect);
		ivaSopSelect = null;
		closeQuietly(deleteDocIva);
		deleteDocIva = null;
		closeQuietly(deleteSiiIva);
		deleteSiiIva = null;
		closeQuietly(vrftSelect);
		vrftSelect = null;
		closeQuietly(vrftDelete);
		vrftDelete = null;
		closeQuietly(tbaiFacCheck);
		tbaiFacCheck = null;
		closeQuietly(tbaiNulCheck);
		tbaiNulCheck = null;
		closeQuietly(tbaiSelect);
		tbaiSelect = null;
		closeQuietly(tbaiDelete);
		tbaiDelete = null;
	}
}
