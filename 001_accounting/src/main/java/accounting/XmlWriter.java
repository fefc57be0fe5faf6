package accounting;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Escritura de un archivo XML según la norma ISO 20022, para los modelos {@code pain.008.001.02} y
 * {@code pain.001.001.03}.
 */
public class XmlWriter implements AutoCloseable {

    /** Where to place the processed output. */
    private OutputStream out;

    /** Buffer para el texto con las sustituciones aplicadas. */
    private StringBuilder auxil = new StringBuilder();

    /** Las etiquetas XML abiertas por el momento. */
    private java.util.ArrayDeque tagStack = new java.util.ArrayDeque();

    /** Constructor privado; véanse los métodos de creación. */
    private XmlWriter (File fileName) throws FileNotFoundException {
        // The output is written one byte per char, so tag names and all text must stay within
        // 0–0xFF. escapeXml guarantees this for values.
        this.out = new BufferedOutputStream(new FileOutputStream(fileName));
    }

    /** Crea una nueva instancia de la clase que implementa la escritura de un archivo XML con el modelo
     * {@code pain.008.001.02}.
     * @param exportName El archivo en que se ha de escribir.
     * @throws IOException Ocurre un error al escribir el archivo.
     */
    static public XmlWriter openDirectDebitFile (File exportName) throws IOException {
        XmlWriter out = new XmlWriter(exportName);
        out.writeRaw("<?xml version=\"1.0\" ");
        // Only the direct-debit header declares standalone="no".
        out.writeRaw("encoding=\"UTF-8\" standalone=\"no\"?>");
        out.writeRaw("<Document ");
        out.writeRaw("xmlns=\"urn:iso:std:iso:20022:tech:xsd:pain.008.001.02\">");
        return out;
    }

    /** Crea una nueva instancia de la clase que implementa la escritura de un archivo XML con el modelo
     * {@code pain.001.001.03}.
     * @param fileName El archivo en que se ha de escribir.
     * @throws IOException Ocurre un error al escribir el archivo.
     */
    static public XmlWriter openTransferFile (File fileName) throws IOException {
        XmlWriter out = new XmlWriter(fileName);
        out.writeRaw("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        out.writeRaw("<Document ");
        out.writeRaw("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ");
        out.writeRaw("xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" ");
        out.writeRaw("xmlns=\"urn:iso:std:iso:20022:tech:xsd:pain.001.001.03\">");
        return out;
    }

    /** Escribe la etiqueta que abre un elemento.
     * @param tagName El identificador de la etiqueta.
     * @throws IOException Ocurre un error al escribir el archivo.
     */
    public void openTag (String tagName) throws IOException {
        // Every openTag needs a matching closeTag in reverse order. close() does not check for
        // tags left open.
        this.tagStack.push(tagName);
        this.writeRaw("<" + tagName + ">");
    }

    /** Escribe la etiqueta que cierra el último elemento abierto.
     * @param tagName El identificador de la etiqueta.
     * @throws IOException Ocurre un error al escribir el archivo.
     */
    public void closeTag (String tagName) throws IOException {
        // The tag is popped before the check. An empty stack makes pop throw
        // NoSuchElementException.
        if (!tagName.equals(this.tagStack.pop()))
            throw new AssertionError();
        this.writeRaw("</" + tagName + ">");
    }

    /** Establece el valor de un elemento dentro del documento.
     * @param spec La descripción del campo.
     * @param value El valor del campo.
     * @throws IOException Ocurre un error al escribir el archivo.
     */
    public void writeElement (String spec, String value) throws IOException {
        // spec may carry attributes after its first space. For example, "InstdAmt Ccy=\"EUR\"" is
        // closed with "</InstdAmt>". spec itself is written without escaping.
        this.writeRaw("<" + spec + ">");
        this.writeRaw(escapeXml(value));
        int i = spec.indexOf(' ');
        if (i == -1)
            this.writeRaw("</" + spec + ">");
        else
            this.writeRaw("</" + spec.substring(0, i) + ">");
    }

    private void writeRaw (String data) throws IOException {
        // OutputStream.write(int) keeps only the low 8 bits of each char.
        for (int i = 0, len = data.length(); i < len; i++)
            out.write(data.charAt(i));
    }

    /** Sustituye los caracteres prohibidos en un texto en sus equivalentes entidades XML. Los acentos y la ñ se sustituyen
     * por eliminación del diacrítico.
     * @param xml La cadena a la que se ha de aplicar el tratamiento.
     * @return El XML resultante, con las equivalencias aplicadas.
     */
    private String escapeXml (String xml) {
        // The buffer is shared by the whole instance, so one writer must not be used from two
        // threads at once.
        this.auxil.setLength(0);
        for (int i = 0, len = xml.length(); i < len; i++) {
            char c = xml.charAt(i);
            // Chars above 0xFF must be reduced before indexing the 256-entry table. Typographic
            // quotes and primes become ASCII quotes, the low-9 quote becomes a comma, and anything
            // else becomes 0 and is dropped.
            if ((c & 0xFF00) != 0) {
                switch (c) {
                    case '\u2018':
                    case '\u2019':
                    case '\u201B':
                    case '\u2032':
                        c = '\'';
                        break;
                    case '\u201C':
                    case '\u201D':
                    case '\u201F':
                    case '\u2033':
                        c = '\"';
                        break;
                    case '\u201A':
                        c = ',';
                        break;
                    default:
                        c = 0;
                }
            }
            // Lookup happens first, then the five XML specials become entities. For example, "Peña
            // & Cía" becomes "Pena &amp; Cia".
            switch (escapeTable[c]) {
                case '"':
                    auxil.append("&quot;");
                    break;
                case '&':
                    auxil.append("&amp;");
                    break;
                case '\'':
                    auxil.append("&apos;");
                    break;
                case '<':
                    auxil.append("&lt;");
                    break;
                case '>':
                    auxil.append("&gt;");
                    break;
                case 0: ;
                    break;
                default:
                    auxil.append(escapeTable[c]);
            }
        }
        return auxil.toString();
    }

    /** Cierra el documento.
     * @throws IOException Ocurre un error al escribir el archivo.
     */
    public void close () throws IOException {
        // Only </Document> is written here; open tags are not closed. Closing the stream flushes
        // the buffer.
        this.writeRaw("</Document>");
        out.close();
    }

    /** Tabla de conversión de los caracteres Latin-1 a los admitidos; '\0' indica que el carácter se
     * descarta. */
    private static final char[] escapeTable = new char[256];

    static {
        // Anything not listed below is dropped, for example '@', '_', '!' and 'ä'.
        for (int i = 0; i < escapeTable.length; i++)
            escapeTable[i] = '\0';

        for (char c = '0'; c <= '9'; c++)
            escapeTable[c] = c;
        // Latin-1 letters map to their base letter by code point. Only grave and acute accents,
        // Ü/ü, Ç and Ñ are covered, so 'â' is dropped.
        escapeTable[0xC0] = escapeTable[0xC1] = escapeTable['A'] = 'A';
        escapeTable[0xE0] = escapeTable[0xE1] = escapeTable['a'] = 'a';
        escapeTable['B'] = 'B';
        escapeTable['b'] = 'b';
        escapeTable['C'] = escapeTable[0xC7] = 'C'; // Ç
        escapeTable['c'] = escapeTable[0xE7] = 'c'; // ç
        escapeTable['D'] = 'D';
        escapeTable['d'] = 'd';
        escapeTable['E'] = escapeTable[0xC8] = escapeTable[0xC9] = 'E';
        escapeTable['e'] = escapeTable[0xE8] = escapeTable[0xE9] = 'e';
        escapeTable['F'] = 'F';
        escapeTable['f'] = 'f';
        escapeTable['G'] = 'G';
        escapeTable['g'] = 'g';
        escapeTable['H'] = 'H';
        escapeTable['h'] = 'h';
        escapeTable['I'] = escapeTable[0xCC] = escapeTable[0xCD] = 'I';
        escapeTable['i'] = escapeTable[0xEC] = escapeTable[0xED] = 'i';
        escapeTable['J'] = 'J';
        escapeTable['j'] = 'j';
        escapeTable['K'] = 'K';
        escapeTable['k'] = 'k';
        escapeTable['L'] = 'L';
        escapeTable['l'] = 'l';
        escapeTable['M'] = 'M';
        escapeTable['m'] = 'm';
        escapeTable['N'] = escapeTable[0xD1] = 'N'; // Ñ
        escapeTable['n'] = escapeTable[0xF1] = 'n'; // ñ
        escapeTable['O'] = escapeTable[0xD2] = escapeTable[0xD3] = 'O';
        escapeTable['o'] = escapeTable[0xF2] = escapeTable[0xF3] = 'o';
        escapeTable['P'] = 'P';
        escapeTable['p'] = 'p';
        escapeTable['Q'] = 'Q';
        escapeTable['q'] = 'q';
        escapeTable['R'] = 'R';
        escapeTable['r'] = 'r';
        escapeTable['S'] = 'S';
        escapeTable['s'] = 's';
        escapeTable['T'] = 'T';
        escapeTable['t'] = 't';
        escapeTable['U'] = escapeTable['Ü'] = escapeTable[0xDA] = escapeTable[0xD9] = 'U';
        escapeTable['u'] = escapeTable['ü'] = escapeTable[0xFA] = escapeTable[0xF9] = 'u';
        escapeTable['V'] = 'V';
        escapeTable['v'] = 'v';
        escapeTable['W'] = 'W';
        escapeTable['w'] = 'w';
        escapeTable['X'] = 'X';
        escapeTable['x'] = 'x';
        escapeTable['Y'] = 'Y';
        escapeTable['y'] = 'y';
        escapeTable['Z'] = 'Z';
        escapeTable['z'] = 'z';
        escapeTable['/'] = '/';
        escapeTable['-'] = '-';
        escapeTable['?'] = '?';
        escapeTable[':'] = ':';
        escapeTable['('] = '(';
        escapeTable[')'] = ')';
        escapeTable['.'] = '.';
        escapeTable[','] = ',';
        escapeTable['\''] = '\'';
        escapeTable['\"'] = '\"';
        escapeTable['+'] = '+';
        // These map to themselves so that escapeXml can turn them into entities.
        escapeTable['<'] = '<';
        escapeTable['>'] = '>';
        escapeTable['&'] = '&';
        escapeTable[' '] = ' ';
    }
}
