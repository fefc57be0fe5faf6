package accounting;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Añade a {@code IVASOP} el nombre fiscal, el país, el tipo de NIF y el DNI o CIF del sujeto
 * pasivo no registrado.
 */
public class NifFieldsUpgrade extends DbAccess {
	@Override
	public void upgrade() throws SQLException {
		try (Statement add = createStatement()) {
			add.executeUpdate("ALTER TABLE IVASOP (" //
					+ "ADD 5 NOMBREF CHAR(40),ADD 6 CODPAIS CHAR(2)," //
					+ "ADD 7 TIPONIF INTEGER NOT NULL DEFAULT 1,ADD 8 DNICIF  CHAR(15))");
			addComment(add, "NOMBREF", "nombre fiscal");
			addComment(add, "CODPAIS", "país");
			addComment(add, "TIPONIF", "tipo NIF");
			addComment(add, "DNICIF", "DNI o CIF");
			add.executeUpdate("UPDATE IVASOP SET TIPONIF=1");
		}
	}

	private void addComment(Statement add, String column, String comment) throws SQLException {
		add.executeUpdate( //
				"COMMENT ON IVASOP." + column + " IS 'Sujeto pasivo no registrado: " + comment + "'");
	}
}
