package accounting;

/**
 * Detalle de un registro de IVA en su módulo: las filas de otra tabla enlazadas al registro (los pagos o
 * cobros de la factura, sus documentos), con su lista y los campos de la fila elegida.
 */
public class DetailForm extends Browser {
	private final SuppliedVatWindow context;
	private boolean linked = true;
	private java.io.File pending;

	public DetailForm(SuppliedVatWindow context, String tableName, String title) {
		super(context, tableName, title);
		this.context = context;
	}

	public SuppliedVatWindow getContext() {
		return context;
	}

	/** Enlazado, el detalle sigue a la fila de su maestro; si no, se queda con sus filas. */
	public void setLinked(boolean linked) {
		this.linked = linked;
	}

	@Override
	void masterChanged() {
		// Even when unlinked, the checks below still run on every master change.
		if (linked)
			super.masterChanged();
		// A master that is new drops the pending file, so it is never attached to a different
		// record.
		if (master.isNew())
			pending = null; // el registro se ha vaciado sin guardarse
		else if (pending != null)
			try {
				getRecord().set("FICHERO", pending.getName());
				// The whole file is read into memory.
				getRecord().set("DATOS", java.nio.file.Files.readAllBytes(pending.toPath()));
				// This is cleared before saving, so a failing save does not retry the attachment
				// on the next change.
				pending = null;
				save();
			}
			catch (Exception ex) {
				// This rethrows checked exceptions unchanged through a method that declares none.
				throw lombok.Lombok.sneakyThrow(ex);
			}
	}

	public ListConfig buildList() {
		return createListConfig(6);
	}

	/** El archivo será el documento del registro (columnas FICHERO y DATOS, en lugar del que tenga) en cuanto se guarde. */
	public void attach(java.io.File file) {
		pending = file;
	}

	/** Antes de borrar la fila. */
	public void beforeDelete() {
	}

	@Override
	public void deleteRecord() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException,
		java.io.UnsupportedEncodingException, java.net.SocketException, java.sql.SQLException {
		beforeDelete();
		super.deleteRecord();
	}
}
