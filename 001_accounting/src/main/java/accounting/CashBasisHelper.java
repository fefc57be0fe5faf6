package accounting;

import bd4.jdbc.DbSession;
import bd4.jdbc.SQLQuery;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XDate;

/**
 * Utilidades del régimen especial del criterio de caja (IVA_UTIL): los pagos realizados de las facturas recibidas
 * en ese régimen (IVASOP.RECC) y el importe efectivo de cada pago, en euros y sin su parte de suplidos.
 */
public class CashBasisHelper extends DbSession {

	private XDate until;
	private SQLQuery payments;
	private PreparedStatement dues;

	public void setParent(DbSession parent) {
		shareConnection(parent);
	}

	/** Fecha hasta la que se cuentan los pagos. */
	public void prepare(XDate toDate) {
		until = toDate;
	}

	/** Pagos realizados entre las fechas de las facturas en criterio de caja, de un tipo de contacto y código o de todos. */
	public SQLQuery openQuery(XDate from, XDate to, String type, Integer code) throws SQLException {
		closeQuietly(payments);
		StringBuilder sql = new StringBuilder("SELECT CODIGO,IMPORTE,CAMBIO,I.ANYO,I.SERIE,I.NUMERO,I.SUPLIDOS,I.CONTIP,I.CONCOD,I.NOMBREF,I.CODPAIS,I.TIPONIF,I.DNICIF"
				+ " FROM PAGOS,PAGOSIVA P,IVASOP I WHERE CODIGO=P.PAGO AND P.ANYO=I.ANYO AND P.SERIE=I.SERIE AND P.NUMERO=I.NUMERO AND I.RECC AND SITUACION='2'");
		if (type != null && !type.equals("S"))
			sql.append(" AND I.CONTIP='").append(type).append("'").append(code == null ? "" : " AND I.CONCOD=" + code);
		XDate end = until != null && until.compareTo(to) < 0 ? until : to;
		sql.append(" ORDER BY FECHAPAG,CODIGO INDEX FECHAPAG>'").append(from).append("',FECHAPAG<'").append(end).append("'");
		payments = newQuery(sql.toString());
		payments.run();
		return payments;
	}

	public BigDecimal getCambio(SQLQuery query) {
		return query.getBigDecimal("CAMBIO");
	}

	/** Parte del pago que corresponde a los suplidos de la factura, en proporción a sus vencimientos. */
	public BigDecimal getGastos(SQLQuery query) throws SQLException {
		BigDecimal supplied = query.getBigDecimal("I.SUPLIDOS");
		if (supplied.signum() == 0)
			return Constants.ZERO;
		if (dues == null)
			dues = prepareStatement("SELECT D.IMPORTE FROM PAGOSIVA,PAGOS D WHERE PAGO=D.CODIGO AND ANYO=? AND SERIE=? AND NUMERO=?");
		dues.setObject(1, query.get("I.ANYO"));
		dues.setObject(2, query.get("I.SERIE"));
		dues.setObject(3, query.get("I.NUMERO"));
		ResultSet rs = dues.executeQuery();
		BigDecimal total = Constants.ZERO;
		while (rs.next())
			total = total.add(rs.getBigDecimal(1));
		return supplied.multiply(query.getBigDecimal("IMPORTE")).divide(total, 2, RoundingMode.HALF_UP);
	}

	/** Importe efectivo en euros: el pago sin los suplidos, por el cambio. */
	public BigDecimal computeAmount(BigDecimal amount, BigDecimal rate, BigDecimal expenses) {
		return amount.subtract(expenses).multiply(rate).setScale(2, RoundingMode.HALF_UP);
	}

	@Override
	public void close() {
		closeQuietly(payments);
		closeQuietly(dues);
		payments = null;
		dues = null;
	}
}
