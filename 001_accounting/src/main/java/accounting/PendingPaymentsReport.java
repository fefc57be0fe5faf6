/*
 * Sets up the options window for pending payments and builds the query that the shared due-date
 * page prints. Controls are put straight into the window record under the names openQuery reads.
 * The contact type combo and the code drive a CONTACTOS lookup that fills the name. The query
 * aliases its columns to names the pending collections query also uses (CLIENTE, GESTIPO,
 * GESCODIGO, IMPAGADO, RECIBIDO).
 */
package accounting;

import bd4.jdbc.SQLQuery;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Listado de pagos pendientes: los vencimientos sin pagar de proveedores y acreedores, impresos por la página de
 * vencimientos pendientes (DueReceiptsReport) por sujeto, por fecha o por banco, con sus totales.
 */
public class PendingPaymentsReport extends ReportHost {

	public PendingPaymentsReport(AppContext app, AccountingParams session) {
		super(app, "Listado de pagos pendientes", "Proveedor o acreedor", new TextFormat(session.getAdjustedLevel()));
		JobFrame frame = new JobFrame(this);
		ComboField contactType = new ComboField(false), order = new ComboField(false);
		NumberField contact = new NumberField(session.getAdjustedLevel());
		TextField contactName = new TextField(30);
		DateField from = new DateField(), to = new DateField();
		CheckBox totals = new CheckBox("Totalizar"), separate = new CheckBox("Separar en páginas"), phone = new CheckBox("Teléfono"),
			notes = new CheckBox("Observaciones");
		// The blank item leaves CONTIP null, so openQuery lists suppliers and creditors alike.
		contactType.addBlankItem();
		contactType.addItem("Proveedores", "P");
		contactType.addItem("Acreedores", "A");
		order.addItem("Sujeto", "C");
		order.addItem("Fecha", "F");
		order.addItem("Banco", "G");
		Record rec = frame.getRecord();
		rec.put("CONTIP", contactType);
		rec.put("CONCOD", contact);
		rec.put("FECHAINI", from);
		rec.put("FECHAFIN", to);
		rec.put("ORDENACION", order);
		rec.put("TOTALIZAR", totals);
		rec.put("SEPARAR", separate);
		rec.put("TELEFONO", phone);
		rec.put("OBSERV", notes);
		// SELECCION is a plain false value with no checkbox, so the record has the name without
		// offering the option on this form.
		rec.put("SELECCION", false);
		Record person = new Record();
		person.put("TIPO", contactType);
		person.put("CODIGO", contact);
		person.put("NOMBREF", contactName);
		frame.addLookup("TIPO,CODIGO", person, "CONTACTOS", "Proveedor o acreedor");
		frame.setDefault(order, "C");
		frame.setDefault(totals, true);
		frame.setDefault(rec.getField("SELECCION"), false);
		for (CheckBox box : new CheckBox[] { separate, phone, notes })
			frame.setDefault(box, false);
		FormPanel2 form = new FormPanel2();
		form.setBorder(new SectionBorder());
		form.addRow("Tipo de sujeto:", contactType);
		form.addRow("Sujeto:", contact, contactName);
		form.addRow("Vencimiento desde:", from);
		form.addInline(" hasta:", to);
		form.addRow("Ordenación:", order);
		form.addRow("", totals, separate);
		form.addRow("", phone, notes);
		form.addRow("Destino:", createDestination(false));
		frame.getContentPane().add(form);
	}

	@Override
	SQLQuery openQuery(Connection conn, Record fields) throws SQLException {
		// A payment with no bank becomes GESTIPO '#', and one with a bank becomes 'B' with the
		// bank as GESCODIGO. IMPAGADO and RECIBIDO are fixed to null and false.
		StringBuilder sql = new StringBuilder("SELECT CONCOD AS CLIENTE,CONTIP,C.NOMBREF,C.TELEFONO1,FECHAVEN,DOCUMENTO,FECHADOC,FORMAPAGO,F.NOMBRE,"
			+ "CASE WHEN BANCO IS NULL THEN '#' ELSE 'B' END AS GESTIPO,BANCO AS GESCODIGO,TG.NOMBREF,CAMBIO,IMPORTE,NULL AS IMPAGADO,FALSE AS RECIBIDO,OBSERV"
			+ " FROM PAGOS,CONTACTOS C,FORMASPAGO F,CONTACTOS TG WHERE CONTIP=C.TIPO AND CONCOD=C.CODIGO AND FORMAPAGO*=F.CODIGO"
			+ " AND 'B'*=TG.TIPO AND BANCO*=TG.CODIGO AND SITUACION='0'");
		// Each filled filter adds its value as a quoted literal. Both date names compare FECHAVEN,
		// so FECHAINI adds " AND FECHAVEN>='…'", while CONTIP and CONCOD compare their own
		// columns.
		for (String[] filter : new String[][] { { "CONTIP", "=" }, { "CONCOD", "=" }, { "FECHAINI", ">=" }, { "FECHAFIN", "<=" } })
			if (fields.get(filter[0]) != null)
				sql.append(" AND ").append(filter[0].startsWith("FECHA") ? "FECHAVEN" : filter[0]).append(filter[1]).append("'")
					.append(fields.get(filter[0])).append("'");
		String order = fields.getString("ORDENACION");
		// "C" orders by subject then due date, "F" by due date then subject, and any other value
		// (Banco) by bank then due date. CODIGO is appended to all three.
		sql.append(" ORDER BY ").append(order.equals("C") ? "CONTIP,CONCOD,FECHAVEN" : order.equals("F") ? "FECHAVEN,CONTIP,CONCOD" : "BANCO,FECHAVEN")
			.append(",CODIGO");
		SQLQuery query = new SQLQuery(conn, sql.toString());
		query.run();
		return query;
	}
}
