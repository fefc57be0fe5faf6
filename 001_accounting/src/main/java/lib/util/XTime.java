/*
 * Holds a time of day packed into one int as HHMMSSmmm (hour*10_000_000 + minute*100_000 +
 * second*1_000 + millis), built from epoch millis, calendars, Dates, ints or "HH:MM"/"HH:MM:SS"
 * text. Every constructor ends in checkRange, which rejects values outside 0..INT_MAX_VALUE and
 * stores the matching epoch millis in the Time superclass through super.setTime, because the
 * public setTime throws. Equality, hashing and ordering use only the packed int, and the text
 * forms are cut from it digit by digit.
 */
package lib.util;

import java.sql.Time;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/** Hora con formato HHMMSSmmm.
 Una instancia no tiene mutadores y por tanto es una clase inmutable.
 Las horas están comprendidas entre 0 y 23 horas. Invocar setTime
 resulta en UnsupportedOperationException. */

public final class XTime extends Time {
    /**
     * Packed value; for example 17:30:05.250 is 173005250.
     */
    private final int timeValue;

    public static final int INT_MAX_VALUE = 23_59_59_999;
    
    public XTime() {this(new GregorianCalendar());}
    public XTime (long time) {this(time, new GregorianCalendar());}
    public XTime (long time, TimeZone tz) {this(time, new GregorianCalendar(tz));}

    /**
     * The calendar reads the millis in its own time zone, so the packed value is the wall-clock
     * time in that zone.
     */
    private XTime (long time, GregorianCalendar gc)
    {
        super(0);
        gc.setTimeInMillis(time);
        this.timeValue = fromCalendar(gc);
        checkRange();
    }

    /**
     * Takes an already packed value; only the overall range 0..INT_MAX_VALUE is checked here.
     */
    public XTime (int value)
    {
        super(0);
        this.timeValue = value;
        checkRange();
    }

    /** Crea una hora entre 0 y 23 horas. */
    
    public XTime (int hora, int minuto)
    {
        // The field checks must follow this() because delegation comes first; (25, 0) gives
        // 250000000, which checkRange already rejects, while (10, 75) gives 107500000, which
        // passes checkRange and is caught by the minute check.
        this(hora * 10000000 + minuto * 100000);
        if (hora < 0 || hora > 23) throw new IllegalArgumentException ("Hora fuera de rango: " + hora);
        if (minuto < 0 || minuto > 59) throw new IllegalArgumentException ("Minuto fuera de rango: " + minuto);
    }

    public XTime (Date t) {this(t.getTime());}

    public XTime (GregorianCalendar value)
    {
        super(0);
        this.timeValue = fromCalendar (value);
        checkRange();
    }

    public XTime (String value) {this(parseTime(value));}

    private int fromCalendar (GregorianCalendar gc)
    {
        return gc.get (Calendar.HOUR_OF_DAY)*10_000_000 +
               gc.get (Calendar.MINUTE)*100_000 +
               gc.get (Calendar.SECOND)*1_000 + gc.get (Calendar.MILLISECOND);
    }

    private void checkRange()
    {
        if (timeValue < 0 || timeValue > INT_MAX_VALUE) throw new IllegalArgumentException ("Hora errónea: " + timeValue);
        // Keeps the inherited millis in step with timeValue, since the overridden setTime cannot
        // be used.
        super.setTime (toMillis());
    }

    @Override public long getTime()
    {
        long time = super.getTime();
        // A stored 0 is taken as not yet set and recomputed from timeValue.
        if (time == 0) super.setTime(time = toMillis());
        return time;
    }

    private long toMillis()
    {
        // Splits the packed int; 173005250 gives 17, 30, 5 and 250.
        int hora = timeValue / 10_000_000;
        int minuto = (timeValue / 100_000) % 100;
        int segundo = (timeValue / 1000) % 100;
        int milis = timeValue % 1000;

        GregorianCalendar gc = new GregorianCalendar();
        // After clear the date fields fall back to 1 January 1970 in the default zone, so the
        // result is that day at the given local time.
        gc.clear();
        gc.set (Calendar.HOUR_OF_DAY, hora);
        gc.set (Calendar.MINUTE, minuto);
        gc.set (Calendar.SECOND, segundo);
        gc.set (Calendar.MILLISECOND, milis);
        return gc.getTimeInMillis();
    }

    private static int parseTime (String value)
    {
        try {
            // Accepts "HH:MM" or "HH:MM:SS"; the separators at positions 2 and 5 may be any
            // non-digit, so "08.15" yields 81500000, and milliseconds are always zero.
            if (value.length() != 5 && value.length() != 8)
                throw new IllegalArgumentException ("Hora errónea: " + value);

            if (Character.isDigit (value.charAt(2)))
                throw new IllegalArgumentException ("Hora errónea: " + value);

            int hora = Integer.parseInt (value.substring (0, 2));
            int minuto = Integer.parseInt (value.substring (3, 5));
            int segundo = 0;

            if (value.length() == 8) {
                if (Character.isDigit (value.charAt(5)))
                    throw new IllegalArgumentException ("Hora errónea: " + value);

                segundo = Integer.parseInt (value.substring (6, 8));
            }

            if (hora < 0 || hora > 23 || minuto < 0 || minuto > 59 || segundo < 0 || segundo > 59)
                throw new IllegalArgumentException ("Hora errónea: " + value);

            return hora*10_000_000 + minuto*100_000 + segundo*1_000;
        }
        catch (NumberFormatException ex) {throw new IllegalArgumentException("Hora errónea: " + value);}
    }

    @Override public void setTime (long time) {throw new UnsupportedOperationException ();}

    public int getInt() {return timeValue;}
    /**
     * Adding 1_000_000_000 and dropping the leading '1' zero-pads to nine digits; 81500000 becomes
     * "081500000".
     */
    public String getIntString() {return Integer.toString (1_000_000_000 + getInt()).substring (1);}

    public static XTime get (Object value)
    {
        // Null is returned as is; any type other than XTime, Date or Integer is cast to String, so
        // other types throw ClassCastException.
        if (value == null || value instanceof XTime) return (XTime)value;
        else if (value instanceof Date) return new XTime ((Date)value);
        else if (value instanceof Integer) return new XTime ((int)value);
        else return new XTime ((String)value);
    }

    @Override
    public String toString()
    {
        // The added 1_000_000_000 keeps leading zeros; 81500000 becomes 1081500000 and prints
        // "08:15:00", with milliseconds dropped.
        int val = 10_00_00_00_00 + getInt();
        char[] chars = new char[8];
        chars[0] = Character.forDigit ((val / 1_00_00_00_00) % 10, 10);
        chars[1] = Character.forDigit ((val / 10_000_000) % 10, 10);
        chars[2] = ':';
        chars[3] = Character.forDigit ((val / 1_000_000) % 10, 10);
        chars[4] = Character.forDigit ((val / 100_000) % 10, 10);
        chars[5] = ':';
        chars[6] = Character.forDigit ((val / 10_000) % 10, 10);
        chars[7] = Character.forDigit ((val / 1_000) % 10, 10);
        return new String (chars);
    }

    public String getHM()
    {
        int val = 10_00_00_00_00 + getInt();
        char[] chars = new char[5];
        chars[0] = Character.forDigit ((val / 1_00_00_00_00) % 10, 10);
        chars[1] = Character.forDigit ((val / 10_000_000) % 10, 10);
        chars[2] = ':';
        chars[3] = Character.forDigit ((val / 1_000_000) % 10, 10);
        chars[4] = Character.forDigit ((val / 100_000) % 10, 10);
        return new String (chars);
    }

    public int getHora() {return timeValue / 10_000_000;}
    /**
     * Minute is the HHMM prefix minus hour*100; for 173005250, 1730 - 1700 = 30.
     */
    public int getMinuto() {return (timeValue / 100_000) - ((timeValue / 10_000_000) * 100);}
    public int getSegundo() {return (timeValue / 1000) - ((timeValue / 100_000) * 100);}

    @Override public int hashCode() {return timeValue;}
    @Override public boolean equals (Object obj) {return obj instanceof XTime && timeValue == ((XTime)obj).timeValue;}
    /**
     * The argument is cast to XTime, so comparing with a plain Date throws ClassCastException.
     */
    @Override public int compareTo (Date time) {return Integer.compare (timeValue, ((XTime)time).timeValue);}

    /** Plugin que crea una nueva instancia de XTime con la hora actual. */

    public static final CurrentSupplier CURRENT = ()->new XTime();

    /**
     * Prints round trips through the int and text forms; the last call passes Integer 173015000,
     * printed as "17:30:15".
     */
    public static void main (String[] args)
    {
        XTime timeA = new XTime();

        System.out.println (timeA);
        System.out.println (new XTime (timeA));
        System.out.println (timeA.getHM());
        System.out.println (timeA.getInt());

        System.out.println (new XTime (timeA.getInt()));
        System.out.println (new XTime (timeA.getHM()));

        System.out.println (new XTime (timeA.getHM() + ":59"));

        System.out.println ("   Hora: " + timeA.getHora());
        System.out.println (" Minuto: " + timeA.getMinuto());
        System.out.println ("Segundo: " + timeA.getSegundo());

        System.out.println (XTime.get (173_01_50_00));
    }
}
