/*
 * Builds the options window for pending collections and turns its values into the SQL that the
 * report host runs. The constructor binds each control to a name in the job's parameter record.
 * openQuery reads those same names back, adds one condition for each filled filter and keeps its
 * value for a placeholder, then picks the ordering. bindClient is static, so other windows that
 * take a client code can use it too.
 */
package accounting;

import bd4.jdbc.SQLQuery;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

import lib.util.ConstantValue;

/**
 * Cobros pendientes (los de situación 0, pendientes o impagados) en las páginas de DueReceiptsReport: del cliente
 * o de todos, con vencimiento entre dos fechas, por tipo de forma de pago y de gestión, en orden de cliente, de
 * vencimiento o de gestión.
 */
public class PendingCollectionsReport extends ReportHost {

	/**
	 * client and manager are declared as text fields but built in the constructor as numeric
	 * fields sized by the adjusted level; the name fields show what the contact lookups find.
	 */
	final TextField client, clientName = new TextField(35), manager, managerName = new TextField(35);
	final DateField startDate = new DateField(), endDate = new DateField();
	final ComboField situation = new ComboField(false), order = new ComboField(false), managementType = new ComboField(false);
	/**
	 * Array position matters: box i is bound as FPAGT(i+1), and openQuery turns a checked FPAGTn
	 * into F.TIPO=n, so reordering the boxes changes which payment type each label selects.
	 */
	final CheckBox[] paymentTypes = {new CheckBox("Giro"), new CheckBox("Recibo"), new CheckBox("Reposición"), new CheckBox("Pagaré"),
			new CheckBox("Contado")};
	final CheckBox totals = new CheckBox("Totalizar"), separate = new CheckBox("Separar grupos"), selection = new CheckBox("Incluir selección"),
			notes = new CheckBox("Observaciones"), phone = new CheckBox("Teléfono");

	public PendingCollectionsReport(AppContext app, AccountingParams params) {
		super(app, "Cobros pendientes", "Cliente", new TextFormat(params.getAdjustedLevel()));
		client = new NumberField(params.getAdjustedLevel());
		manager = new NumberField(params.getAdjustedLevel());
		// The null item leaves SITUACION empty, which openQuery reads as no filter on IMPAGADO.
		situation.addItem("Pendientes e impagados", null);
		situation.addItem("Pendientes", "P");
		situation.addItem("Impagados", "I");
		order.addItem("Cliente", "C");
		order.addItem("Vencimiento", "F");
		order.addItem("Gestión", "G");
		managementType.addItem("Todas", null);
		// "#" stands for cash, which openQuery tests as a null GESTIPO instead of binding it as a
		// value.
		managementType.addItem("Caja", "#");
		managementType.addItem("Banco", "B");
		managementType.addItem("Cobrador", "R");
		managementType.addItem("Reembolso", "A");
		JobFrame options = new JobFrame(this);
		Record request = options.getParameters();
		bindClient(options, client, clientName);
		request.bind("CLIENTE_NOM", clientName);
		request.bind("FECHAINI", startDate);
		request.bind("FECHAFIN", endDate);
		request.bind("SITUACION", situation);
		request.bind("ORDENACION", order);
		request.bind("GESTIPO", managementType);
		request.bind("GESCODIGO", manager);
		request.bind("GESNOMBRE", managerName);
		for (int i = 0; i < paymentTypes.length; i++)
			request.bind("FPAGT" + (i + 1), paymentTypes[i]);
		request.bind("TOTALIZAR", totals);
		request.bind("SEPARAR", separate);
		request.bind("SELECCION", selection);
		request.bind("OBSERV", notes);
		request.bind("TELEFONO", phone);
		// These names are added to the parameter record with no control on this form, so the
		// record holds them as well.
		for (String unused : new String[] {"REPRESENTANTE", "REPRESENTANTE_NOM", "RECIBIDO", "FORMAPAGO", "FORMAPAGO_NOM"})
			request.addField(unused);
		// Manager lookup: the type combo and the code together form the CONTACTOS key, and the
		// NOMBREF found goes to managerName.
		Record contact = new Record();
		contact.put("TIPO", managementType);
		contact.put("CODIGO", manager);
		contact.put("NOMBREF", managerName);
		options.addLookup("TIPO,CODIGO", contact, "CONTACTOS", "Gestión");
		// Ordering defaults to client, so the ORDENACION switch in openQuery normally gets "C".
		options.setDefault(order, "C");
		FormPanel2 panel = new FormPanel2();
		panel.setBorder(new SectionBorder());
		panel.addRow("Cliente:", client, clientName);
		panel.addRow("Vencimiento desde:", startDate, " hasta:", endDate);
		panel.addRow("Situación:", situation);
		panel.addRow("Formas de pago:", (Object[]) paymentTypes);
		panel.addRow("Tipo de gestión:", managementType, manager, managerName);
		panel.addRow("Ordenación:", order);
		panel.addRow("", totals, separate, selection, notes, phone);
		options.getContentPane().add(panel);
	}

	/** Código de cliente (columna CLIENTE del registro de la ventana) con su nombre, que debe existir. */
	static void bindClient(FieldOwner owner, TextField code, TextField name) {
		owner.getRecord().bind("CLIENTE", code);
		Record contact = new Record();
		// The type is fixed at "C", so the lookup only finds clients among the contacts.
		contact.put("TIPO", new ConstantValue("C"));
		contact.put("CODIGO", code);
		contact.put("NOMBREF", name);
		owner.addLookup("TIPO,CODIGO", contact, "CONTACTOS", "Cliente");
		// The name is disabled because the lookup fills it, not the user.
		name.setEnabled(false);
	}

	@Override
	SQLQuery openQuery(Connection conn, Record fields) throws SQLException {
		// Only rows with SITUACION '0' are read. The *= joins to TG keep collections that have no
		// matching manager contact, while the client and the payment form must match.
		StringBuilder sql = new StringBuilder("SELECT CODIGO,CLIENTE,C.NOMBREF,C.TELEFONO1,FECHAVEN,DOCUMENTO,FECHADOC,FORMAPAGO,F.NOMBRE,GESTIPO,"
				+ "GESCODIGO,TG.NOMBREF,CAMBIO,IMPORTE,IMPAGADO,IMPAGASTO,RECIBIDO,OBSERV FROM COBROS,CONTACTOS C,FORMASPAGO F,CONTACTOS TG"
				+ " WHERE C.TIPO='C' AND CLIENTE=C.CODIGO AND FORMAPAGO=F.CODIGO AND GESTIPO*=TG.TIPO AND GESCODIGO*=TG.CODIGO AND SITUACION='0'");
		// values holds the arguments in the order their "?" are appended, which is the order they
		// are bound below.
		ArrayList<Object> values = new ArrayList<>();
		// Example: with only CLIENTE and FECHAFIN filled, the SQL gains " AND CLIENTE=? AND
		// FECHAVEN<=?" and values is [client, end date].
		condition(sql, values, "CLIENTE=?", fields.get("CLIENTE"));
		condition(sql, values, "FECHAVEN>=?", fields.get("FECHAINI"));
		condition(sql, values, "FECHAVEN<=?", fields.get("FECHAFIN"));
		// "P" adds the IMPAGADO=NULL test and "I" adds the <>NULL test; with no situation chosen,
		// neither test is added.
		if (fields.get("SITUACION") != null)
			sql.append(" AND IMPAGADO").append(fields.get("SITUACION").equals("P") ? "=NULL" : "<>NULL");
		// Cash ("#") is tested inline as a null GESTIPO, and in that case any manager code is not
		// applied.
		if ("#".equals(fields.get("GESTIPO")))
			sql.append(" AND GESTIPO=NULL");
		else {
			condition(sql, values, "GESTIPO=?", fields.get("GESTIPO"));
			condition(sql, values, "GESCODIGO=?", fields.get("GESCODIGO"));
		}
		// Builds an OR group over the checked payment types. For example, with Recibo and Pagaré
		// checked it appends " AND (F.TIPO=2 OR F.TIPO=4)". With none checked it adds nothing, so
		// every type is listed.
		StringBuilder types = new StringBuilder();
		for (int i = 1; i <= 5; i++)
			if (fields.getBoolean("FPAGT" + i))
				types.append(types.length() == 0 ? " AND (" : " OR ").append("F.TIPO=").append(i);
		sql.append(types.length() == 0 ? "" : types + ")");
		// "F" orders by due date and "G" by manager. Any other value, "C" included, orders by
		// client. CODIGO at the end of each ordering keeps rows with equal keys in a fixed order.
		sql.append(switch (fields.getString("ORDENACION")) {
			case "F" -> " ORDER BY FECHAVEN,CLIENTE,CODIGO";
			case "G" -> " ORDER BY GESTIPO,GESCODIGO,FECHAVEN,CODIGO";
			default -> " ORDER BY CLIENTE,FECHAVEN,CODIGO";
		});
		SQLQuery query = new SQLQuery(conn, sql.toString());
		// JDBC placeholders are numbered from 1, hence i + 1.
		for (int i = 0; i < values.size(); i++)
			query.set(i + 1, values.get(i));
		query.run();
		return query;
	}

	/**
	 * Appends the clause and queues its value only when the value is non-null, so an empty field
	 * adds no condition.
	 */
	private static void condition(StringBuilder sql, ArrayList<Object> values, String condition, Object value) {
		if (value != null) {
			sql.append(" AND ").append(condition);
			values.add(value);
		}
	}
}
