/*
 * Prints a remittance as a cover letter followed by its list of collection items, one page per
 * createPage call. The constructor loads the remittance's date, type and bank contact, builds a
 * template canvas and opens the item query. Each page copies the template; only page 1 gets the
 * letter header. Rows are added until space runs out, and the page ends with a carried total or
 * the final totals and signature. The query cursor, item count and running total carry over
 * between calls, so pages must be requested in order.
 */
package accounting;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;

import lib.util.XDate;

class RemittanceReport extends PageSource {

	// Parámetros

	private XDate reportDate;
	private Integer remittanceCode;
	private String remittanceType;
	private String bankName;
	private String accountNumber;
	private String address;
	private String address2;
	private String postalCode;
	private String city;
	private String province;

	// Atributos

	private SQLQuery effectsQuery;
	private PageCanvas reportTemplate;
	private ArrayList columns;
	private int effectCount;
	private BigDecimal runningTotal;
	final RemittanceModule owner;


	// Construye el informe.

	RemittanceReport(RemittanceModule owner, Rectangle size,
						Connection conn, Record params) throws SQLException {
		super(size);
		this.owner = owner;

		// Obtiene los parámetros.

		remittanceCode = (Integer)params.get("CODIGO");

		// Construye el formulario.

		buildTemplate();

		// Consulta la fecha y tipo de la remesa.

		try (PreparedStatement stmt = conn.prepareStatement("SELECT SHARED "
			+ "FECHA,TIPO,C.NOMBREF,B.ENTIDAD,B.SUCURSAL,B.DCONTROL,B.NCUENTA,"
			+ "C.CPOSTAL,C.DOMICILIO,C.DOMICILIO2,C.POBLACION,C.PROVINCIA "
			+ "FROM REMESAS,BANCOS B,CONTACTOS C "
			+ "WHERE CODIGO=? AND BANCO=B.CODIGO AND B.TIPO=C.TIPO AND B.CODIGO=C.CODIGO")) {

			stmt.setObject(1, remittanceCode);
			ResultSet rset = stmt.executeQuery();
			// No match for the code, including a bank or contact row missing from the join, stops
			// construction with an SQLException.
			if (!rset.next())
				throw new SQLException("No se ha encontrado la remesa.");
			reportDate = new XDate(rset.getDate("FECHA"));
			remittanceType = rset.getString("TIPO");
			bankName = rset.getString("C.NOMBREF");
			// The four bank parts are joined with hyphens, giving a shape such as
			// "EEEE-SSSS-DD-NNNNNNNNNN".
			accountNumber = rset.getString("B.ENTIDAD") + "-"
				+ rset.getString("B.SUCURSAL") + "-"
				+ rset.getString("B.DCONTROL") + "-"
				+ rset.getString("B.NCUENTA");
			postalCode = rset.getString("C.CPOSTAL");
			address = rset.getString("C.DOMICILIO");
			address2 = rset.getString("C.DOMICILIO2");
			city = rset.getString("C.POBLACION");
			province = rset.getString("C.PROVINCIA");

		}

		// Inicia la consulta.

		effectsQuery = new SQLQuery(conn, "SELECT "
			+ "FECHAVEN,C.DOCUMENTO,CLIENTE,N.NOMBREF,N.POBLACION,"
			+ "C.CAMBIO,C.IMPORTE,CC.IBAN,CC.ENTIDAD,CC.SUCURSAL,CC.DCONTROL,CC.CUENTA "
			+ "FROM COBROSREM,COBROS C,CLIENTES L,CONTACTOS N,CLICUBAN CC "
			+ "WHERE COBRO=C.CODIGO AND CLIENTE=L.CODIGO AND L.TIPO=N.TIPO AND L.CODIGO=N.CODIGO AND L.CODIGO*=CC.CLIENTE AND L.CUEBAN*=CC.CODIGO "
			+ "ORDER BY REMESA,FECHAVEN INDEX REMESA=?");
		// The remittance code fills the INDEX REMESA placeholder, so only this remittance's items
		// are read, in due-date order.
		effectsQuery.set(1, remittanceCode);
		effectsQuery.run();

		// These start at zero here and only createPage raises them, so they add up over all pages.
		effectCount = 0;
		runningTotal = Constants.ZERO;

	}


	// Construye la plantilla del informe.

	private void buildTemplate() {

		// Añade las columnas de efectos.

		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < owner.params.getAdjustedLevel(); i++)
			buf.append('9');
		AccountFormat accountFormat = new AccountFormat(32);

		PageCanvas canvas = reportTemplate = new PageCanvas(getSize(), FontStyle.DEFAULT);
		canvas.addColumn("FECHAVEN", "Vencimiento", new DateFormat());
		canvas.endColumn();
		canvas.addColumn("DOCUMENTO", "Documento", -2);
		canvas.endColumn();
		canvas.addColumn("DIAS", "Días", new TextFormat(4));
		canvas.endColumn();
		canvas.addColumn("CLIENTE", new TextFormat(owner.params.getAdjustedLevel()));
		canvas.endColumn();
		canvas.addColumn("NOMBRE", "Librado", -4);
		canvas.endColumn();
		canvas.addColumn("POBLACION", "Población", -3);
		canvas.endColumn();
		canvas.addColumn("CUENTA", FontStyle.CODE, "Cuenta", accountFormat);
		canvas.endColumn();
		canvas.addColumn("IMPORTE", "Importe", new MoneyFormat(9, 2));
		// Captures the item columns before the header and total rows are added; createPage hands
		// this list to setColumns before writing the table.
		columns = canvas.getColumns();

		// Crea la cabecera del informe.

		canvas.newRow();
		// Invalid account numbers are later written to this error-styled ERROR column instead of
		// CUENTA; it uses the same account format.
		canvas.addStyledColumn("ERROR", FontStyle.ERROR, accountFormat);
		canvas.addField("ERROR", UiUtil.ERROR);
		canvas.addColumnRef(canvas.findColumn("CUENTA"));
		canvas.addStyledColumn("TEXTO", FontStyle.PLAIN, -1);

		canvas.newRow();
		canvas.addStyledColumn("CARTA", FontStyle.HEADER, -1);

		canvas.newRow();
		canvas.addStyledColumn("TXTIZQ", FontStyle.PLAIN, -1);
		canvas.addStyledColumn("TXTDER", FontStyle.PLAIN, -1, Alignment.CENTER);


		// Crea los totales.

		canvas.newRow();
		canvas.addColumn("TOTAL", -1, Alignment.RIGHT);
		canvas.setLineTotal(0, canvas.findColumn("IMPORTE").x);
		canvas.addStyledColumn("FIRMA", FontStyle.HEADER, -1, Alignment.CENTER);
		canvas.addColumnRef(canvas.findColumn("TXTDER"));

	}


	// Construye una página del informe.

	@Override
	public PageBox createPage(int pageNum) throws SQLException {
		// With no items left, null is returned and no page is built; a remittance with no items
		// gets this result even for page 1.
		if (!effectsQuery.hasNext())
			return null;
		PageBox page = newPage();

		// Despliega la cabecera.

		PageCanvas canvas = new PageCanvas(reportTemplate);
		page.setCanvas(canvas);

		// Only page 1 holds the letter: the company address in TEXTO, the formal date beside the
		// bank's address, the wrapped opening paragraph and the remittance number.
		if (pageNum == 1) {
			canvas.setValue("TEXTO", owner.params.getAddress());
			if (owner.params.getAddress2() != null)
				canvas.setValue("TEXTO", owner.params.getAddress2());
			canvas.appendValue("TEXTO", owner.params.getPostalCode() + "  ");
			canvas.setValue("TEXTO", owner.params.getCity());
			canvas.setValue("TEXTO", owner.params.getProvince());
			if (owner.params.getPhones() != null)
				canvas.setValue("TEXTO", owner.params.getPhones());

			canvas.nextLine();
			canvas.nextLine();

			canvas.clearValue("TXTIZQ");
			canvas.setValue("TXTIZQ", reportDate.getTextoFormal());
			canvas.setValue("TXTDER", bankName);
			canvas.setValue("TXTDER", address);
			if (address2 != null)
				canvas.setValue("TXTDER", address2);
			canvas.appendValue("TXTDER", postalCode + "  ");
			canvas.setValue("TXTDER", city);
			canvas.setValue("TXTDER", province);

			canvas.nextLine();
			canvas.nextLine();
			canvas.nextLine();

			String s2;
			// Type C reads "cobro" and D reads "descuento"; any other type stops the page with an
			// SQLException.
			if (remittanceType.equals("C"))
				s2 = "cobro";
			else if (remittanceType.equals("D"))
				s2 = "descuento";
			else
				throw new SQLException("Tipo de remesa erróneo.");

			String s = "    Relación de efectos remitidos a " + bankName
				+ " para su " + s2 + " en líquido en la cuenta del beneficiario  "
				+ accountNumber;
			LinkedList<String> paragraphs = canvas.wrapText("CARTA", s);
			for (String str : paragraphs)
				canvas.setValue("CARTA", str);

			canvas.nextLine();
			canvas.nextLine();
			canvas.nextLine();
			canvas.setValue("CARTA", ("    Nº Remesa:  " + remittanceCode));
			canvas.nextLine();
		}

		// Crea la cabecera de la tabla.

		canvas.nextLine();
		canvas.setColumns(columns);
		// Later pages open with the total carried from earlier pages, for example "Suma Anterior:"
		// followed by 1250.00 when those pages added up to 1250.00.
		if (pageNum > 1) {
			canvas.setValue("TOTAL", "Suma Anterior:  ");
			canvas.setValue("IMPORTE", runningTotal);
			canvas.nextLine();
		}

		// Añade los datos del informe.

		while ((canvas.remainingHeight() > 7 && effectsQuery.hasNext())
				|| (canvas.remainingHeight() > 3 && effectsQuery.hasNext2())) {

			// Consulta los valores.

			BigDecimal amount = effectsQuery.getBigDecimal("C.CAMBIO")
				.multiply(effectsQuery.getBigDecimal("C.IMPORTE"))
				.setScale(2, RoundingMode.HALF_UP);
			// The loop adds rows while more than 7 units of height remain and items exist, or
			// while more than 3 remain and hasNext2 holds. The amount is CAMBIO times IMPORTE
			// rounded half up to cents, so 1.5 × 100.005 = 150.0075 gives 150.01.
			effectCount++;
			runningTotal = runningTotal.add(amount);

			XDate dueDate = effectsQuery.getDate("FECHAVEN");
			int days;
			// The day count is signed: positive when the due date is after the report date,
			// negated otherwise, so overdue items show negative days.
			if (reportDate.compareTo(dueDate) < 0)
				days = XDate.getElapsedDays(reportDate, dueDate);
			else
				days = -XDate.getElapsedDays(dueDate, reportDate);

			String s1 = effectsQuery.getString("CC.IBAN");
			String s2 = effectsQuery.getString("CC.ENTIDAD");
			String s3 = effectsQuery.getString("CC.SUCURSAL");
			String s4 = effectsQuery.getString("CC.DCONTROL");
			String s5 = effectsQuery.getString("CC.CUENTA");
			boolean valid = AccountCheck.isValid(s1, s2, s3, s4, s5);
			if (s1 == null)
				s1 = "";
			// Validity was checked on the raw values. An IBAN of up to four characters is joined
			// to the domestic parts, so "ES12" with E, B, C and A gives "ES12-E-B-C-A"; an empty
			// IBAN gives "E-B-C-A"; a longer IBAN is printed as stored.
			if (s1.length() <= 4 && s2 != null) {
				if (s1.length() > 0)
					s1 += "-";
				s1 += s2 + "-" + s3 + "-" + s4 + "-" + s5;
			}

			// Escribe la línea.

			canvas.setValue("FECHAVEN", dueDate);
			canvas.setValue("DOCUMENTO", effectsQuery.get("C.DOCUMENTO"));
			canvas.setValue("DIAS", days);
			canvas.setValue("CLIENTE", effectsQuery.get("CLIENTE"));
			canvas.setValue("NOMBRE", effectsQuery.get("N.NOMBREF"));
			canvas.setValue("POBLACION", effectsQuery.get("N.POBLACION"));
			canvas.setValue(valid ? "CUENTA" : "ERROR", s1);
			canvas.setValue("IMPORTE", amount);
			canvas.markRow("FECHAVEN", "IMPORTE");
			// The cursor moves only after the row is written, so the next page starts at the first
			// item not yet printed.
			effectsQuery.next();

		}

		// Despliega el pie del informe.

		canvas.nextLine();
		canvas.flushRows("FECHAVEN", "IMPORTE");

		// If items remain, the page ends with "Suma y Sigue" and the running total. The last page
		// instead shows the item count and grand total, then the closing sentence and the company
		// name signed "P.P.".
		if (effectsQuery.hasNext()) {
			canvas.setValue("TOTAL", "Suma y Sigue:  ");
			canvas.setValue("IMPORTE", runningTotal);
			canvas.nextLine();
		}
		else {
			canvas.setValue("TOTAL", ("Número de Efectos:  " + effectCount
				+ "                Total Importes:  "));
			canvas.setValue("IMPORTE", runningTotal);
			canvas.nextLine();
			canvas.nextLine();
			canvas.setValue("CARTA", "    Sin otro particular, les saludamos atentamente");
			canvas.nextLine();
			canvas.nextLine();
			canvas.setValue("FIRMA", owner.params.getCompanyName());
			canvas.setValue("FIRMA", "P.P.");
			canvas.nextLine();
		}

		return page;

	}

}
