/*
 * Merges the payment and collection rows of one cheque-book range into a single stream ordered by
 * NUMERO. executeBatch builds two queries with the same column list and index range and runs them.
 * nextRow then asks nextSource which query holds the lower current NUMERO. The first time a number
 * appears, nextRow returns a header row without advancing; the same query row is read again as a
 * document row, so each new number yields a header followed by its documents. lastInvoice and the
 * single reused row are shared across calls, so executeBatch must run before nextRow, and close
 * releases both queries.
 */
package accounting;

import bd4.jdbc.SQLQuery;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import bd4.jdbc.TypedDbSession;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;

/**
 * <p>
 * Combina pagos y cobros en un único flujo.
 * </p>
 */
public class PaymentCollectionRows extends TypedDbSession {

	private SQLQuery paymentQuery;
	private SQLQuery collectionQuery;
	private Integer lastInvoice;
	/**
	 * One row instance is returned by every nextRow call and overwritten each time. ROW_TYPE is
	 * declared below, but as a static field it is filled by the static block before any instance
	 * field initializer runs.
	 */
	private final SQLRow row = newRowFor(ROW_TYPE);
	private static final SQLRowType ROW_TYPE = new SQLRowType();
	static {
		ROW_TYPE.add("CODIGO",Types.INTEGER);
		ROW_TYPE.add("NOMBREF",Types.CHAR);
		ROW_TYPE.add("NOMBREC",Types.CHAR);
		ROW_TYPE.add("DOMICILIO",Types.CHAR);
		ROW_TYPE.add("DOMICILIO2",Types.CHAR);
		ROW_TYPE.add("CPOSTAL",Types.CHAR);
		ROW_TYPE.add("POBLACION",Types.CHAR);
		ROW_TYPE.add("PROVINCIA",Types.CHAR);
		ROW_TYPE.add("PAIS",Types.CHAR);
		ROW_TYPE.add("NUMERO",Types.INTEGER);
		ROW_TYPE.add("FECHA",Types.DATE);
		ROW_TYPE.add("IMPORTE",Types.DECIMAL);
		ROW_TYPE.add("DOCUMENTO",Types.CHAR);
		ROW_TYPE.add("FECHADOC",Types.DATE);
		ROW_TYPE.add("FECHAVEN",Types.DATE);
	}

	@Override
	public void executeBatch(XArray parms) throws SQLException {
		Iterator<?> it = parms.iterator();
		// Parameters are read in the order type, bank, series, from, to. Fewer than five values
		// throws NoSuchElementException, and a value of the wrong type throws ClassCastException.
		String talType = (String)it.next();
		Integer talBank = (Integer)it.next();
		String talSerie = (String)it.next();
		Integer fromf = (Integer)it.next();
		Integer tof = (Integer)it.next();
		assert !it.hasNext();
		// Resetting lastInvoice makes the first row of a new batch always a header, even if its
		// number matches the last one of the previous batch.
		lastInvoice = null;
		StringBuilder fields = new StringBuilder();
		// Both queries share this select list. T.IMPORTE (the cheque total) and E.IMPORTE (the
		// document amount) are both selected and later read by their qualified names.
		fields.append("SELECT NUMERO,T.FECHA,T.IMPORTE,");
		fields.append("C.CODIGO,C.NOMBREF,C.NOMBREC,");
		fields.append("C.DOMICILIO,C.DOMICILIO2,C.CPOSTAL,");
		fields.append("C.POBLACION,C.PROVINCIA,C.PAIS,E.DOCUMENTO,");
		fields.append("E.FECHADOC,E.FECHAVEN,E.CAMBIO,E.IMPORTE ");
		StringBuilder range = new StringBuilder();
		range.append("ORDER BY TIPO,BANCO,SERIE,NUMERO ");
		// Text values are quote-escaped before being inlined, while bank and numbers are inlined
		// as numbers. The bounds are exclusive: fromf=100 and tof=200 select numbers 101 to 199,
		// and a null tof leaves the range open above.
		range.append("INDEX TIPO='" + escape(talType) + "'");
		range.append(",BANCO=" + talBank);
		range.append(",SERIE='" + escape(talSerie) + "'");
		range.append(",NUMERO>" + fromf);
		if(null!=tof) {
			range.append(",NUMERO<" + tof);
		}
		StringBuilder buffer = new StringBuilder();
		buffer.append(fields);
		buffer.append("FROM PAGOSTAL,TALONARIO T,CONTACTOS C,PAGOS E ");
		buffer.append("WHERE TIPO=T.TIPO AND BANCO=T.BANCO ");
		buffer.append("AND SERIE=T.SERIE AND NUMERO=T.NUMERO ");
		buffer.append("AND T.CONTIP=C.TIPO AND T.CONCOD=C.CODIGO ");
		buffer.append("AND PAGO=E.CODIGO "); // INNER JOIN
		buffer.append(range);
		paymentQuery = newQuery(buffer.toString());
		paymentQuery.run();
		// The buffer is cleared and reused; fields and range are appended unchanged, so both
		// queries cover the same range.
		buffer.setLength(0);
		buffer.append(fields);
		buffer.append("FROM COBROSTAL,TALONARIO T,CONTACTOS C,COBROS E ");
		buffer.append("WHERE TIPO=T.TIPO AND BANCO=T.BANCO ");
		buffer.append("AND SERIE=T.SERIE AND NUMERO=T.NUMERO ");
		buffer.append("AND T.CONTIP=C.TIPO AND T.CONCOD=C.CODIGO ");
		buffer.append("AND COBRO=E.CODIGO "); // INNER JOIN
		buffer.append(range);
		collectionQuery = newQuery(buffer.toString());
		collectionQuery.run();
	}

	// duplica las comillas simples de un literal SQL
	private static String escape(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	private SQLQuery nextSource() {
		// When both queries have rows, the one with the smaller NUMERO goes first. For example,
		// payment 12 and collection 9 selects collections. The same number in both is asserted
		// never to happen, and null means both queries are exhausted.
		if(paymentQuery.hasNext() && collectionQuery.hasNext()) {
			int nf1=paymentQuery.getInt("NUMERO");
			int nf2=collectionQuery.getInt("NUMERO");
			assert nf1 != nf2;
			return nf1 < nf2 ? paymentQuery : collectionQuery;
		} else if(paymentQuery.hasNext()) {
			return paymentQuery;
		} else if(collectionQuery.hasNext()) {
			return collectionQuery;
		} else {
			return null;
		}
	}

	@Override
	public SQLRow nextRow() {
		SQLQuery source = nextSource();
		if(null==source) {
			return null;
		}
		// Clearing the row first means document rows carry only DOCUMENTO, FECHADOC, FECHAVEN and
		// IMPORTE, with every header column null.
		row.setNulls();
		Integer numero = source.getInteger("NUMERO");
		// fila de documento del mismo talón
		if(lastInvoice!=null && lastInvoice.equals(numero)) {
			// The document amount is CAMBIO times IMPORTE, rounded half-up to two decimals: 1.1 ×
			// 10.005 = 11.0055 becomes 11.01. For collections the sign is then flipped.
			BigDecimal change = source.getBigDecimal("E.CAMBIO");
			BigDecimal importe = source.getBigDecimal("E.IMPORTE");
			importe = change.multiply(importe);
			importe = importe.setScale(2,RoundingMode.HALF_UP);
			if(source==collectionQuery) {
				importe = importe.negate();
			}
			row.set("DOCUMENTO",source,"E.DOCUMENTO");
			row.set("FECHADOC",source,"E.FECHADOC");
			row.set("FECHAVEN",source,"E.FECHAVEN");
			row.set("IMPORTE",importe);
			// The query is advanced only after a document row, never after a header.
			source.next();
			return row;
		}
		// fila de cabecera de un nuevo talón
		lastInvoice = numero;
		row.set("CODIGO",source,"C.CODIGO");
		row.set("NOMBREF",source,"C.NOMBREF");
		row.set("NOMBREC",source,"C.NOMBREC");
		row.set("DOMICILIO",source,"C.DOMICILIO");
		row.set("DOMICILIO2",source,"C.DOMICILIO2");
		row.set("CPOSTAL",source,"C.CPOSTAL");
		row.set("POBLACION",source,"C.POBLACION");
		row.set("PROVINCIA",source,"C.PROVINCIA");
		row.set("PAIS",source,"C.PAIS");
		row.set("NUMERO",numero);
		row.set("FECHA",source,"T.FECHA");
		// The header amount is the cheque total, taken as stored and not negated for collections.
		row.set("IMPORTE",source,"T.IMPORTE");
		return row;
	}

	@Override
	public void close() {
		// Both queries are nulled, so they exist only between executeBatch and close.
		closeQuietly(paymentQuery);
		paymentQuery = null;
		closeQuietly(collectionQuery);
		collectionQuery = null;
	}

}
