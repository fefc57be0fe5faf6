package accounting;

/** Texto de la base de datos preparado para un e-mail HTML: caracteres especiales como entidades y saltos de línea como &lt;br&gt;. */
final class TextSanitizer {

	private TextSanitizer() {
	}

	static String clean(String text) {
		if (text == null)
			return null;
		StringBuilder b = new StringBuilder(text.length());
		for (char c : text.toCharArray())
			switch (c) {
				case '&' -> b.append("&amp;");
				case '<' -> b.append("&lt;");
				case '>' -> b.append("&gt;");
				case '"' -> b.append("&quot;");
				case '\'' -> b.append("&#39;");
				case '\n' -> b.append("<br>\n");
				case '\r' -> { }
				default -> b.append(c);
			}
		return b.toString();
	}
}
