package accounting;

import java.nio.charset.StandardCharsets;

/**
 * CRC-8 de TicketBAI (polinomio x^8+x^2+x+1, valor inicial 0) del código TBAI y del URL del QR,
 * escrito con tres cifras decimales.
 */
final class CrcCalculator {

	private CrcCalculator() {
	}

	static String calculate(String text) {
		int crc = 0;
		for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
			crc ^= b & 0xFF;
			for (int i = 0; i < 8; i++)
				crc = (crc & 0x80) != 0 ? (crc << 1 ^ 0x07) & 0xFF : crc << 1 & 0xFF;
		}
		return String.format("%03d", crc);
	}
}
