package accounting;

import java.math.BigInteger;

/** Comprobación de cuentas bancarias: IBAN (módulo 97) y dígitos de control de la cuenta española (CCC). */
final class AccountCheck {
	private static final int[] WEIGHTS = {1, 2, 4, 8, 5, 10, 9, 7, 3, 6};

	private AccountCheck() {
	}

	/** iban es el IBAN completo o sólo su prefijo (país y control) con la cuenta en sus cuatro partes. */
	static boolean isValid(String iban, String entity, String office, String control, String account) {
		if (iban != null && iban.trim().length() > 4)
			return isValidIban(iban);
		if (entity == null || office == null || control == null || account == null)
			return false;
		String ccc = entity + office + control + account;
		if (!ccc.matches("\\d{20}") || !control.equals(digit("00" + entity + office) + "" + digit(account)))
			return false;
		return iban == null || iban.isBlank() || isValidIban(iban.trim() + ccc);
	}

	private static int digit(String digits) {
		int sum = 0;
		for (int i = 0; i < 10; i++)
			sum += (digits.charAt(i) - '0') * WEIGHTS[i];
		int d = 11 - sum % 11;
		return d == 11 ? 0 : d == 10 ? 1 : d;
	}

	private static boolean isValidIban(String iban) {
		String s = iban.replace(" ", "").toUpperCase();
		if (!s.matches("[A-Z]{2}\\d{2}[A-Z0-9]{1,30}"))
			return false;
		StringBuilder number = new StringBuilder();
		for (char c : (s.substring(4) + s.substring(0, 4)).toCharArray())
			number.append(Character.digit(c, 36));
		return new BigInteger(number.toString()).mod(BigInteger.valueOf(97)).intValue() == 1;
	}
}
