package accounting;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

/**
 * Ventana de una ficha: una tabla de filas que se crea en initComponents y se lee en loadData; la línea
 * activa se puede abrir en una hoja de cálculo.
 */
public abstract class RecordEditorBase extends BaseFrame {
	protected final AccountingParams params;
	/** Línea seleccionada de la tabla. */
	protected int activeLine;

	protected RecordEditorBase(AppContext context, AccountingParams params, boolean init) {
		super(context);
		this.params = params;
		setResizable(true);
		if (init) {
			initComponents();
			loadData();
		}
	}

	protected abstract void initComponents();

	protected abstract void loadData();

	public abstract void exportSheet();

	/** La ficha hace de contexto de sus exportaciones. */
	public RecordEditorBase getContext() {
		return this;
	}

	/** Escribe las filas de la tabla en un fichero CSV y lo abre con la hoja de cálculo del sistema. */
	public void editInSpreadsheet(String name, int line) {
		try {
			ColumnSet table = (ColumnSet)((BorderLayout)getContentPane().getLayout()).getLayoutComponent(BorderLayout.CENTER);
			File file = File.createTempFile(name, ".csv");
			try (PrintWriter out = new PrintWriter(file, StandardCharsets.UTF_8)) {
				for (int row = line < 0 ? 0 : line; row < (line < 0 ? table.rows.size() : line + 1); row++) {
					Record record = table.rows.get(row);
					StringBuilder sb = new StringBuilder();
					for (int i = 1; i <= record.size(); i++)
						sb.append(i > 1 ? ";" : "").append(record.get(i) == null ? "" : lib.util.TextUtil.toText(record.get(i)));
					out.println(sb);
				}
			}
			Desktop.getDesktop().open(file);
		}
		catch (IOException ex) {
			showError(ex);
		}
	}
}
