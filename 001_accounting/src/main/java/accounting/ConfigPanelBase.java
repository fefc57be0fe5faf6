package accounting;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

import lib.util.ConstantValue;
import lib.util.ThrowingRunnable;

/**
 * Editor de una tabla de configuración de una sola fila (la de código 1): la fila se lee al abrir la
 * ventana (y después se llama a load, que las subclases amplían) y se guarda con el botón de guardar.
 */
public class ConfigPanelBase extends PanelBase {

	public ConfigPanelBase(BaseFrame owner, String tableName, String title) {
		super(owner, tableName, title);
		owner.addInternalFrameListener(new InternalFrameAdapter() {
			@Override
			public void internalFrameOpened(InternalFrameEvent e) {
				try {
					runQuery(ConfigPanelBase.this::first);
					load();
				}
				catch (Exception ex) {
					owner.showError(ex);
				}
			}
		});
	}

	/** La columna de código de la fila única, que vale 1. */
	public void addCodeField(String column) {
		getRecord().put(column, new ConstantValue(1));
		setKeyFields(column);
	}

	/** Texto de ayuda del campo. */
	public void addDescription(JComponent field, String description) {
		field.setToolTipText(description);
	}

	/** Panel de las páginas del formulario. */
	public JPanel getPages() {
		return getPanel();
	}

	/** Ejecuta una consulta con el cursor de espera; sus errores llegan al que llama. */
	public void runQuery(ThrowingRunnable query) throws DbException, EOFException, FileNotFoundException,
		InterruptedIOException, UnsupportedEncodingException, SocketException {
		owner.getApp().runTask(query);
	}
}
