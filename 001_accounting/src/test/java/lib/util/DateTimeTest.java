/*
 * Checks XDate and XTime parsing, formatting and date arithmetic, including leap years and
 * rejected input.
 */
package lib.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** XDate y XTime tal como los usa la capa SQL (texto DD-MM-YYYY y HH:MM[:SS]). */

class DateTimeTest {

    @Test
    void datesParseBothFormsAndComputeDays()
    {
        XDate d = new XDate ("29-02-2024");
        // getInt packs the date as YYYYMMDD, and both DD-MM-YYYY and YYYY-MM-DD text give equal
        // objects.
        assertEquals (20240229, d.getInt());
        assertEquals (d, new XDate ("2024-02-29"));
        assertEquals ("29-02-2024", d.toString());
        assertEquals ("2024-02-29", d.getYMD());
        assertEquals (d, XDate.get (20240229));
        assertThrows (IllegalArgumentException.class, () -> new XDate ("29/02/24"));
        assertThrows (IllegalArgumentException.class, () -> new XDate ("29-02-20X4"));

        assertEquals (new XDate ("29-02-2024"), XDate.getFechaMenosUnDia (new XDate ("01-03-2024")));
        // One year before 29-02-2024 falls back to 28-02-2023, since 2023 has no 29 February.
        assertEquals (new XDate ("28-02-2023"), XDate.getAnyoAnterior (d));
        assertEquals (366, XDate.getElapsedDays (new XDate ("31-12-2023"), new XDate ("31-12-2024")));
        // The 365 days of 2023 plus the 366 of 2024 give 731; the next line shows that an end date
        // before the start throws.
        assertEquals (731, XDate.getElapsedDays (new XDate ("01-01-2023"), new XDate ("01-01-2025")));
        assertThrows (IllegalArgumentException.class, () -> XDate.getElapsedDays (d, new XDate ("01-01-2024")));
        assertTrue (new XDate ("01-01-2025").compareTo (new XDate ("31-12-2024")) > 0);
    }

    @Test
    void timesParseAndSplit()
    {
        XTime t = new XTime ("08:05:09");
        // getInt packs HHMMSS followed by three millisecond digits, so 08:05:09 gives 80509000.
        assertEquals (8_05_09_000, t.getInt());
        assertEquals ("08:05", t.getHM());
        assertEquals ("08:05:09", t.toString());
        // Seconds default to zero when the text leaves them out.
        assertEquals (new XTime (8, 5), new XTime ("08:05"));
        assertEquals (8, t.getHora());
        assertEquals (5, t.getMinuto());
        assertEquals (9, t.getSegundo());
        assertThrows (IllegalArgumentException.class, () -> new XTime ("24:00"));
        assertThrows (IllegalArgumentException.class, () -> new XTime ("0800"));
    }
}
