package accounting;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import bd4.jdbc.TypedDbSession;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import lib.util.XArray;

/**
 * Lo que el formulario del registro de IVA muestra además de la fila: CALL IVA_SELECT (año, serie, número, tipo
 * de sujeto) devuelve esa clave con HAYCYP (la factura ya tiene cobros o pagos), DESGLOSE (las líneas de la contrapartida:
 * cuenta, nombre, imputación, nombre, importe) y, en el IVA soportado (sujeto P o A), el DUA de tránsito.
 * ERRORFECHA y DUPLICADO, los avisos que da FRM_IVA al guardar, van vacíos: mostrar la fila no avisa.
 */
public class VatSelect extends TypedDbSession {

	private static final SQLRowType ROW_TYPE = new SQLRowType();

	static {
		ROW_TYPE.add("ANYO", Types.INTEGER);
		ROW_TYPE.add("SERIE", Types.CHAR);
		ROW_TYPE.add("NUMERO", Types.INTEGER);
		ROW_TYPE.add("CONTIP", Types.CHAR);
		ROW_TYPE.add("HAYCYP", Types.BOOLEAN);
		ROW_TYPE.add("DESGLOSE", Types.ARRAY);
		ROW_TYPE.add("TRDUANYO", Types.INTEGER);
		ROW_TYPE.add("TRDUSERIE", Types.CHAR);
		ROW_TYPE.add("TRDUNUMERO", Types.INTEGER);
		ROW_TYPE.add("ERRORFECHA", Types.CHAR);
		ROW_TYPE.add("DUPLICADO", Types.CHAR);
	}

	private SQLRow result;

	public VatSelect() {
		setRowType(ROW_TYPE);
	}

	@Override
	public void executeBatch(XArray args) throws SQLException {
		boolean sop = "P".equals(args.get(3)) || "A".equals(args.get(3));
		String key = " WHERE ANYO=? AND SERIE=? AND NUMERO=?";
		result = newRow();
		for (int i = 0; i < 4; i++)
			result.set(i + 1, args.get(i));
		try (PreparedStatement st = query((sop ? "SELECT PAGO FROM PAGOSIVA" : "SELECT COBRO FROM COBROSIVA") + key, args)) {
			result.set("HAYCYP", st.executeQuery().next());
		}
		XArray lines = new XArray();
		try (PreparedStatement st = query("SELECT D.CUENTA,C.NOMBRE,D.IMPUTACION,I.NOMBRE,D.IMPORTE FROM " + (sop ? "IVADSOP" : "IVADREP")
			+ " D,CUENTAS C,IMPUTACIONES I WHERE D.ANYO=? AND D.SERIE=? AND D.NUMERO=? AND C.CODIGO=D.CUENTA AND D.IMPUTACION*=I.CODIGO"
			+ " ORDER BY D.CODIGO", args)) {
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				XArray line = new XArray(5);
				for (int i = 1; i <= 5; i++)
					line.add(rs.getObject(i));
				lines.add(line);
			}
		}
		result.set("DESGLOSE", lines);
		if (sop)
			try (PreparedStatement st = query("SELECT TRDUANYO,TRDUSERIE,TRDUNUMERO FROM IVASOP" + key, args)) {
				ResultSet rs = st.executeQuery();
				if (rs.next())
					for (String column : new String[] {"TRDUANYO", "TRDUSERIE", "TRDUNUMERO"})
						result.set(column, rs);
			}
	}

	private PreparedStatement query(String sql, XArray args) throws SQLException {
		PreparedStatement st = prepareStatement(sql);
		for (int i = 0; i < 3; i++)
			st.setObject(i + 1, args.get(i));
		return st;
	}

	@Override
	public SQLRow nextRow() {
		SQLRow row = result;
		result = null;
		return row;
	}
}
