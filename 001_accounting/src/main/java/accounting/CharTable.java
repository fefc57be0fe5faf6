package accounting;

import java.nio.charset.Charset;

/** Tabla de caracteres de los archivos de texto de MS-DOS (página de códigos 850). */
final class CharTable {

	private static final char[] chars = new char[256];

	static {
		byte[] bytes = new byte[256];
		for (int i = 0; i < 256; i++)
			bytes[i] = (byte) i;
		new String(bytes, Charset.forName("IBM850")).getChars(0, 256, chars, 0);
	}

	private CharTable() {
	}

	/** El carácter del byte leído del archivo. */
	static char toChar(int value) {
		return chars[value & 0xFF];
	}
}
