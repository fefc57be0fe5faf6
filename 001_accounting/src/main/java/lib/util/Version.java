package lib.util;

/** Número de versión con partes separadas por puntos ("8.4.10"). Se ordena parte a parte
 numéricamente; una parte que falta cuenta como 0 ("8" va antes de "8.0.1" y equivale a "8.0").
 De cada parte solo cuentan los dígitos iniciales ("17-ea" es 17). */

public class Version implements Comparable<Version> {
    private final String text;
    private final int[] parts;

    public Version (String text)
    {
        this.text = text;
        String[] items = text.trim().split ("\\.");
        parts = new int[items.length];
        for (int i = 0; i < items.length; ++i) {
            String item = items[i];
            int end = 0;
            while (end < item.length() && Character.isDigit (item.charAt (end))) ++end;
            parts[i] = end == 0 ? 0 : Integer.parseInt (item.substring (0, end));
        }
    }

    public static int compare (String a, String b) {return new Version (a).compareTo (new Version (b));}

    @Override
    public int compareTo (Version other)
    {
        int n = Math.max (parts.length, other.parts.length);
        for (int i = 0; i < n; ++i) {
            int c = Integer.compare (i < parts.length ? parts[i] : 0, i < other.parts.length ? other.parts[i] : 0);
            if (c != 0) return c;
        }
        return 0;
    }

    @Override public boolean equals (Object obj) {return obj instanceof Version && compareTo ((Version) obj) == 0;}

    @Override
    public int hashCode()
    {
        int n = parts.length;
        while (n > 0 && parts[n-1] == 0) --n;
        int h = 0;
        for (int i = 0; i < n; ++i) h = h * 31 + parts[i];
        return h;
    }

    @Override public String toString() {return text;}
}
