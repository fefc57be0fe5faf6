package lib.util;

import java.math.BigDecimal;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

/** Métodos que devuelven una cadena de texto. */

public final class TextUtil {
    /** Conversión a String de un valor. */

    public static String toText (Object value)
    {
        if (value == null)
            return null;
        else if (value instanceof BigDecimal)
            return formatDecimal ((BigDecimal)value, true);
        else if (value instanceof XDate)
            return ((XDate)value).getDMY();
        else if (value instanceof XTime)
            return ((XTime)value).getHM();
        else
            return value.toString();
    }

    /** Devuelve un BigDecimal convertido a String con separador de miles y sin ceros decimales al final. */

    public static String formatDecimal (BigDecimal decimal, boolean dot)
    {
        String text = decimal.toString();
        char milesSeparator = (dot ? '.' : ',');
        char decimalSeparator = (dot ? ',' : '.');
        int dotOffset = text.indexOf ('.');
        String partEnt = (dotOffset == -1 ? text : text.substring (0, dotOffset));
        StringBuilder partDecim = (dotOffset == -1 ? null : new StringBuilder (text.substring (dotOffset + 1)));
        while (partDecim != null && partDecim.length() > 0 && partDecim.charAt (partDecim.length()-1) == '0')
            partDecim.deleteCharAt (partDecim.length() - 1);
        if (partDecim != null && partDecim.length() == 0) partDecim = null;
        
        StringBuilder sb = new StringBuilder();
        int len = partEnt.length();
        for (int i = 0; i < len; ++i) {
            char c = partEnt.charAt (len - i - 1);
            if (i > 0 && i % 3 == 0 && c != '-') sb.insert (0, milesSeparator);
            sb.insert (0, c);
        }
        
        if (partDecim != null) {
            sb.append (decimalSeparator);
            sb.append (partDecim);
        }
        return sb.toString();
    }

    public static String withSuffix (Object value, String suff)
    {
        String text = toText (value);
        return text == null ? null : text + " " + suff;
    }

    /** Convierte una cadena de tipo CSV en un vector de String. */

    public static String[] splitCsv (String line)
    {
        if (line == null) return new String[0];
        StringTokenizer st = new StringTokenizer (line, ",");
        String[] array = new String[st.countTokens()];
        for (int i = 0; i < array.length; ++i) array[i] = st.nextToken().trim();
        if (st.hasMoreTokens()) throw new AssertionError();
        return array;
    }

    public static String joinCsv (String[] tokens)
    {
        if (tokens.length == 0) return "";
        else {
            StringBuilder sb = new StringBuilder();
            for (String t : tokens) sb.append (t).append (',');
            sb.setLength (sb.length() - 1);
            return sb.toString();
        }
    }

    /** Agrupa en una cadena de tipo CSV los elementos existentes en una colección. */

    public static String joinCollection (Collection<String> coll)
    {
        if (coll.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (String t : coll) sb.append(t).append(',');
        sb.setLength (sb.length() - 1);
        return sb.toString();
    }

    /** Agrupa en una cadena de tipo CSV los elementos existentes en una colección salvo los especificados.
     @param coll una colección de textos.
     @param except los textos a excluir. */

    public static String joinExcluding (Collection<String> coll, String... except)
    {
        Set<String> set = new HashSet<>(Arrays.asList(except));
        StringBuilder sb = new StringBuilder();

        for (String t : coll) {
            if (!set.contains(t))
                sb.append(t).append(',');
        }

        if (sb.length() == 0) return "";
        sb.setLength (sb.length() - 1);
        return sb.toString();
    }

    /** Elimina el carácter Ascii 0x0B, reemplaza comillas tipográficas por sus equivalentes Ascii
     y elimina los demás caracteres fuera de Latin-1 salvo el símbolo del euro.
     @param text cadena original.
     @param lineBreaks mantener los caracteres newline o sustituirlos por blancos. */

    public static String normalizePunctuation (String text, boolean lineBreaks)
    {
        int len = text.length();
        StringBuilder sb = new StringBuilder (len);

        for (int i = 0; i < len; ++i) {
            char ch = text.charAt(i);

            if ((ch & 0xFF00) == 0) {
                if (ch != 0x0B)
                    sb.append (lineBreaks || ch != '\n' ? ch : ' ');
            }
            else {
                switch (ch) {
                    case '\u201A': sb.append (','); break;
                    case '\u2018':
                    case '\u2019':
                    case '\u201B':
                    case '\u2032': sb.append ('\''); break;
                    case '\u201C':
                    case '\u201D':
                    case '\u201F':
                    case '\u2033': sb.append ('"'); break;
                    case '\u20AC': sb.append (ch);
                    default:
                }
            }
        }

        return sb.toString();
    }

    /** Elimina blancos al principio y al final.
     @param text cadena original. */

    public static String trimWhitespace (String text)
    {
        int ini = 0;
        int fin = text.length() - 1;
        while (ini <= fin && Character.isWhitespace (text.charAt (ini))) ++ini;
        while (ini <= fin && Character.isWhitespace (text.charAt (fin))) --fin;
        return text.substring (ini, fin+1);
    }

    /** Normaliza una cadena a la forma NFC.
     @param text cadena original. */

    public static String normalizeNfc (String text) {return Normalizer.normalize (text, Normalizer.Form.NFC);}

    /** Convierte un vector de byte a cadena hexadecimal. */

    public static String toHex (byte[] bytes)
    {
        StringBuilder sb = new StringBuilder (bytes.length * 2);

        for (byte b : bytes) {
            String hexStr = Integer.toHexString (b & 0xFF).toUpperCase();
            int nDigits = hexStr.length();
            if (nDigits == 1)
                sb.append ('0');
            else if (nDigits != 2)
                throw new AssertionError();
            sb.append (hexStr);
        }
        return sb.toString();
    }
}
