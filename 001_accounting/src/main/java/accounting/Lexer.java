/*
 * Splits a selector string into tokens for the parser, one per call to nextToken, after setInput
 * has set the text and reset the read position to zero. Each call skips whitespace and chooses the
 * token kind from its first character: names and keywords, numbers, quoted strings or operators.
 * The read position is the only state shared between calls, and getPosition exposes it.
 */
package accounting;

import java.math.BigDecimal;
import java.util.HashMap;

/**
 * Analizador léxico de SelectorParser. El tipo de cada token es el número que comprueba el parser:
 * las palabras clave van numeradas por orden alfabético (su posición en WORDS, "-" son los
 * números de otros tokens); nombres, literales y operadores tienen las constantes de abajo.
 */
final class Lexer {
	static final int ERROR = 0, BOOLEAN = 13, STRING = 15, COMMA = 20, CLOSE = 32, OPEN = 49,
			MULOP = 58, NAME = 60, INTEGER = 63, DECIMAL = 64, PARAM = 68, RELOP = 75, ADDOP = 88, END = 103;
	private static final String WORDS = "- ADD ALL ALTER AND - ARRAY AS ASC AVG"
			+ " BIGINT BINARY BIT - BY - CALL CASCADE CHAR CHECKPOINT - COMMENT COMMIT COUNT CREATE"
			+ " DATABASE DATE DECIMAL DEFAULT DELETE DESC DISTINCT - DROP EXCLUSIVE - FOREIGN FROM GET GRANT GROUP"
			+ " HAVING - - IN INDEX INSERT INTEGER INTO - IS KEY LIKE LOCK LONG MAX MIN MODE - NCHAR"
			+ " - NOT NULL - - ON OR ORDER - PRIMARY PRIVILEGES PROCEDURE PUBLIC - REFERENCES - REVOKE ROLLBACK"
			+ " SAVEPOINT SCHEMA SCRIPT SELECT - SET SHARED SMALLINT STRUCT SUM - TABLE TIME TIMESTAMP TINYINT TO"
			+ " - - - UNIQUE UPDATE USER VALUES VIEW WHERE";
	private static final HashMap<String, Integer> KEYWORDS = new HashMap<>();

	static {
		// A keyword's type is its index in this split, so ADD is 1 and ALL is 2; the "-" slots
		// give no word and keep their numbers free for the constants above.
		String[] words = WORDS.split(" ");
		for (int type = 0; type < words.length; type++)
			if (!words[type].equals("-")) KEYWORDS.put(words[type], type);
		// TRUE and FALSE are not in WORDS; they map to BOOLEAN, and their value comes from
		// Boolean.valueOf, which ignores case.
		KEYWORDS.put("TRUE", BOOLEAN);
		KEYWORDS.put("FALSE", BOOLEAN);
	}

	private String input;
	private int position;

	void setInput(String input) {
		this.input = input;
		position = 0;
	}

	/** @return la posición en el texto justo detrás del último token leído */
	int getPosition() {
		return position;
	}

	Token nextToken() {
		while (position < input.length() && Character.isWhitespace(input.charAt(position))) position++;
		int start = position;
		// Once the input is used up, every further call returns END with empty text.
		if (start == input.length()) return new Token(END, null, "");
		char c = input.charAt(position++);
		int type;
		Object value = null;
		if (Character.isLetter(c) || c == '_' || c == '#') {
			while (position < input.length() && isNamePart(input.charAt(position))) position++;
			String word = input.substring(start, position);
			// Keywords match in any case, but the value keeps the spelling found in the input.
			type = KEYWORDS.getOrDefault(word.toUpperCase(), NAME);
			value = type == BOOLEAN ? Boolean.valueOf(word) : word;
		} else if (Character.isDigit(c)) {
			skipDigits();
			// A '.' only continues the number when a digit follows it, so "12." gives INTEGER 12
			// and then an ERROR token for the '.'.
			if (position + 1 < input.length() && input.charAt(position) == '.'
					&& Character.isDigit(input.charAt(position + 1))) {
				position++;
				skipDigits();
			}
			String number = input.substring(start, position);
			// Fewer than ten characters always fits an int: 999999999 is INTEGER, while 1234567890
			// becomes a BigDecimal DECIMAL.
			type = number.indexOf('.') < 0 && number.length() < 10 ? INTEGER : DECIMAL;
			value = type == INTEGER ? Integer.valueOf(number) : new BigDecimal(number);
		} else if (c == '\'') {
			value = readString();
			// An unclosed literal leaves the position at the end of the input and yields ERROR.
			type = value == null ? ERROR : STRING;
		} else {
			switch (c) {
			case ',': type = COMMA; break;
			case '(': type = OPEN; break;
			case ')': type = CLOSE; break;
			case '?': type = PARAM; break;
			case '+': case '-': type = ADDOP; break;
			case '/': type = MULOP; break;
			case '*': type = match('=') ? RELOP : MULOP; break; // *= es la reunión externa
			case '=': type = RELOP; break;
			// This accepts "<", "<=" and "<>".
			case '<': type = RELOP; if (!match('=')) match('>'); break;
			case '>': type = RELOP; match('='); break;
			case '!': type = match('=') ? RELOP : ERROR; break;
			default: type = ERROR;
			}
		}
		// The token text is the raw slice of input, so a string token keeps its quotes.
		return new Token(type, value, input.substring(start, position));
	}

	private static boolean isNamePart(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '#' || c == '.';
	}

	private void skipDigits() {
		while (position < input.length() && Character.isDigit(input.charAt(position))) position++;
	}

	private boolean match(char c) {
		if (position < input.length() && input.charAt(position) == c) {
			position++;
			return true;
		}
		return false;
	}

	/** Lee un literal entre comillas simples ('' es una comilla); null si no se cierra. */
	private String readString() {
		StringBuilder sb = new StringBuilder();
		// A doubled quote inside the literal stays as one quote, so 'it''s' reads as it's.
		while (position < input.length()) {
			char c = input.charAt(position++);
			if (c != '\'')
				sb.append(c);
			else if (match('\''))
				sb.append(c);
			else
				return sb.toString();
		}
		return null;
	}
}
