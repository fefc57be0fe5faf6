/*
 * Adds a fifth VAT type to the schema. upgrade runs every step on one Statement. It first swaps
 * codes 3 and 4 in IVATIPOS when the four existing rates are 21, 10, 4 and 5 in code order. It
 * then inserts code 5, copying code 4's account columns, and adds type-5 columns to IVAREP,
 * IVASOP, IVASREP and IVASSOP. The swap must run before the insert, because the insert reads code
 * 4.
 */
package accounting;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import lib.util.TextUtil;

/**
 * Actualización de base de datos para añadir un quinto tipo de IVA
 * y reordenar los tipos de IVA existentes.
 */
public class VatRateUpdate extends DbAccess
{
	@Override
	public void upgrade()
		throws SQLException
	{
		try (Statement y = createStatement()) {
			reorderVatTypes(y);
			insertVatType5(y);
			addVat5Columns(y, "IVAREP", 36);
			addVat5Columns(y, "IVASOP", 34);
			addIvaPor5Column(y, "IVASREP", 18);
			addIvaPor5Column(y, "IVASSOP", 18);
		}
	}

	private void reorderVatTypes(Statement y)
		throws SQLException
	{
		// Rows come back in code order and only the first four are read; fewer than four rows
		// throws.
		ResultSet rs = y.executeQuery("SELECT PORCENT FROM IVATIPOS ORDER BY CODIGO");
		BigDecimal[] porcents = new BigDecimal[4];
		for (int i=0; i<porcents.length; i++) {
			if (rs.next()) {
				porcents[i] = rs.getBigDecimal(1);
			} else {
				throw new SQLException("Falta el tipo " + (i+1) + " de IVA.");
			}
		}
		// The swap runs only for exactly 21, 10, 4 and 5. compareTo ignores scale, so a stored
		// 21.00 still matches 21.
		if (porcents[0].compareTo(new BigDecimal(21)) != 0 ||
				porcents[1].compareTo(new BigDecimal(10)) != 0 ||
				porcents[2].compareTo(new BigDecimal(4)) != 0 ||
				porcents[3].compareTo(new BigDecimal(5)) != 0)
			return;
		// Intercambia los códigos 3 y 4 usando el 5 como valor temporal
		try (PreparedStatement pstm = prepareStatement("UPDATE CASCADE IVATIPOS SET CODIGO=? WHERE CODIGO=?")) {
			// Trace: code 4 becomes 5, code 3 becomes 4, then 5 becomes 3. The 5 rate ends up at
			// code 3 and the 4 rate at code 4.
			pstm.setObject(1, 5);
			pstm.setObject(2, 4);
			pstm.executeUpdate();
			pstm.setObject(1, 4);
			pstm.setObject(2, 3);
			pstm.executeUpdate();
			pstm.setObject(1, 3);
			pstm.setObject(2, 5);
			pstm.executeUpdate();
		}
	}

	private void insertVatType5(Statement y)
		throws SQLException
	{
		String[] columns =
			new String[] {"CODIGO","PORCENT","REQUIV","CIVAR","CIVAS","CRECR","CRECS","CIVARD","CIVASD"};
		try (PreparedStatement pstm = prepareInsert("IVATIPOS",columns)) {
			ResultSet rs = y.executeQuery("SELECT "+TextUtil.joinCsv(columns)+" FROM IVATIPOS WHERE CODIGO=4");
			rs.next();
			int i = 1;
			pstm.setObject(i++, 5);
			pstm.setObject(i++, new BigDecimal(2));
			pstm.setObject(i++, new BigDecimal("0.26"));
			// The SELECT lists the columns in the same order as the insert, so result column i
			// fills parameter i. Starting at 4 copies CIVAR through CIVASD from code 4.
			for (; i<=columns.length; i++)
				pstm.setObject(i, rs.getObject(i));
			pstm.executeUpdate();
		}
	}

	private void addVat5Columns(Statement y, String tableName, int column)
		throws SQLException
	{
		boolean isIvasop = "IVASOP".equals(tableName);
		StringBuilder sql = new StringBuilder();
		sql.append("ALTER TABLE "+tableName+" (");
		// column++ gives consecutive positions, for example 36 to 41 for IVAREP.
		sql.append("ADD "+(column++)+" IVABIM5 DECIMAL(2) NOT NULL,");
		sql.append("ADD "+(column++)+" IVAPOR5 DECIMAL NOT NULL,");
		sql.append("ADD "+(column++)+" IVAIMP5 DECIMAL(2) NOT NULL,");
		sql.append("ADD "+(column++)+" RECBIM5 DECIMAL(2) NOT NULL,");
		sql.append("ADD "+(column++)+" RECPOR5 DECIMAL NOT NULL,");
		sql.append("ADD "+(column++)+" RECIMP5 DECIMAL NOT NULL");
		if (isIvasop) {
			sql.append(",ADD 77 DUABIM5 DECIMAL(2) NOT NULL");
			sql.append(",ADD 78 DUAPOR5 DECIMAL NOT NULL");
			sql.append(",ADD 79 DUAIMP5 DECIMAL(2) NOT NULL");
		}
		sql.append(")");
		y.executeUpdate(sql.toString());
		y.executeUpdate("COMMENT ON "+tableName+".IVABIM5 IS 'Base imponible IVA tipo 5'");
		y.executeUpdate("COMMENT ON "+tableName+".IVAPOR5 IS 'Porcentaje IVA tipo 5'");
		y.executeUpdate("COMMENT ON "+tableName+".IVAIMP5 IS 'Importe IVA tipo 5'");
		y.executeUpdate("COMMENT ON "+tableName+".RECBIM5 IS 'Base imponible recargo tipo 5'");
		y.executeUpdate("COMMENT ON "+tableName+".RECPOR5 IS 'Porcentaje recargo tipo 5'");
		y.executeUpdate("COMMENT ON "+tableName+".RECIMP5 IS 'Importe recargo tipo 5'");
		// Every new NOT NULL column is set to zero for existing rows, including the DUA columns in
		// IVASOP.
		sql.setLength(0);
		sql.append("UPDATE "+tableName+" SET ");
		sql.append("IVABIM5=0,IVAPOR5=0,IVAIMP5=0,");
		sql.append("RECBIM5=0,RECPOR5=0,RECIMP5=0");
		if (isIvasop) {
			sql.append(",DUABIM5=0,DUAPOR5=0,DUAIMP5=0");
		}
		y.executeUpdate(sql.toString());
	}

	private void addIvaPor5Column(Statement y, String tableName, int column)
		throws SQLException
	{
		// This column is nullable, so existing rows are not updated.
		y.executeUpdate(
			"ALTER TABLE "+tableName+" (" +
			"ADD "+column+" IVAPOR5 DECIMAL)");
	}

}
