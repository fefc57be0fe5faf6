/*
 * Read-only list of the PAGOSTAL payment links of the document shown in the check form, joined to
 * PAGOS and FORMASPAGO for due date, document, payment method and amount.
 */
package accounting;

import java.math.BigDecimal;
import java.math.RoundingMode;

class PaymentsBrowser extends Browser {

	final CheckBookWindow owner;

	PaymentsBrowser (final CheckBookWindow owner) {
		super (owner, "PAGOSTAL", null);
		this.owner = owner;
		Record rec = getRecord();
		rec.addColumn ("TIPO");   // 0
		rec.addColumn ("BANCO");  // 1
		rec.addColumn ("SERIE");  // 2
		rec.addColumn ("NUMERO"); // 3
		rec.addColumn ("PAGO");   // 4
		setKeyFields ("TIPO,BANCO,SERIE,NUMERO,PAGO");
		setSource (owner.mainForm);
		setInsertable (false);
		setEditable (false);
		setDeletable (false);
		setCopyable (false);
		ColumnSet setup = createColumnSet (5);		
		setup.addLookup ("PAGO", "CODIGO", "PAGOS");
		String keys = "TIPO,BANCO,SERIE,NUMERO,PAGO";
		setup.addColumn ("PAGOS.FECHAVEN", "Vencimiento", keys);
		setup.addColumn ("PAGOS.DOCUMENTO", "Documento", 20);
		setup.addCodeColumn ("PAGOS.FORMAPAGO", "", 2);
		setup.addLookup ("PAGOS.FORMAPAGO", "CODIGO", "FORMASPAGO");
		setup.addNameColumn ("FORMASPAGO.NOMBRE", "Forma de pago", 30);
		setup.addField ("PAGOS.IMPORTE");
		setup.addField ("PAGOS.CAMBIO");
		setup.addComputed (
			"Importe",
			9,
			2,
			(Record rec1) -> {
				// Amount times exchange rate, rounded half up to two decimals: 10.00 at 1.2345
				// gives 12.345, shown as 12.35.
				BigDecimal c = rec1.getDecimal ("PAGOS.CAMBIO");
				return rec1.getDecimal ("PAGOS.IMPORTE").multiply (c).setScale (2, RoundingMode.HALF_UP);
			}
		);
	}
}
