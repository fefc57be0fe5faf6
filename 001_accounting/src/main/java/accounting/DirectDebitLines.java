package accounting;

import bd4.jdbc.SQLRow;
import bd4.jdbc.TypedDbSession;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Líneas del archivo de una domiciliación de pagos (DOMPAGOS_DISCO): CALL DOMPAGOS_DISCO (domiciliación) devuelve una
 * fila (LINEA) por línea, que el cliente escribe (DirectDebitFile). Son registros de 100 posiciones al modo del cuaderno
 * 68 de pagos domiciliados: la cabecera del ordenante (03: NIF, fecha, IBAN del banco y nombre), uno por cheque o pagaré
 * domiciliado (06: tipo, número, vencimiento, importe en céntimos, NIF y nombre del beneficiario) y el total (08: número
 * de documentos e importe total).
 */
public class DirectDebitLines extends TypedDbSession {

	private Iterator<String> lines;

	@Override
	public void executeBatch(XArray args) throws SQLException {
		defineRowType("LINEA CHAR");
		Object code = args.get(0);
		List<String> out = new ArrayList<>();
		String taxId;
		try (CompanyInfo company = new CompanyInfo()) {
			company.shareConnection(this);
			SQLRow row = company.loadCompany();
			// The tax id is cut or padded to 9 characters and followed by "000", giving 12
			// characters.
			taxId = text(row.getString("DNICIF"), 9) + "000";
			try (PreparedStatement st = prepareStatement("SELECT FECHA,B.IBAN FROM DOMPAGOS,BANCOS B WHERE BANCO=B.CODIGO AND CODIGO=?")) {
				st.setObject(1, code);
				ResultSet rs = st.executeQuery();
				if (!rs.next())
					throw new SQLException("No existe la domiciliación de pagos " + code + ".");
				// The header is 4 + 12 + 6 date (DDMMYY) + 34 IBAN + 40 name = 96 characters,
				// later padded to 100.
				out.add("0359" + taxId + ((XDate) rs.getObject(1)).getDDMMYY() + text(rs.getString(2), 34) + text(row.getString("NOMBRE"), 40));
			}
		}
		BigDecimal total = BigDecimal.ZERO;
		try (PreparedStatement st = prepareStatement("SELECT TIPO,NUMERO,FECHAVEN,IMPORTE,C.DNICIF,C.NOMBREF FROM TALONARIO,CONTACTOS C"
			+ " WHERE CONTIP=C.TIPO AND CONCOD=C.CODIGO AND DOMPAGO=? ORDER BY FECHAVEN,NUMERO")) {
			st.setObject(1, code);
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				BigDecimal amount = rs.getBigDecimal(4);
				total = total.add(amount);
				// The amount is written in cents: 1234.5 becomes 123450, written as
				// "000000123450".
				out.add("0659" + taxId + rs.getString(1) + number(rs.getInt(2), 8) + ((XDate) rs.getObject(3)).getDDMMYY()
					+ number(amount.movePointRight(2).longValue(), 12) + text(rs.getString(5), 12) + text(rs.getString(6), 40));
			}
		}
		// Only the header line means there are no documents.
		if (out.size() == 1)
			throw new SQLException("La domiciliación de pagos " + code + " no tiene cheques ni pagarés.");
		// This is built before the total line is added, so size() - 1 counts only the 06 lines.
		out.add("0859" + taxId + number(out.size() - 1, 8) + number(total.movePointRight(2).longValue(), 12));
		for (int i = 0; i < out.size(); i++)
			out.set(i, text(out.get(i), 100));
		lines = out.iterator();
	}

	/** El texto ajustado a la izquierda en ese ancho. */
	private static String text(String value, int width) {
		// Null gives blanks only. Longer text is cut to the width.
		String s = value == null ? "" : value.length() > width ? value.substring(0, width) : value;
		return s + " ".repeat(width - s.length());
	}

	/** El número con ceros a la izquierda en ese ancho. */
	private static String number(long value, int width) {
		// Values with more digits than the width keep all of them.
		return String.format("%0" + width + "d", value);
	}

	@Override
	public SQLRow nextRow() {
		if (lines == null || !lines.hasNext())
			return null;
		SQLRow row = newRow();
		row.set("LINEA", lines.next());
		return row;
	}
}
