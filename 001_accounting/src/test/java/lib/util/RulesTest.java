/*
 * Checks shared rules: numeric version ordering, CSV splitting and joining, one-byte-per-character
 * password decoding, infix to postfix formulas and null-safe value equality.
 */
package lib.util;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

/** Reglas de las que dependen los demás módulos: versiones, CSV, claves guardadas, fórmulas e igualdad. */

class RulesTest {

    @Test
    void versionsOrderAsUpgradesNeed()
    {
        // Parts compare as numbers, not as text: 10 beats 8 here, and 7.9 sits below 7.10.
        assertTrue (new Version ("8.4.10").compareTo (new Version ("8.4.8")) > 0);
        assertTrue (new Version ("8").compareTo (new Version ("8.0.1")) < 0);
        assertTrue (new Version ("7.9").compareTo (new Version ("7.10")) < 0);
        // Missing trailing parts count as zero, so 8 equals 8.0 but is below 8.0.1.
        assertEquals (new Version ("8"), new Version ("8.0"));
        assertTrue (Version.compare ("11.0.8", "11.0.10") < 0);
        assertTrue (Version.compare ("17.0.2", "14.0.2") > 0);

        TreeMap<Version, String> upgrades = new TreeMap<>();
        for (String v : new String[] {"8.0.1", "8", "8.4.8", "7.9", "8.4.10"}) upgrades.put (new Version (v), v);
        // tailMap with false drops 8 itself and keeps every newer version in ascending order,
        // while 7.9 stays out.
        assertEquals (List.of ("8.0.1", "8.4.8", "8.4.10"), List.copyOf (upgrades.tailMap (new Version ("8"), false).values()));
        assertEquals ("8.4.10", upgrades.lastKey().toString());
    }

    @Test
    void csvSplitAndJoin()
    {
        // Spaces around each field are trimmed, and null gives an empty array rather than an
        // exception.
        assertArrayEquals (new String[] {"ANYO", "SERIE", "NUMERO"}, TextUtil.splitCsv (" ANYO, SERIE ,NUMERO"));
        assertEquals (0, TextUtil.splitCsv (null).length);
        assertEquals ("ANYO,SERIE", TextUtil.joinCsv (new String[] {"ANYO", "SERIE"}));
        assertEquals ("", TextUtil.joinCsv (new String[0]));
        assertEquals ("A,C", TextUtil.joinExcluding (List.of ("A", "B", "C"), "B"));
    }

    @Test
    void storedPasswordsDecodeOneBytePerChar()
    {
        // Each byte becomes exactly one character, including bytes above 0x7F, and null input
        // returns null.
        assertEquals ("Clave€ñ1", ByteDecoder.decode (new byte[] {'C', 'l', 'a', 'v', 'e', (byte) 0x80, (byte) 0xF1, '1'}));
        assertNull (ByteDecoder.decode (null));
    }

    @Test
    void formulasTurnPostfix()
    {
        assertArrayEquals (new String[] {"A1", "B2", "+", "365", "*"}, Tokenizer.tokenize ("(A1 + B2) * 365"));
        // A comma-decimal number such as 1.000,5 stays a single token, and a unary minus shows up
        // as a -1 token.
        assertArrayEquals (new String[] {"A1", "-1", "B2", "1.000,5", "/", "-"}, Tokenizer.tokenize ("-A1 - B2/1.000,5"));
        assertArrayEquals (new String[] {"A", "B", "-1", "*"}, Tokenizer.tokenize ("A*-B"));
        assertThrows (IllegalArgumentException.class, () -> Tokenizer.tokenize ("(A1 + B2"));
        assertThrows (IllegalArgumentException.class, () -> Tokenizer.tokenize ("A1 *"));
    }

    @Test
    void valuesCompareNullSafeAndByAmount()
    {
        // BigDecimal values compare by amount, so a different scale still counts as equal.
        assertTrue (Equality.areEqual (new BigDecimal ("1.0"), new BigDecimal ("1.00")));
        assertTrue (Equality.areEqual (null, null));
        assertFalse (Equality.areEqual ("C", null));
        assertFalse (Equality.areEqual (new Object[] {"A", 1}, new Object[] {"A", 2}));
    }
}
