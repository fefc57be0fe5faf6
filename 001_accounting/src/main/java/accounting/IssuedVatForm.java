/*
 * Builds the window for issued VAT records. A Form edits the IVAREP record, and its customer
 * lookups fill in the currency, payment method and equivalence surcharge. A read-only Browser
 * lists the record's COBROSIVA collections joined to COBROS, and a second Browser, built by
 * addDocuments, holds the attached documents. ivaForm is created before both browsers because each
 * takes it as master, and buildLayout runs last, once both are attached. The Form also prints the
 * invoice, exports it as Facturae through IVAREP_XML, and cancels or recovers it through
 * IVAREP_ANULAR.
 */
package accounting;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

import lib.util.ObjectHolder;
import lib.util.ValueLink;

/**
 * Ventana del registro de IVA repercutido (IVAREP): el formulario del registro (Form, la parte del IVA repercutido de
 * VatForm, como IvaSupportedForm lo es del soportado en SuppliedVatWindow), sus cobros (COBROSIVA) y sus documentos adjuntos
 * (DOCIVAREP). El sujeto es siempre un cliente; su forma de pago, moneda y recargo de equivalencia vienen de CLIENTES.
 */
public class IssuedVatForm extends IvaFormBase {
	final Form ivaForm;
	final Browser collections;
	final Browser attachments;

	public IssuedVatForm(AppContext app, AccountingParams config) {
		super(app, config);
		summary = new SummaryPanel();
		ivaForm = new Form();
		// The first three key fields match the form's key ANYO,SERIE,NUMERO. COBRO names each
		// collection and is also joined to COBROS.CODIGO below.
		collections = new Browser(this, "COBROSIVA", "Cobros");
		collections.getFieldMap().addKey("ANYO");
		collections.getFieldMap().addKey("SERIE");
		collections.getFieldMap().addKey("NUMERO");
		collections.getFieldMap().addKey("COBRO");
		collections.setKey("ANYO,SERIE,NUMERO,COBRO");
		collections.setViewOnly(true);
		collections.setMaster(ivaForm);
		ListConfig list = collections.createListConfig(6);
		// The due date, document, state and amount shown in each row come from the COBROS row
		// whose CODIGO equals COBRO.
		list.join("COBRO", "CODIGO", "COBROS");
		list.addSortColumn("COBROS.FECHAVEN", "Vencimiento", "ANYO,SERIE,NUMERO,COBRO");
		list.addTextColumn("COBROS.DOCUMENTO", "Documento", 20);
		// The state code is fetched but not shown, so the computed Situación column can read it.
		// Codes 0, 1 and 2 map to their names, and any other code shows as question marks.
		list.addHiddenField("COBROS.SITUACION");
		list.addComputedColumn("Situación", 9, (Function<FieldMap, Object>) row -> switch (row.getCode("COBROS.SITUACION")) {
			case '0' -> "Pendiente";
			case '1' -> "Remesado";
			case '2' -> "Cobrado";
			default -> "?????????";
		});
		list.addNumberColumn("COBROS.IMPORTE", "Importe", 9, 2);
		attachments = addDocuments(new Browser(this, "DOCIVAREP", "Documentos"), ivaForm);
		// Runs only after both browsers exist and are tied to ivaForm.
		ivaForm.buildLayout();
	}

	/** Lista de los registros de IVA repercutido con el total de cada factura. */
	public static ListDefinition list(AppContext app, AccountingParams config) {
		ListDefinition list = new ListDefinition(app, "Registro de IVA repercutido", "IVAREP", "ANYO,SERIE,NUMERO");
		// Every sort list given here contains the full key ANYO,SERIE,NUMERO, so rows with equal
		// leading values still come out in a fixed order.
		list.addNumberColumn("ANYO", "Año", 4, "ANYO,SERIE,NUMERO");
		list.addCharColumn("SERIE", "Serie", 2, "SERIE,FECHAREG,ANYO,NUMERO");
		list.addNumberColumn("NUMERO", "Número", 6, "ANYO,SERIE,NUMERO");
		list.addDateColumn("FECHAREG", "Fecha", "FECHAREG,ANYO,SERIE,NUMERO");
		// The customer code width comes from the configured account level.
		list.addNumberColumn("CONCOD", "Cliente", config.getAdjustedLevel(), "CONTIP,CONCOD,FECHAREG,ANYO,SERIE,NUMERO");
		list.addJoin("CONTIP,CONCOD", "TIPO,CODIGO", "CONTACTOS");
		list.addTextColumn("CONTACTOS.NOMBREF", "Nombre", 30);
		list.addTextColumn("DOCUMENTO", "Documento", 15);
		// The flag passed is true when the company does not require the equivalence surcharge.
		addTotalColumn(list, !config.getTaxParams().isRequiresEquivalence());
		return list;
	}

	/** El formulario del registro de IVA repercutido. */
	class Form extends VatForm {

		Form() {
			super(IssuedVatForm.this, "IVAREP", "Registro de IVA repercutido", "cobros");
			// The subject type is a fixed holder with "C", so both the CONTACTOS and CLIENTES
			// lookups keyed on TIPO,CODIGO match only customers.
			subjectType = new ObjectHolder("C");
			initComponents();
			setDefault(subjectType, "C");
			// The pending-send flag of a new record defaults to whether SII is enabled.
			setDefault(tribPdtEnv, Boolean.valueOf(config.getTaxParams().isSiiEnabled()));
			deductibleFlag.setObject(Boolean.TRUE);
		}

		@Override
		protected void setupFields() {
			FieldMap contact = new FieldMap();
			contact.put("TIPO", subjectType);
			contact.put("CODIGO", conceptoCod);
			contact.put("NOMBREF", conceptoDesc);
			contact.put("CUENTA", subjectAccount);
			addLookup("TIPO,CODIGO", contact, "CONTACTOS", "Cliente");
			// The search on CODIGO uses ContactosPorTipo and writes the chosen code into CONCOD.
			addSearchLink("CODIGO", contact, "ContactosPorTipo", "CONCOD");
			// Reads MONEDA and FORMAPAGO from the customer through value links into the currency
			// and payment method fields, and REQUIV into the surcharge flag.
			FieldMap customer = new FieldMap();
			customer.put("TIPO", subjectType);
			customer.put("CODIGO", conceptoCod);
			customer.put("MONEDA", new ValueLink(currency));
			customer.put("FORMAPAGO", new ValueLink(formaPago));
			customer.put("REQUIV", recargoFlag);
			addLookup("TIPO,CODIGO", customer, "CLIENTES");
			Forms.linkName(this, new ValueLink(currency), new ValueLink(currencyName), "MONEDAS");
		}

		/** La serie puede ser exenta (FlagGatedValue): el IVA sólo se introduce en las que no lo son. */
		@Override
		protected void refreshEnabled() {
			// Set to true again on every refresh, before the base class decides what is enabled.
			deductibleFlag.setObject(Boolean.TRUE);
			super.refreshEnabled();
		}

		/** Imprime la factura del registro (IvaRepFacturas) con el formato que se elige de los de IVA repercutido. */
		@Override
		public void print() {
			// New unsaved records get no format choice. A null choice, from a new record or a
			// cancelled dialog, prints nothing.
			Record format = isNew() ? null : getApp().getTable("FORIVAREP").choose();
			if (format != null) {
				Record request = new Record("ANYO", "SERIE", "NUMERO", "LENGUAJE", "COPIAS");
				request.set("ANYO", yearField.getObject());
				request.set("SERIE", seriesField.getObject());
				request.set("NUMERO", numberField.getObject());
				// The chosen format's CODIGO travels as LENGUAJE, which IvaInvoiceDocument stores
				// as formatCode.
				request.set("LENGUAJE", format.get("CODIGO"));
				getApp().runReport("IvaRepFacturas", request);
			}
		}

		@Override
		protected void setupTabs() {
			tabs.addTab("Cobros", collections.getPanel());
		}

		@Override
		protected JComponent buildRectTab() {
			JPanel panel = new JPanel(new BorderLayout());
			panel.add(new JLabel(" Motivo de la rectificación:"), BorderLayout.NORTH);
			panel.add(rectificativa, BorderLayout.CENTER);
			return panel;
		}

		/** Guarda la factura electrónica (Facturae) firmada del registro, que da CALL IVAREP_XML (VatBreakdown). */
		@Override
		protected void onFacturae() throws IOException, SQLException {
			byte[] xml;
			try (PreparedStatement st = getConnection().prepareStatement("CALL IVAREP_XML (?,?,?)")) {
				VatListReport.setArgs(st, yearField.getObject(), seriesField.getObject(), numberField.getObject());
				ResultSet rs = st.executeQuery();
				// If the procedure returns no row, the method ends without a dialog. A non-null
				// ERRORES is raised as the exception message.
				if (!rs.next())
					return;
				if (rs.getString("ERRORES") != null)
					throw new SQLException(rs.getString("ERRORES"));
				xml = rs.getBytes("FACTURA");
			}
			JFileChooser chooser = new JFileChooser();
			// The default file name is year-series.number.xsig. Cancelling the dialog writes
			// nothing, and Files.write replaces an existing file.
			chooser.setSelectedFile(new File(yearField.getObject() + "-" + seriesField.getObject() + "." + numberField.getObject() + ".xsig"));
			if (chooser.showSaveDialog(getWindow()) == JFileChooser.APPROVE_OPTION)
				Files.write(chooser.getSelectedFile().toPath(), xml);
		}

		/** Anula la factura, o la recupera si ya estaba anulada, con CALL IVAREP_ANULAR (VatCancellation). */
		@Override
		protected void onDelete() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException,
				SQLException {
			boolean cancelled;
			try (PreparedStatement st = getConnection().prepareStatement("SELECT ANYO FROM IVANUL WHERE ANYO=? AND SERIE=? AND NUMERO=?")) {
				VatListReport.setArgs(st, yearField.getObject(), seriesField.getObject(), numberField.getObject());
				// cancelled is true when the key has a row in IVANUL. It chooses the prompt, and
				// its negation is the first argument to IVAREP_ANULAR: true cancels, false
				// recovers.
				cancelled = st.executeQuery().next();
			}
			if (!Dialogs.confirm(getWindow(), "Atención", cancelled ? "¿Desea recuperar la factura anulada?" : "¿Desea anular la factura?", "Sí",
					"No", Dialogs.WARNING))
				return;
			runInTransaction(() -> {
				try (PreparedStatement st = getConnection().prepareStatement("CALL IVAREP_ANULAR (?,?,?,?)")) {
					VatListReport.setArgs(st, !cancelled, yearField.getObject(), seriesField.getObject(), numberField.getObject());
					st.executeUpdate();
				}
			});
			// Reloads so the form shows the state left by the procedure.
			reload();
		}
	}
}
