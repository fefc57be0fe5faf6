package accounting;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Realización de cobros: los cobros pendientes de la selección (un cobro, o los de un cliente o todos con
 * vencimiento entre dos fechas) se pagan en la fecha con su gestión y, si se contabilizan, en un asiento contra la
 * contrapartida (CALL COBROS_REALIZAR, CollectionPosting). De un solo cobro se puede cobrar parte del importe:
 * antes se fracciona en lo cobrado y el resto, que sigue pendiente (CALL COBRO_FRACCIONAR).
 */
public class CollectionsRunAction extends BaseAction {

	final NumberField collection = new NumberField(6, false);
	final AmountField amount = new AmountField(9, 2);
	final TextField client, clientName = new TextField(35), manager, managerName = new TextField(30);
	final TextField concept = new NumberField(3), conceptName = new TextField(30), counterpart, counterpartName = new TextField(30);
	final DateField startDate = new DateField(), endDate = new DateField(), paymentDate = new DateField();
	final ComboField managementType = managementTypes();
	final CheckBox post = new CheckBox("Contabilizar");

	public CollectionsRunAction(AppContext app, AccountingParams params) {
		super(app, "Realización de cobros");
		client = new NumberField(params.getAdjustedLevel());
		manager = new NumberField(params.getAdjustedLevel());
		counterpart = new TextField(params.getAccountLength());
		new Dialog(params.getCashParams());
	}

	/** Tipos de gestión de los cobros: caja (sin tipo), banco, cobrador o reembolso. */
	static ComboField managementTypes() {
		// Caja has a null value, so cash collections keep GESTIPO empty.
		ComboField types = new ComboField(false);
		types.addItem("Caja", null);
		types.addItem("Banco", "B");
		types.addItem("Cobrador", "R");
		types.addItem("Reembolso", "A");
		return types;
	}

	/** La gestión (columnas GESTIPO y GESCODIGO del registro de la ventana), cuyo contacto debe existir. */
	static void bindManager(FieldOwner owner, ComboField type, TextField code, TextField name) {
		owner.getRecord().bind("GESTIPO", type);
		owner.getRecord().bind("GESCODIGO", code);
		Record contact = new Record();
		// The lookup matches TIPO and CODIGO in CONTACTOS, so the manager code must exist as a
		// contact of the chosen type. The name is filled by the lookup, not typed.
		contact.put("TIPO", type);
		contact.put("CODIGO", code);
		contact.put("NOMBREF", name);
		owner.addLookup("TIPO,CODIGO", contact, "CONTACTOS", "Gestión");
		name.setEnabled(false);
	}

	/**
	 * Los cobros pendientes de la selección del registro (COBRO, o CLIENTE y vencimientos FECHAINI y FECHAFIN, las
	 * columnas que tenga y con valor), en orden de vencimiento: cada uno [código, cliente, importe].
	 */
	static XArray pending(Connection conn, Record filter) throws SQLException {
		StringBuilder sql = new StringBuilder("SELECT CODIGO,CLIENTE,IMPORTE FROM COBROS WHERE SITUACION='0'");
		XArray values = new XArray();
		// A condition is added only when the record has that column and its value is not null. The
		// values are added in the same order as the ? marks. For example, with only CLIENTE 7 and
		// FECHAFIN set, the query gets "AND CLIENTE=? AND FECHAVEN<=?" with the values [7,
		// FECHAFIN].
		String[][] conditions = {{"COBRO", "CODIGO=?"}, {"CLIENTE", "CLIENTE=?"}, {"FECHAINI", "FECHAVEN>=?"}, {"FECHAFIN", "FECHAVEN<=?"}};
		for (String[] c : conditions)
			if (filter.contains(c[0]) && filter.get(c[0]) != null) {
				sql.append(" AND ").append(c[1]);
				values.add(filter.get(c[0]));
			}
		XArray rows = new XArray();
		// Ordering by code after due date gives a stable order between collections that fall due
		// on the same day.
		try (PreparedStatement st = conn.prepareStatement(sql.append(" ORDER BY FECHAVEN,CODIGO").toString())) {
			for (int i = 0; i < values.size(); i++)
				st.setObject(i + 1, values.get(i));
			ResultSet rs = st.executeQuery();
			while (rs.next())
				rows.add(XArray.valueOf(rs.getObject(1), rs.getObject(2), rs.getObject(3)));
		}
		// Callers never receive an empty list; an empty selection stops the action with a message.
		if (rows.isEmpty())
			throw new ValidationException("No hay cobros pendientes en la selección.");
		return rows;
	}

	/** Ejecuta el CALL con los argumentos en una transacción (si falla, deshace); devuelve la primera columna de sus filas. */
	static List<Object> call(Connection conn, String sql, Object... args) throws SQLException {
		List<Object> results = new ArrayList<>();
		PanelBase.runInTransaction(conn, () -> {
			try (PreparedStatement st = conn.prepareStatement(sql)) {
				for (int i = 0; i < args.length; i++)
					st.setObject(i + 1, args[i]);
				for (ResultSet rs = st.executeQuery(); rs.next();)
					results.add(rs.getObject(1));
			}
		});
		return results;
	}

	/** Contabilizar (por defecto), el concepto y la contrapartida del asiento, que hace falta si se contabiliza. */
	static void bindPosting(ActionDialog dialog, CheckBox post, TextField concept, TextField conceptName, TextField counterpart,
		TextField counterpartName) {
		dialog.addCodeLookup(concept, conceptName, "CONCONT", "Concepto");
		dialog.addCodeLookup(counterpart, counterpartName, "CUENTAS", "Contrapartida");
		// The counterpart is required only when posting is checked.
		dialog.addValidator(counterpart, () -> {
			if (post.isSelected() && counterpart.getObject() == null)
				throw new ValidationException("Falta el dato: Contrapartida.");
		});
		dialog.setDefault(post, true);
	}

	private class Dialog extends ActionDialog {

		Dialog(CashParams cash) {
			super(CollectionsRunAction.this);
			Record record = getRecord();
			record.bind("COBRO", collection);
			record.bind("IMPORTE", amount);
			PendingCollectionsReport.bindClient(this, client, clientName);
			record.bind("FECHAINI", startDate);
			record.bind("FECHAFIN", endDate);
			record.bind("FECHA", paymentDate);
			bindManager(this, managementType, manager, managerName);
			record.bind("CONTABILIZAR", post);
			record.bind("CONCEPTO", concept);
			record.bind("CONTRAPARTIDA", counterpart);
			bindPosting(this, post, concept, conceptName, counterpart, counterpartName);
			setRequired("FECHA", "Fecha de pago");
			setDefault(paymentDate, XDate.CURRENT);
			// Without cash parameters, the counterpart and concept have no defaults.
			if (cash != null) {
				setDefault(counterpart, cash.getCashAccount());
				setDefault(concept, cash.getCashCollectionConcept());
			}
			FormPanel2 panel = new FormPanel2();
			panel.setBorder(new SectionBorder());
			panel.addRow("Cobro:", collection, " Importe cobrado:", amount);
			panel.addRow("Cliente:", client, clientName);
			panel.addRow("Vencimiento desde:", startDate, " hasta:", endDate);
			panel.addRow("Fecha de pago:", paymentDate);
			panel.addRow("Tipo de gestión:", managementType, manager, managerName);
			panel.addRow("", post);
			panel.addRow("Concepto:", concept, conceptName);
			panel.addRow("Contrapartida:", counterpart, counterpartName);
			getContentPane().add(panel);
		}

		@Override
		public void performAction() throws IOException, SQLException {
			Connection conn = getConnection();
			// Pending collections are read before the transaction. An empty selection therefore
			// fails without opening it.
			XArray rows = pending(conn, getRecord());
			BigDecimal paid = amount.getValue();
			PanelBase.runInTransaction(conn, () -> {
				// A partial payment applies only when a collection code and an amount are both
				// given. The COBRO filter then leaves just that one row. An amount without a code
				// is ignored.
				if (collection.getObject() != null && paid != null) {
					XArray row = (XArray) rows.get(0);
					// Example: a collection of 100.00 with 60.00 paid gives a rest of 40.00, and
					// it is split into [null, 60.00] and [null, 40.00]. A rest of 0 pays the whole
					// collection without splitting it, and a negative rest is rejected.
					BigDecimal rest = row.getBigDecimal(2).subtract(paid);
					if (rest.signum() < 0)
						throw new ValidationException("El importe cobrado no puede ser mayor que el del cobro.");
					if (rest.signum() > 0)
						try (PreparedStatement st = conn.prepareStatement("CALL COBRO_FRACCIONAR (?,?)")) {
							st.setObject(1, row.get(0));
							st.setObject(2, XArray.valueOf(XArray.valueOf(null, paid), XArray.valueOf(null, rest)));
							st.executeUpdate();
						}
					// The row passed to COBROS_REALIZAR now carries only the paid amount.
					row.set(2, paid);
				}
				try (PreparedStatement st = conn.prepareStatement("CALL COBROS_REALIZAR (?,?,?,?,?,?,?)")) {
					// The order must match the parameters of COBROS_REALIZAR. The rows go as an
					// array of [code, client, amount].
					Object[] values = {managementType.getObject(), manager.getObject(), paymentDate.getValue(), post.isSelected(), concept.getObject(),
							counterpart.getObject(), rows};
					for (int i = 0; i < values.length; i++)
						st.setObject(i + 1, values[i]);
					st.executeUpdate();
				}
			});
			// The dialog closes before the count is shown. The count is the number of collections
			// passed to COBROS_REALIZAR.
			close();
			Dialogs.show(this, getTitle(), "Cobros realizados: " + rows.size(), "Aceptar", Dialogs.INFORMATION);
		}
	}
}
