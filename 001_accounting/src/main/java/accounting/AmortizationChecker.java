package accounting;

import bd4.jdbc.DbSession;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import lib.util.XDate;

/**
 * Fichas de amortización que no están amortizadas hasta una fecha: adquiridas antes, con importe pendiente
 * (DepreciationLoader) y cuya amortización (AMORTIZ.FECHAFIN) no llega a la fecha. Cada una es una fila TIPO, CODIGO,
 * FECHA (la fecha pedida).
 */
public class AmortizationChecker extends DbSession {

	private static final SQLRowType ROW_TYPE = new SQLRowType();

	static {
		ROW_TYPE.add("TIPO", Types.INTEGER);
		ROW_TYPE.add("CODIGO", Types.INTEGER);
		ROW_TYPE.add("FECHA", Types.DATE);
	}

	private PreparedStatement cards;
	private ResultSet rs;
	private DepreciationLoader loader;
	private XDate date;
	private boolean retired;
	private long from, to;

	/**
	 * Empieza la comprobación hasta la fecha, de las fichas entre (tipo, código) desde y hasta (nulos: sin límite),
	 * con las dadas de baja o no.
	 */
	public void start(boolean withRetired, XDate date, Integer fromType, Integer fromCode, Integer toType, Integer toCode) throws SQLException {
		close();
		this.date = date;
		retired = withRetired;
		from = fromType == null ? Long.MIN_VALUE : (long) fromType << 32 | (fromCode == null ? 0 : fromCode);
		to = toType == null ? Long.MAX_VALUE : (long) toType << 32 | (toCode == null ? Integer.MAX_VALUE : toCode);
		cards = prepareStatement("SELECT TIPO,CODIGO,FECHAADQ,FECHAFIN,FECHABAJ FROM AMORTIZ ORDER BY TIPO,CODIGO");
		rs = cards.executeQuery();
		loader = new DepreciationLoader();
		loader.shareConnection(this);
	}

	/** La siguiente ficha sin amortizar, o null. */
	public SQLRow next() throws SQLException {
		while (rs.next()) {
			XDate acquired = (XDate) rs.getObject("FECHAADQ"), until = (XDate) rs.getObject("FECHAFIN");
			long card = (long) rs.getInt("TIPO") << 32 | rs.getInt("CODIGO");
			if (card < from || card > to || acquired != null && acquired.compareTo(date) > 0 || until != null && until.compareTo(date) >= 0
					|| !retired && rs.getObject("FECHABAJ") != null || !hasDepreciation(rs.getObject("TIPO"), rs.getObject("CODIGO")))
				continue;
			loader.loadAmortization((Integer) rs.getObject("TIPO"), (Integer) rs.getObject("CODIGO"));
			BigDecimal pending = loader.nextRow().getBigDecimal("PENDIENTE");
			if (pending.signum() > 0) {
				SQLRow row = new SQLRow(ROW_TYPE);
				row.set("TIPO", rs.getObject("TIPO"));
				row.set("CODIGO", rs.getObject("CODIGO"));
				row.set("FECHA", date);
				return row;
			}
		}
		return null;
	}

	private boolean hasDepreciation(Object type, Object code) throws SQLException {
		try (PreparedStatement st = prepareStatement("SELECT TIPO FROM AMORDAT WHERE TIPO=? AND CODIGO=?")) {
			st.setObject(1, type);
			st.setObject(2, code);
			return st.executeQuery().next();
		}
	}

	@Override
	public void close() {
		closeQuietly(cards);
		closeQuietly(loader);
		cards = null;
		rs = null;
		loader = null;
	}
}
