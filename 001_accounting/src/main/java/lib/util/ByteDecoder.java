package lib.util;

/** Decodifica las claves y textos que se guardan como bytes (PARKEYSTORE.PASSWD, PARIVA.MAILPASS,
 PARPERSONAL.MAILPASS).
 Regla: un byte por carácter en el juego de caracteres de la aplicación, el mismo que usan
 {@link Md5Util#md5OfString} al pasar una clave a bytes y PdfGraphics al escribir texto: Latin-1
 con el símbolo del euro en 0x80. Cada byte b es el carácter (b &amp; 0xFF), salvo 0x80 que es '€'.
 Un valor null (clave no guardada) devuelve null. */

public final class ByteDecoder {
    private ByteDecoder() {}

    public static String decode (byte[] bytes)
    {
        if (bytes == null) return null;
        char[] chars = new char[bytes.length];
        for (int i = 0; i < bytes.length; ++i) {
            int b = bytes[i] & 0xFF;
            chars[i] = b == 0x80 ? '\u20ac' : (char) b;
        }
        return new String (chars);
    }
}
