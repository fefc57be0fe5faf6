/*
 * Dialog that performs one payment order. The order code is entered or picked through a lookup on
 * ORDENESPAGO, which also shows the order's bank and charge date. On confirm it runs CALL
 * ORDENESPAGO_REALIZAR with the order code and the posting checkbox value, commits and closes.
 */
package accounting;

import java.io.IOException;
import java.sql.SQLException;

/** Realización de una orden de pago: sus pagos quedan pagados por su banco, con asiento si se pide (ORDENESPAGO_REALIZAR). */
public class PaymentOrdersAction extends BaseAction {

	final NumberField order = new NumberField(6);
	final CheckBox posted = new CheckBox("Generar asiento");

	public PaymentOrdersAction(AppContext app, AccountingParams session) {
		super(app, "Realizar órdenes de pago");
		new ActionDialog(this) {
			{
				DateField chargeDate = new DateField();
				NumberField bank = new NumberField(session.getAdjustedLevel());
				// Only the order code and the posting flag go into the dialog's record. Bank and
				// charge date live in a separate header record used by the lookup, so they are
				// shown but never sent.
				getRecord().put("CODIGO", order);
				getRecord().put("GENASIENTO", posted);
				Record header = new Record();
				header.put("CODIGO", order);
				header.put("BANCO", bank);
				header.put("FCARGO", chargeDate);
				addLookup("CODIGO", header, "ORDENESPAGO", "Orden de pago");
				setRequired("CODIGO", "Orden de pago");
				setDefault(posted, AccountingParams.hasAccountingModule());
				// Both fields come from the chosen order, so they are disabled.
				bank.setEnabled(false);
				chargeDate.setEnabled(false);
				FormPanel2 form = new FormPanel2();
				form.setBorder(new SectionBorder());
				form.addRow("Orden de pago:", order);
				form.addRow("Banco:", bank);
				form.addInline("  Fecha de cargo:", chargeDate);
				// Without the accounting module the checkbox is hidden, and its default (from the
				// same test) stays false.
				if (AccountingParams.hasAccountingModule())
					form.addRow("", posted);
				getContentPane().add(form);
				setInitialFields(order);
			}

			@Override
			public void performAction() throws IOException, SQLException {
				DirectDebitsForm.update(getConnection(), "CALL ORDENESPAGO_REALIZAR (?,?)", order.getObject(), posted.getObject());
				// The commit sits here, after the call, so a failing call leaves nothing committed
				// by this dialog.
				getConnection().commit();
				close();
			}
		};
	}
}
