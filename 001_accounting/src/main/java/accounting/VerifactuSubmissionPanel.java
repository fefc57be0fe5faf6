/*
 * Search panel over VERI*FACTU sends in VRFTENV. It shows code, date, time, CSV and status, and
 * holds the send and response XML. Its status combo filters the owner's invoices table and reloads
 * it for the current send. extraAction opens a popup menu that saves either XML to a UTF-8 file
 * or, with the sales module, calls VRFT_TPV_REENVIAR to resend tickets. Both the file write and
 * the procedure call run through runTask.
 */
package accounting;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.util.TimeZone;

import javax.swing.event.ChangeListener;

import lib.util.ValueHolder;

class VerifactuSubmissionPanel extends SearchPanel {

	private NumberField codigo = new NumberField(9);
	private TextField fecha = new DateField();
	private TextField hora = new TimeField();
	private TextField csv = new TextField(16);
	private TextField estado = new TextField(21);
	/**
	 * These hold the XML bound to XMLENV and XMLRES and are shown only through the save actions.
	 */
	private ValueHolder xmlEnvio = new ValueHolder();
	private ValueHolder xmlRespuesta = new ValueHolder();

	private ComboField filtroEstado = new ComboField(false);

	/**
	 * The menu is created on first use and reused after that.
	 */
	private PopupMenu menu;

	final VerifactuSubmissionWindow owner;

	VerifactuSubmissionPanel(VerifactuSubmissionWindow owner) {
		super(owner, "VRFTENV", "Envíos a VERI*FACTU");
		this.owner = owner;

		setViewOnly(true);
		initFilter();
		initLayout();
	}

	private void initFilter() {
		filtroEstado.addOption("Todo", null);
		// The filter compares ESTADO with the literal 'Correcto', so any other status counts as
		// incorrect.
		filtroEstado.addOption("Correcto", "ESTADO='Correcto'");
		filtroEstado.addOption("Incorrecto", "ESTADO<>'Correcto'");

		filtroEstado.addChangeListener((ChangeListener) event -> {
			ColumnSet columns = owner.invoicesPanel.getTable();
			columns.setFilter((String) filtroEstado.getObject());

			Record rec = new Record();
			// The reload is limited to the send whose code is currently shown.
			rec.bind("ENVIO", codigo);
			columns.reload(rec);
		});
	}

	private void initLayout() {
		Record rec = getRecord();
		rec.bind("CODIGO", codigo);
		rec.bind("FECHA", fecha);
		rec.bind("HORA", hora);
		rec.bind("CSV", csv);
		rec.bind("ESTADO", estado);
		rec.bind("XMLENV", xmlEnvio);
		rec.bind("XMLRES", xmlRespuesta);

		setKeyFields("CODIGO");
		addSearchFields("CODIGO");
	}

	final void buildPanel() {
		FormPanel2 form = new FormPanel2();
		form.setBorder(new SectionBorder());
		form.addCell("Código:", codigo);
		form.addFieldPair("Fecha:", fecha, hora);
		form.addCell("Estado:", estado);
		form.addRow("CSV:", csv);
		form.addGap(4);
		form.addLabel("Mostrar:", Alignment.RIGHT);
		form.addSpanning(filtroEstado, 3);

		getPanel().add(form, BorderLayout.NORTH);
		getPanel().add(owner.invoicesPanel.createPanel(), BorderLayout.CENTER);
	}

	@Override
	public void extraAction() throws DbException, EOFException, FileNotFoundException, InterruptedIOException,
			UnsupportedEncodingException, SocketException {
		// The menu does nothing when no send is loaded.
		if (codigo.getObject() == null)
			return;

		final String saveSend = "Guardar el envío en XML";
		final String saveResponse = "Guardar la respuesta en XML";
		final String resendLabel = "Reenviar tickets incorrectos";

		// Whether the resend item is added is decided when the menu is first built.
		if (menu == null) {
			menu = new PopupMenu(getMainFrame(), "Envíos a VERI*FACTU - menú");
			menu.addItem(saveSend);
			menu.addItem(saveResponse);
			if (AccountingParams.hasSalesModule())
				menu.addItem(resendLabel);
		}

		String envioXml = (String) xmlEnvio.getObject();
		String respuestaXml = (String) xmlRespuesta.getObject();
		// Each save item is enabled only while its XML is not null.
		menu.setItemEnabled(saveSend, envioXml != null);
		menu.setItemEnabled(saveResponse, respuestaXml != null);

		Object choice = menu.choose();
		if (saveSend.equals(choice))
			saveXml("envío", envioXml);
		else if (saveResponse.equals(choice))
			saveXml("respuesta", respuestaXml);
		else if (resendLabel.equals(choice))
			resendIncorrect();
	}

	private void saveXml(String kind, String xml) throws DbException, EOFException, FileNotFoundException,
			InterruptedIOException, UnsupportedEncodingException, SocketException {
		EmailMessage chooser = new EmailMessage();
		chooser.setTitle("Envíos a VERI*FACTU - guardar XML");
		// For send 12 the suggested name is "VeriFactu-12-envío.xml".
		chooser.setFileName("VeriFactu-" + codigo.getNumber() + "-" + kind + ".xml");
		if (chooser.showSaveDialog(getMainFrame()))
			runTask(() -> {
				writeFile(chooser.getFile(), xml);
			});
	}

	private void writeFile(File file, String text) throws FileNotFoundException {
		// The writer encodes the text as UTF-8 and is closed by the try block even if writing
		// fails.
		try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			writer.write(text);
		} catch (Throwable e) {
			// Any failure leaves as the original exception, not wrapped.
			throw rethrow(e);
		}
	}

	private void resendIncorrect() throws DbException, EOFException, FileNotFoundException, InterruptedIOException,
			UnsupportedEncodingException, SocketException {
		// Nothing is sent unless the user confirms.
		if (!Dialogs.confirm(getMainFrame(), "Envíos a VERI*FACTU", "¿Desea reenviar los tickets incorrectos?", "Sí",
				"No", Dialogs.QUESTION))
			return;

		runTask(() -> {
			try (PreparedStatement statement = getConnection().prepareStatement("CALL VRFT_TPV_REENVIAR (?,?)")) {
				statement.setObject(1, codigo.getObject());
				// The procedure gets the send code and the JVM's default time-zone ID.
				statement.setObject(2, TimeZone.getDefault().getID());
				statement.executeUpdate();
			} catch (Throwable e) {
				throw rethrow(e);
			}
		});
	}

	// Rethrows any throwable, checked or not, without wrapping it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased, so the original throwable propagates unchanged; callers write
		// throw rethrow(e) so the compiler treats that branch as ending there.
		throw (T) thrown;
	}

}
