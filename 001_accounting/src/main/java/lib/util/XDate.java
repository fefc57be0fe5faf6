/*
 * Represents a calendar date as the integer yyyymmdd while extending java.sql.Date, so it can be
 * passed where a Date is expected. Every constructor reduces its input to that integer, drops the
 * time of day and checks the range 0 to 99991231. The inherited millisecond value starts at zero
 * and getTime fills it lazily from the integer. Equality, ordering and hashing use only the
 * integer, and the static helpers do date arithmetic through GregorianCalendar.
 */
package lib.util;

import java.sql.Date;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/** Fecha calendario con formato YYYYMMDD.
 Una instancia no tiene mutadores y por tanto es una clase inmutable.
 Se codifican los años del 0 al 9999 inclusive. Invocar setTime
 resulta en UnsupportedOperationException. */

public final class XDate extends Date {
    /**
     * Holds year*10000 + month*100 + day, so 12340506 is day 6 of month 5 of year 1234; every
     * getter and comparison reads from it.
     */
    private final int dateValue;

    public static final int INT_MAX_VALUE = 99_99_12_31;
    public static final XDate MAX_VALUE = new XDate (INT_MAX_VALUE);

    private static final String[] MONTH_NAMES = {"Enero", "Febrero", "Marzo", "Abril", "Mayo", "Junio",
                                                 "Julio", "Agosto", "Septiembre", "Octubre", "Noviembre", "Diciembre"};

    public XDate() {this(new GregorianCalendar());}
    public XDate (long time) {this(time, new GregorianCalendar());}
    public XDate (long time, TimeZone tz) {this(time, new GregorianCalendar(tz));}

    private XDate (long time, GregorianCalendar gc)
    {
        // The millisecond value starts at 0, which marks it as not yet computed; getTime replaces
        // it on first use.
        super(0);
        gc.setTimeInMillis(time);
        this.dateValue = fromCalendar(gc);
        checkRange();
    }

    public XDate (int value)
    {
        super(0);
        this.dateValue = value;
        checkRange();
    }

    public XDate (java.util.Date d) {this(d.getTime());}

    public XDate (GregorianCalendar value)
    {
        super(0);
        this.dateValue = fromCalendar (value);
        checkRange();
    }

    public XDate (String value) {this(parseDate(value));}

    /**
     * Calendar.MONTH is zero-based, hence the +1; any time of day held by the calendar is ignored.
     */
    private int fromCalendar (GregorianCalendar gc)
    {
        return gc.get (Calendar.YEAR)*10000 + (gc.get (Calendar.MONTH)+1)*100 + gc.get (Calendar.DATE);
    }

    /**
     * Rejects negative values and values above INT_MAX_VALUE; each constructor calls it after
     * setting dateValue.
     */
    private void checkRange()
    {
        if (dateValue < 0 || dateValue > INT_MAX_VALUE) throw new IllegalArgumentException ("Fecha errónea: " + dateValue);
    }

    @Override public long getTime()
    {
        long time = super.getTime();
        // Uses super.setTime because this class's setTime always throws; a computed value of
        // exactly 0 is not cached and is recomputed on each call.
        if (time == 0) super.setTime(time = toMillis());
        return time;
    }

    private long toMillis()
    {
        int yyyy = dateValue / 10000;
        int mm = ((dateValue / 100) % 100);
        int dd = (dateValue % 100);

        GregorianCalendar gc = new GregorianCalendar();
        // Clearing first zeroes hour, minute, second and millisecond, so the result is local
        // midnight of the stored date.
        gc.clear();
        gc.set (yyyy, mm - 1, dd);
        return gc.getTimeInMillis();
    }

    private static int parseDate (String value)
    {
        try {
            int yyyy, mm, dd;

            if (value.length() != 10)
                throw new IllegalArgumentException ("Fecha errónea: " + value);

            // Layout is chosen by digit positions, not by separator character: a digit at index 2
            // or 5 means year-first, as in 1234-05-06, otherwise day-first, as in 06/05/1234; both
            // give 12340506.
            if (Character.isDigit (value.charAt(2)) || Character.isDigit (value.charAt(5))) {
                // Year-first input must have non-digits at indexes 4 and 7.
                if (Character.isDigit (value.charAt(4)) || Character.isDigit (value.charAt(7)))
                    throw new IllegalArgumentException ("Fecha errónea: " + value);

                yyyy = Integer.parseInt (value.substring (0, 4));
                mm = Integer.parseInt (value.substring (5, 7));
                dd = Integer.parseInt (value.substring (8, 10));
            }
            else {
                yyyy = Integer.parseInt (value.substring(6, 10));
                mm = Integer.parseInt (value.substring (3, 5));
                dd = Integer.parseInt (value.substring (0, 2));
            }

            // The result is not range-checked here; XDate(int) does that through checkRange.
            return yyyy*10000 + mm*100 + dd;
        }
        catch (NumberFormatException ex) {throw new IllegalArgumentException("Fecha errónea: " + value);}
    }

    @Override public void setTime (long time) {throw new UnsupportedOperationException ();}

    public int getInt() {return dateValue;}

    @Override
    public String toString() {return getDMY();}

    public String getDMY()
    {
        // Digits come from division and remainder, so 12340506 gives 06-05-1234, and years below
        // 1000 are written with leading zeros.
        int val = 100_00_00_00 + getInt();
        char[] chars = new char[10];
        chars[0] = Character.forDigit ((val / 10) % 10, 10);
        chars[1] = Character.forDigit (val % 10, 10);
        chars[2] = '-';
        chars[3] = Character.forDigit ((val / 1000) % 10, 10);
        chars[4] = Character.forDigit ((val / 100) % 10, 10);
        chars[5] = '-';
        chars[6] = Character.forDigit ((val / 10_00_00_00) % 10, 10);
        chars[7] = Character.forDigit ((val / 1_00_00_00) % 10, 10);
        chars[8] = Character.forDigit ((val / 10_00_00) % 10, 10);
        chars[9] = Character.forDigit ((val / 1_00_00) % 10, 10);
        return new String (chars);
    }

    public String getYMD()
    {
        int val = 100_00_00_00 + getInt();
        char[] chars = new char[10];
        chars[0] = Character.forDigit ((val / 10_00_00_00) % 10, 10);
        chars[1] = Character.forDigit ((val / 1_00_00_00) % 10, 10);
        chars[2] = Character.forDigit ((val / 10_00_00) % 10, 10);
        chars[3] = Character.forDigit ((val / 1_00_00) % 10, 10);
        chars[4] = '-';
        chars[5] = Character.forDigit ((val / 1000) % 10, 10);
        chars[6] = Character.forDigit ((val / 100) % 10, 10);
        chars[7] = '-';
        chars[8] = Character.forDigit ((val / 10) % 10, 10);
        chars[9] = Character.forDigit (val % 10, 10);
        return new String (chars);
    }

    /**
     * Uses a two-digit year, so 12340506 gives 060534.
     */
    public String getDDMMYY()
    {
        int val = 100_00_00_00 + getInt();
        char[] chars = new char[6];
        chars[0] = Character.forDigit ((val / 10) % 10, 10);
        chars[1] = Character.forDigit (val % 10, 10);
        chars[2] = Character.forDigit ((val / 1000) % 10, 10);
        chars[3] = Character.forDigit ((val / 100) % 10, 10);
        chars[4] = Character.forDigit ((val / 10_00_00) % 10, 10);
        chars[5] = Character.forDigit ((val / 1_00_00) % 10, 10);
        return new String (chars);
    }

    /**
     * Leaves the day unpadded and names the month, as in 6 de Mayo de 1234; a month field outside
     * 1..12 throws ArrayIndexOutOfBoundsException.
     */
    public String getTextoFormal()
    {
        int val = getInt();
        int yyyy = (val / 10000);
        int mm = (val / 100) % 100;
        int dd = val % 100;
        return "" + dd + " de " + MONTH_NAMES[mm-1] + " de " + yyyy;
    }

    public int getAnyo() {return getInt() / 10000;}
    /**
     * Removes the year part and then divides: 12340506 - 12340000 = 506, and 506 / 100 = 5.
     */
    public int getMes() {int val = getInt(); return (val - (val/10000)*10000) / 100;}
    public int getDia() {int val = getInt(); return val - (val/100)*100;}

    /**
     * Null and XDate pass through unchanged; any type other than Date, Integer or String fails the
     * final cast with ClassCastException.
     */
    public static XDate get (Object value)
    {
        if (value == null || value instanceof XDate) return (XDate)value;
        else if (value instanceof java.util.Date) return new XDate ((java.util.Date)value);
        else if (value instanceof Integer) return new XDate ((int)value);
        else return new XDate ((String)value);
    }

    /** Número de días que trascurren desde fecha1 hasta fecha2.
     Lanza IllegalArgumentException si fecha1 es posterior a fecha2. */

    public static int getElapsedDays (XDate fecha1, XDate fecha2)
    {
        if (fecha1.compareTo(fecha2) > 0) throw new IllegalArgumentException();

        GregorianCalendar gc = new GregorianCalendar();
        // Calendar.setTime calls getTime, which computes and caches the local-midnight millis.
        gc.setTime(fecha2);
        int diaF2 =  gc.get (GregorianCalendar.DAY_OF_YEAR);
        int anoF2 = gc.get (GregorianCalendar.YEAR);

        gc.setTime(fecha1);
        int diaF1 =  gc.get (GregorianCalendar.DAY_OF_YEAR);
        int anoF1 = gc.get (GregorianCalendar.YEAR);

        if (anoF1 == anoF2)
            return diaF2 - diaF1;
        else {
            // Counts the days left in fecha1's year plus fecha2's day of year; gc still holds
            // fecha1, so its year length is used. For example, day 365 of a 365-day year to day 1
            // of the next year gives 0 + 1 = 1.
            int dias = (gc.getActualMaximum (GregorianCalendar.DAY_OF_YEAR) - diaF1) + diaF2;
            // Adds the full length of each year strictly between the two; gc is advanced before
            // measuring, so the first year added is anoF1 + 1.
            for (int ano = anoF1+1; ano < anoF2; ++ano) {
                gc.add (GregorianCalendar.YEAR, 1);
                dias += gc.getActualMaximum (GregorianCalendar.DAY_OF_YEAR);
            }
            return dias;
        }
    }

    public static XDate getAnyoAnterior (XDate value)
    {
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime (value);
        int diaActual = gc.get (Calendar.DATE);
        int ultimoDia = gc.getActualMaximum (Calendar.DATE);
        gc.add (Calendar.YEAR, -1);
        // A last-of-month date stays last-of-month, so 28 February in the year after a leap year
        // becomes 29 February of the leap year; other days keep their number, clamped by the
        // calendar if needed.
        if (diaActual == ultimoDia) {
            int dia = gc.getActualMaximum (Calendar.DATE);
            gc.set (Calendar.DATE, dia);
        }

        return new XDate (gc);
    }

    /**
     * The calendar carries over month and year boundaries, so the first day of a month becomes the
     * last day of the previous one.
     */
    public static XDate getFechaMenosUnDia (XDate fecha)
    {
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime (fecha);
        gc.add (Calendar.DATE, -1);
        return new XDate (gc);
    }

    @Override public int hashCode() {return dateValue;}
    @Override public boolean equals (Object obj) {return obj instanceof XDate && dateValue == ((XDate)obj).dateValue;}
    /**
     * Casts the argument to XDate, so comparing with a plain java.util.Date throws
     * ClassCastException.
     */
    @Override public int compareTo (java.util.Date date) {return Integer.compare (dateValue, ((XDate)date).dateValue);}

    /**
     * Takes a zero-based index 0..11, unlike getMes(), which returns 1..12.
     */
    public static String getMes (int mes) {return MONTH_NAMES[mes];}

    /** Plugin que crea una nueva instancia de XDate con la fecha calendario actual. */

    public static final CurrentSupplier CURRENT = ()->new XDate();
}
