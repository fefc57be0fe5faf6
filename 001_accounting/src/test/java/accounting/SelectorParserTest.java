/*
 * Checks SelectorParser. parse turns a statement into nested token lists, and parseFlat turns an
 * expression into a flat list in postfix order, with operands before their operator. Both throw
 * SelectorSyntaxException carrying the offset and token of the first bad token. getCount gives the
 * number of ? placeholders in the last parse.
 */
package accounting;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SelectorParserTest {
	private final SelectorParser parser = new SelectorParser();

	@Test
	void parseAndParseFlatBuildTheTokenStructure() {
		assertEquals("[SELECT, EXCLUSIVE, [*], FROM, [[APUNTES]], ORDER, BY, [[ASIENTO, DESC], [LINEA, DESC]],"
				+ " INDEX, [[ASIENTO, =, ?]]]",
				parser.parse("SELECT EXCLUSIVE * FROM APUNTES ORDER BY ASIENTO DESC,LINEA DESC INDEX ASIENTO=?").toString());
		// One ? placeholder in this statement.
		assertEquals(1, parser.getCount());
		assertEquals("[ALTER, TABLE, PARIVA, [ADD, 11, AGYP, BIT, NOT, NULL], [DROP, PRORRATA]]",
				parser.parse("ALTER TABLE PARIVA (ADD 11 AGYP BIT NOT NULL,DROP PRORRATA)").toString());
		// Postfix output: "-2 + IMPORTE * ?" becomes -2, IMPORTE, ?, *, +, so * binds tighter than
		// +.
		assertEquals("[-2, IMPORTE, ?, *, +, 'A''B', L.TIPO, *=, AND, REPASO, NOT, OR]",
				parser.parseFlat("-2 + IMPORTE * ? AND 'A''B' *= L.TIPO OR NOT REPASO").toString());
		// Still 1 after the ALTER statement (no placeholders) and this expression (one), so the
		// count is per call, not cumulative.
		assertEquals(1, parser.getCount());
	}

	@Test
	void badSyntaxRaisesTheParserMessage() {
		SelectorSyntaxException e = assertThrows(SelectorSyntaxException.class,
				() -> parser.parse("DELETE FROM APUNTES WHERE ASIENTO = = 1"));
		// 36 is the 0-based offset of the second "=": ASIENTO ends at 32, the first "=" is at 34
		// and the second at 36; likewise B at 2 in "A B".
		assertEquals("Error sintáctico: 36 : =", e.getMessage());
		e = assertThrows(SelectorSyntaxException.class, () -> parser.parseFlat("A B"));
		assertEquals("Error sintáctico: 2 : B", e.getMessage());
	}
}
