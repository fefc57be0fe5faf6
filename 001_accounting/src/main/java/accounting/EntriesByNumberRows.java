package accounting;

import java.sql.SQLException;

import lib.util.XArray;

/**
 * Asientos por número (CALL INF_ASIENTOS_POR_NUM (asiento inicial, asiento final, observaciones)): las filas del
 * diario (JournalRows) de los asientos entre los dos números, en su orden; la suma anterior es la de los asientos de
 * número menor.
 */
public class EntriesByNumberRows extends JournalRows {

	@Override
	public void executeBatch(XArray args) throws SQLException {
		Object from = args.get(0) == null ? 0 : args.get(0), to = args.get(1) == null ? Integer.MAX_VALUE : args.get(1);
		load("CODIGO<?", "A.CODIGO>=? AND A.CODIGO<=?", "A.CODIGO", Boolean.TRUE.equals(args.get(2)), from, from, to);
	}
}
