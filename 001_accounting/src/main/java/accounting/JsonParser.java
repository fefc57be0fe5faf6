/*
 * Tokenizes JSON text one token per call: each parse returns the next punctuation constant,
 * Boolean, Json.SENTINEL for null, String, Integer, Long or BigDecimal, or null once the text is
 * used up. It runs as a state machine in which next holds the step to run. Each step peeks at the
 * current character, and setNext consumes it and picks the following step, while setResult or a
 * finished value clears next to end the token. position, line and lineStart persist between calls,
 * so repeated parse calls walk the text in order.
 */
package accounting;

import java.math.BigDecimal;
import java.math.BigInteger;

class JsonParser
{

    /**
     * Counts newlines skipped between tokens; newlines inside strings are not counted.
     */
    int line;

    /**
     * Index of the most recent such newline character.
     */
    int lineStart;


    private String text;

    /**
     * Start index of the token being scanned; skipped whitespace moves it forward.
     */
    int tokenStart;

    private int position;

    private int end;


    /**
     * Step to run next; null means the current token is finished.
     */
    private Runnable next;
    private Object result;


    JsonParser(String text)
    {
        this.text = text;
    }


    final Object parse()
    {
        next = this::scanToken;
        // Each call resumes at position, so position also marks where this token begins.
        tokenStart = position;
        result = null;
        end = text.length();

        // At the end of the text peek yields a space, which is skipped and pushes position past
        // end; that stops the loop with result still null. For empty text, position goes from 0 to
        // 1 > 0, so parse returns null.
        while (next != null && position <= end)
        {
            next.run();
        }

        return result;
    }


    private void scanToken()
    {
        char ch = peek();

        // Whitespace is consumed one character per step, returning to scanToken each time.
        if (Character.isWhitespace(ch))
        {
            if (ch == '\n')
            {
                line++;
                lineStart = position;
            }

            skipWhitespace();
            return;
        }

        switch (ch)
        {
            case '{':
                setNext(this::emitObjectStart);
                break;

            case '}':
                setNext(this::emitObjectEnd);
                break;

            case ',':
                setNext(this::emitComma);
                break;

            case ':':
                setNext(this::emitColon);
                break;

            case '[':
                setNext(this::emitArrayStart);
                break;

            case ']':
                setNext(this::emitArrayEnd);
                break;

            case 't':
                setNext(this::parseTrue);
                break;

            case 'f':
                setNext(this::parseFalse);
                break;

            case 'n':
                setNext(this::parseNull);
                break;

            case '"':
                setNext(this::parseStringBody);
                break;

            // A leading + is accepted; BigInteger parses it, so +5 yields 5.
            case '-':
            case '+':
                setNext(this::parseNumber);
                break;

            default:
            {
                if (Character.isDigit(ch))
                {
                    setNext(this::parseNumber);
                    break;
                }

                fail();
            }
        }
    }

    private void emitArrayStart()
    {
        setResult(Json.OPEN_BRACKET);
    }

    private void emitArrayEnd()
    {
        setResult(Json.CLOSE_BRACKET);
    }

    private void emitObjectStart()
    {
        setResult(Json.OPEN_BRACE);
    }

    private void emitObjectEnd()
    {
        setResult(Json.CLOSE_BRACE);
    }

    private void emitColon()
    {
        setResult(Json.COLON);
    }

    private void emitComma()
    {
        setResult(Json.COMMA);
    }

    /**
     * Keywords are matched one letter per step; scanToken has already consumed the first letter,
     * and any mismatch fails at the offending position.
     */
    private void parseNull()
    {
        switch (peek())
        {
            case 'u':
                setNext(this::parseNullU);
                break;

            default:
                fail();
        }
    }

    private void parseNullU()
    {
        switch (peek())
        {
            case 'l':
                setNext(this::parseNullL);
                break;

            default:
                fail();
        }
    }

    private void parseNullL()
    {
        switch (peek())
        {
            case 'l':
                setNext(this::emitNull);
                break;

            default:
                fail();
        }
    }

    private void emitNull()
    {
        setResult(Json.SENTINEL);
    }


    private void parseTrue()
    {
        switch (peek())
        {
            case 'r':
                setNext(this::parseTrueR);
                break;

            default:
                fail();
        }
    }

    private void parseTrueR()
    {
        switch (peek())
        {
            case 'u':
                setNext(this::parseTrueU);
                break;

            default:
                fail();
        }
    }

    private void parseTrueU()
    {
        switch (peek())
        {
            case 'e':
                setNext(this::emitTrue);
                break;

            default:
                fail();
        }
    }

    private void emitTrue()
    {
        setResult(Boolean.TRUE);
    }


    private void parseFalse()
    {
        switch (peek())
        {
            case 'a':
                setNext(this::parseFalseA);
                break;

            default:
                fail();
        }
    }

    private void parseFalseA()
    {
        switch (peek())
        {
            case 'l':
                setNext(this::parseFalseL);
                break;

            default:
                fail();
        }
    }

    private void parseFalseL()
    {
        switch (peek())
        {
            case 's':
                setNext(this::parseFalseS);
                break;

            default:
                fail();
        }
    }

    private void parseFalseS()
    {
        switch (peek())
        {
            case 'e':
                setNext(this::emitFalse);
                break;

            default:
                fail();
        }
    }

    private void emitFalse()
    {
        setResult(Boolean.FALSE);
    }


    /**
     * The opening quote is already consumed; characters are accepted until an unescaped quote,
     * which setNext also consumes before finishString runs.
     */
    private void parseStringBody()
    {
        switch (peek())
        {
            case '"':
                setNext(this::finishString);
                break;

            case '\\':
                setNext(this::parseEscape);
                break;

            default:
                setNext(this::parseStringBody);
        }
    }

    private void finishString()
    {
        buildString();
    }

    private void parseEscape()
    {
        switch (peek())
        {
            case 'b':
            case 't':
            case 'n':
            case 'f':
            case 'r':
            case '"':
            case '\\':
            case '/':
                setNext(this::parseStringBody);
                break;

            case 'u':
                throw new RuntimeException("Unicode characters are not supported.");

            default:
                throw new RuntimeException("Illegal escape sequence: \\" + peek());
        }
    }

    /**
     * Digits keep this state; the first non-digit is not consumed, so it starts the next token.
     * For "-12," tokenStart 0 and position 3 give the substring -12, and the next call starts at
     * the comma.
     */
    private void parseNumber()
    {
        char ch = peek();

        if (Character.isDigit(ch))
        {
            setNext(this::parseNumber);
        }
        else if (ch == '.')
        {
            setNext(this::parseFraction);
        }
        else
        {
            emitInteger();
        }
    }

    private void parseFraction()
    {
        if (Character.isDigit(peek()))
        {
            setNext(this::parseFraction);
        }
        else
        {
            emitDecimal();
        }
    }


    /**
     * Past the last character a space is returned, which ends numbers and is treated as
     * whitespace.
     */
    private char peek()
    {
        return (position == end) ? ' ' : text.charAt(position);
    }

    private void skipWhitespace()
    {
        setNext(this::scanToken);

        tokenStart = position;
    }


    private void buildString()
    {
        // tokenStart is the opening quote and position is one past the closing quote, so the
        // contents lie between tokenStart+1 and position-1. For "a\nb" the quotes sit at 0 and 5,
        // position is 6, and the loop decodes indices 1 to 4 into a, newline, b.
        StringBuilder builder = new StringBuilder(position - tokenStart - 2);

        final int end = position - 1;

        for (int i = tokenStart + 1; i < end; ++i)
        {
            char next_ch = text.charAt(i);

            if (next_ch != '\\')
            {
                builder.append(next_ch);
                continue;
            }

            assert i < end;

            switch (text.charAt(++i))
            {
                case '\\':
                    builder.append('\\');
                    break;

                case '"':
                    builder.append('"');
                    break;

                case '/':
                    builder.append('/');
                    break;

                case 't':
                    builder.append('\t');
                    break;

                case 'r':
                    builder.append('\r');
                    break;

                case 'n':
                    builder.append('\n');
                    break;

                case 'f':
                    builder.append('\f');
                    break;

                case 'b':
                    builder.append('\b');
                    break;

                // Unreachable for scanned text, since parseEscape has already rejected every other
                // escape letter.
                default:
                    throw new AssertionError();
            }
        }

        result = builder.toString();
        next = null;
    }

    private void emitInteger()
    {
        next = null;

        BigInteger bigResult = new BigInteger(text.substring(tokenStart, position));

        // Values within Json.INT_MIN..INT_MAX become an Integer, otherwise values within the LONG
        // bounds become a Long; anything wider throws.
        if (bigResult.compareTo(Json.INT_MIN) >= 0 &&
            bigResult.compareTo(Json.INT_MAX) <= 0)
        {
            result = bigResult.intValue();
        }
        else if (bigResult.compareTo(Json.LONG_MIN) >= 0 &&
                 bigResult.compareTo(Json.LONG_MAX) <= 0)
        {
            result = bigResult.longValue();
        }
        else
        {
            throw new RuntimeException("Número demasiado grande: " + bigResult);
        }
    }

    private void emitDecimal()
    {
        // Fractions keep full decimal precision as a BigDecimal.
        result = new BigDecimal(text.substring(tokenStart, position));
        next = null;
    }


    /**
     * Called before setNext, so position and peek report the rejected character itself.
     */
    private void fail()
    {
        throw new RuntimeException("Carácter no permitido en "
                                   + position
                                   + ": '"
                                   + peek()
                                   + "'");
    }


    private void setResult(Object value)
    {
        result = value;
        next = null;
    }

    /**
     * Each transition consumes exactly one character before choosing the next step.
     */
    private void setNext(Runnable value)
    {
        position++;
        next = value;
    }

}
