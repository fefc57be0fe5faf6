package accounting;

import java.awt.BorderLayout;

/** Tabla de una ficha: los acreedores, con su nombre; la fila elegida es la línea activa de la ficha. */
public class TableModel extends ColumnSet {

	public TableModel(RecordEditorBase owner, boolean editable) {
		super(20, owner::getConnection, "ACREEDORES", "CODIGO", 0, !editable);
		addNumberColumn("CODIGO", " Código ", 6, "CODIGO");
		addJoin("'A',CODIGO", "TIPO,CODIGO", "CONTACTOS X");
		addColumn("X.NOMBREF", "Nombre", 40);
		addColumn("X.DNICIF", "DNI o CIF", 15);
		build();
		setRowListener(() -> owner.activeLine = table.getSelectedRow());
		owner.getContentPane().add(this, BorderLayout.CENTER);
	}
}
