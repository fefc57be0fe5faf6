/*
 * Merges two date-ordered result sets into one stream of rows sorted by due date: payment
 * forecasts and payments not in situation '2'. Each row carries a running total. executeBatch must
 * run first: it opens both queries and reads one row ahead on each. nextRow then emits the earlier
 * head, advances only that cursor and adds its amount to the total. close releases both
 * statements.
 */
package accounting;

import bd4.jdbc.SQLRow;
import bd4.jdbc.TypedDbSession;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Previsión de pagos (INF_PAGOSPREV): CALL INF_PAGOSPREV (fecha inicial, fecha final) devuelve, por fecha de
 * vencimiento, las previsiones de pagos (PAGOSPREV) y los pagos sin pagar (pendientes y emitidos) que vencen entre las
 * dos fechas, con el importe acumulado.
 */
public class ExpectedPaymentsReport extends TypedDbSession {

	/**
	 * The two flags are true while their cursor sits on a row that has not been emitted yet.
	 */
	private PreparedStatement forecastQuery, paymentQuery;
	private ResultSet forecasts, payments;
	private boolean forecastAhead, paymentAhead;
	private BigDecimal total;

	@Override
	public void executeBatch(XArray args) throws SQLException {
		defineRowType("FECHAVEN DATE,ORIGEN CHAR,NOMBRE CHAR,DOCUMENTO CHAR,IMPORTE DECIMAL,ACUMULADO DECIMAL");
		// A missing bound leaves that side of the range open, from a fixed earliest date up to
		// XDate.MAX_VALUE.
		XDate from = args.getDate(0) == null ? new XDate(10101) : args.getDate(0);
		XDate to = args.getDate(1) == null ? XDate.MAX_VALUE : args.getDate(1);
		// Statements left from a previous batch are closed before new ones replace them.
		close();
		forecastQuery = prepareStatement("SELECT FECHAVEN,NOMBRE,IMPORTE FROM PAGOSPREV WHERE FECHAVEN>=? AND FECHAVEN<=? ORDER BY FECHAVEN,CODIGO");
		paymentQuery = prepareStatement("SELECT FECHAVEN,C.NOMBREF,DOCUMENTO,IMPORTE,CAMBIO FROM PAGOS,CONTACTOS C WHERE CONTIP=C.TIPO"
			+ " AND CONCOD=C.CODIGO AND SITUACION<>'2' AND FECHAVEN>=? AND FECHAVEN<=? ORDER BY FECHAVEN,CODIGO");
		for (PreparedStatement st : new PreparedStatement[] { forecastQuery, paymentQuery }) {
			st.setObject(1, from);
			st.setObject(2, to);
		}
		forecasts = forecastQuery.executeQuery();
		payments = paymentQuery.executeQuery();
		// Each cursor is moved onto its first row so that nextRow can compare the two heads.
		forecastAhead = forecasts.next();
		paymentAhead = payments.next();
		total = BigDecimal.ZERO;
	}

	/** La fila que vence antes de las dos consultas; a igual fecha, la previsión. */
	@Override
	public SQLRow nextRow() throws SQLException {
		// If a forecast and a payment both fall due on the 10th, the forecast comes first because
		// the comparison uses <=0. A payment due on the 9th would come first. Once the forecasts
		// run out, each remaining payment is taken.
		boolean forecast = forecastAhead && (!paymentAhead || ((XDate) forecasts.getObject(1)).compareTo((XDate) payments.getObject(1)) <= 0);
		// When both cursors are exhausted, null ends the stream.
		if (!forecast && !paymentAhead)
			return null;
		SQLRow row = newRow();
		BigDecimal amount;
		if (forecast) {
			row.set("FECHAVEN", forecasts.getObject(1));
			row.set("ORIGEN", "Previsión");
			row.set("NOMBRE", forecasts.getString(2));
			amount = forecasts.getBigDecimal(3);
			forecastAhead = forecasts.next();
		} else {
			row.set("FECHAVEN", payments.getObject(1));
			row.set("ORIGEN", "Pago");
			row.set("NOMBRE", payments.getString(2));
			row.set("DOCUMENTO", payments.getString(3));
			// The payment is converted by its CAMBIO rate and rounded half-up to cents. For
			// example, 100.00 × 1.12345 = 112.345, which becomes 112.35.
			amount = payments.getBigDecimal(4).multiply(payments.getBigDecimal(5)).setScale(2, RoundingMode.HALF_UP);
			paymentAhead = payments.next();
		}
		// The total restarts at zero on each batch and grows in emission order.
		total = total.add(amount);
		row.set("IMPORTE", amount);
		row.set("ACUMULADO", total);
		return row;
	}

	@Override
	public void close() {
		closeQuietly(forecastQuery);
		closeQuietly(paymentQuery);
		forecastQuery = paymentQuery = null;
	}
}
