/*
 * Drives the supplied-VAT window on a test company built by ServerDb: an invoice is registered,
 * changed and deleted along with its pending payment; the form's own rules reject bad input; and a
 * Facturae file is imported with its attachment. The connection and the window are static and
 * created once, so all tests share one database, and tests that save an invoice delete it at the
 * end because the others expect empty tables. Swing timers answer the modal dialogs, since save
 * and the import block until those dialogs close.
 */
package accounting;

import static accounting.ServerDb.exec;
import static accounting.ServerDb.rows;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.Timer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lib.util.XDate;

/**
 * La ventana del IVA soportado (SuppliedVatWindow con IvaSupportedForm) sobre una empresa del stand-in de bd4: la factura
 * se registra por CALL FRM_IVA (VatRegister) con sus pagos, se modifica y se borra; se importa de un fichero
 * Facturae con su documento adjunto; y las reglas propias del formulario del IVA soportado.
 */
class SuppliedVatWindowTest {
	/**
	 * Shared by every test; setup runs once in company().
	 */
	static Connection con;
	static SuppliedVatWindow window;

	@BeforeAll
	static void company() throws Exception {
		con = ServerDb.company("SVW", 2025);
		// Payment method 2 on the supplier lets the first test show that FORMAPAGO comes from
		// PROVEEDORES, and series 'I' with TIPOPER 'B' is the investment-goods series used by the
		// rules test.
		exec(con, "INSERT INTO FORMASPAGO (CODIGO,NOMBRE,TIPO) VALUES (2,'Transferencia',1)",
			"UPDATE PROVEEDORES SET FORMAPAGO=2 WHERE CODIGO=1",
			"INSERT INTO IVASSOP (CODIGO,NOMBRE,TIPOREG,TIPOPER) VALUES ('I','Bienes de inversión','C','B')");
		con.commit();
		ReportLayoutTest.App app = new ReportLayoutTest.App() {
			@Override
			protected ReportJob createReport(String name) {
				// Only the report named "Facturae" gets an IvaSource; every other name still gets
				// null.
				return name.equals("Facturae") ? new IvaSource(this) : null;
			}
		};
		app.connect(con);
		window = new SuppliedVatWindow(app, new AccountingParams(con));
	}

	/**
	 * Values come in name/value pairs; an odd count throws on the last name.
	 */
	static void fill(PanelBase editor, Object... values) {
		for (int i = 0; i < values.length; i += 2)
			editor.getRecord().set((String)values[i], values[i + 1]);
	}

	/** Guarda como el botón de guardar: acepta el diálogo de confirmación del registro de IVA con la actualización de los pagos marcada. */
	static void saveWithPayments(VatForm form) throws Exception {
		saveWithPayments(form, null);
	}

	/** Saves through the Atención dialog with Actualizar vencimientos on, and Actualizar asiento as given (null: as offered). */
	static void saveWithPayments(VatForm form, Boolean updateEntry) throws Exception {
		// The timer fires on the event thread every 20 ms, and a modal dialog keeps dispatching
		// events, so the timer can find and accept the dialog while save is blocked; it stops at
		// the first showing ConfirmUpdateDialog.
		Timer timer = new Timer(20, null);
		timer.addActionListener(e -> {
			for (Window w : Window.getWindows())
				if (w instanceof ConfirmUpdateDialog d && d.isShowing()) {
					timer.stop();
					d.recordUpdateCheck.setSelected(true);
					if (updateEntry != null)
						d.journalUpdateCheck.setSelected(updateEntry);
					d.accept();
				}
		});
		timer.start();
		// Save runs only after validation passes, as with the save button.
		assertTrue(form.validate());
		form.save();
	}

	static void newInvoice(String series) throws Exception {
		// Clearing first keeps fields from an earlier test out of the new invoice.
		window.ivaForm.clear();
		fill(window.ivaForm, "ANYO", 2025, "SERIE", series, "NUMERO", 1, "CONTIP", "P", "CONCOD", 1, "FECHAREG", new XDate(20250310),
			"FECHADOC", new XDate(20250305), "DOCUMENTO", "F-77", "IVABIM1", new BigDecimal("100.00"), "IVAPOR1", new BigDecimal("21"),
			"IVAIMP1", new BigDecimal("21.00"));
		window.ivaForm.conceptoCod.checkValue(false);
	}

	@Test
	void registerModifyAndDeleteAnInvoice() throws Exception {
		VatForm form = window.ivaForm;
		newInvoice("B");
		saveWithPayments(form);
		// Amount 121.00 is base 100.00 plus VAT 21.00, and the document reads series and number,
		// "B.1", before the supplier's "F-77".
		assertEquals(List.of(List.of(1, "B.1 F-77", 2, new BigDecimal("121.00"))), rows(con, "SELECT CODIGO,DOCUMENTO,FORMAPAGO,IMPORTE FROM PAGOS"));
		javax.swing.table.TableModel payments = window.payments.getTable().table.getModel();
		StringBuilder shown = new StringBuilder();
		for (int c = 0; c < payments.getColumnCount(); c++)
			shown.append(payments.getValueAt(0, c)).append(';');
		assertEquals(1, payments.getRowCount());
		assertEquals("05-03-2025;B.1 F-77;Pendiente;2;Transferencia;121,00;", shown.toString(), "el pago en la pestaña Pagos");
		assertEquals(2, form.getRecord().get("FORMAPAGO"), "la forma de pago es la del proveedor (PROVEEDORES), no la de ACREEDORES");
		assertEquals(List.of(List.of("P", 1, "F-77", new BigDecimal("100.00"), new BigDecimal("21.00"))),
			rows(con, "SELECT CONTIP,CONCOD,DOCUMENTO,IVABIM1,IVAIMP1 FROM IVASOP WHERE ANYO=2025 AND SERIE='B' AND NUMERO=1"));

		// Saving again changes the same register row: IVASOP still has exactly one row.
		fill(form, "DOCUMENTO", "F-77B");
		saveWithPayments(form);
		assertEquals(List.of(List.of("F-77B")), rows(con, "SELECT DOCUMENTO FROM IVASOP"));

		form.delete();
		assertEquals(List.of(), rows(con, "SELECT NUMERO FROM IVASOP"));
		// Deleting the invoice also removes its pending payment.
		assertEquals(List.of(), rows(con, "SELECT CODIGO FROM PAGOS"), "el pago pendiente se borra con la factura");
	}

	@Test
	void rulesOfTheSuppliedVatForm() throws Exception {
		VatForm form = window.ivaForm;
		newInvoice("B");
		fill(form, "NOMBREF", "Particular sin registrar");
		// The invoice belongs to a registered supplier, so a name for an unregistered taxpayer is
		// rejected by the database call as an SQLException.
		SQLException unregistered = assertThrows(SQLException.class, form::save);
		assertTrue(unregistered.getMessage().startsWith("El nombre y el NIF del sujeto pasivo no registrado deben estar en blanco"));

		newInvoice("I");
		// Series 'I' needs the asset identification; validation stops the save before any row is
		// written.
		assertEquals("Identificación del bien de inversión", assertThrows(ValidationException.class, form::save).getMessage(),
			"una serie de bienes de inversión pide la identificación del bien");
		assertEquals(List.of(), rows(con, "SELECT NUMERO FROM IVASOP"));
	}

	@Test
	void facturaeInvoiceIsImportedIntoTheRegister(@TempDir File dir) throws Exception {
		// The file's NIF is the supplier's DNICIF B22222222 with the ES prefix, so the import
		// finds supplier 1.
		File xml = FacturaeImportTest.facturae(dir, "ESB22222222");
		Timer timer = new Timer(20, null);
		timer.addActionListener(e -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof JDialog d && d.getContentPane().getComponent(0) instanceof JFileChooser chooser) {
					timer.stop();
					chooser.setSelectedFile(xml);
					chooser.approveSelection();
				}
		});
		timer.start();
		newInvoice("B");
		window.ivaForm.onFacturae();
		assertEquals("[[P, 1, 2025-A.15, 10-03-2025, 100.00, 21, 50.00, 200.00, 2.8, 15.00, 52.50, 3.00, 12.00]]", rows(con, "SELECT CONTIP,"
			+ "CONCOD,DOCUMENTO,FECHADOC,IVABIM1,IVAPOR1,BASEEX,RECBIM2,RECIMP2,PORRET,IMPRET,GASTOSF,SUPLIDOS FROM IVASOP").toString(),
			"el proveedor por su NIF y los datos de la factura Facturae, guardados");
		assertEquals(List.of(List.of(2025, "B", 1, "ESB22222222.xml")), rows(con, "SELECT ANYO,SERIE,NUMERO,FICHERO FROM DOCIVASOP"), "el fichero adjunto");
		// Removing the invoice keeps IVASOP empty for the other tests, which expect no rows or
		// exactly one of their own.
		window.ivaForm.delete();
	}
}
