/*
 * Converts an infix formula to postfix with an operator stack: operands go straight to the output,
 * and each binary operator first pops to the output the waiting operators of equal or higher
 * precedence. Parentheses bound that popping, and the stack is emptied at the end.
 */
package lib.util;

import java.util.ArrayList;
import java.util.List;

/** Convierte una fórmula (operandos, + - * /, paréntesis) a notación postfija para evaluarla con
 una pila. Los operandos son los textos entre operadores (números como "1.000,5" o códigos);
 el menos unario se devuelve como el operador "-1". */

public final class Tokenizer {
    private Tokenizer() {}

    public static String[] tokenize (String formula)
    {
        List<String> output = new ArrayList<>();
        java.util.ArrayDeque<String> operators = new java.util.ArrayDeque<>();
        // Marks where an operand must come next: at the start, after "(" and after a binary
        // operator, which tells a sign from a binary operator.
        boolean operandExpected = true;
        int len = formula.length();

        for (int i = 0; i < len; ) {
            char ch = formula.charAt (i);
            if (Character.isWhitespace (ch)) {
                ++i;
            }
            else if (ch == '(') {
                operators.push ("(");
                ++i;
            }
            else if (ch == ')') {
                while (!operators.isEmpty() && !operators.peek().equals ("(")) output.add (operators.pop());
                if (operators.isEmpty()) throw error (formula);
                operators.pop();
                operandExpected = false;
                ++i;
            }
            else if ("+-*/".indexOf (ch) >= 0) {
                String op = String.valueOf (ch);
                if (operandExpected) {
                    // A unary minus is pushed as "-1" without popping anything and a unary plus is
                    // dropped; "-2*3" yields "2 -1 3 *".
                    if (ch == '-') operators.push ("-1");
                    else if (ch != '+') throw error (formula);
                }
                else {
                    // Popping on equal precedence makes operators left-associative: "8-2-1" yields
                    // "8 2 - 1 -".
                    while (!operators.isEmpty() && !operators.peek().equals ("(") && precedence (operators.peek()) >= precedence (op))
                        output.add (operators.pop());
                    operators.push (op);
                    operandExpected = true;
                }
                ++i;
            }
            else {
                int start = i;
                while (i < len && " \t\r\n()+-*/".indexOf (formula.charAt (i)) < 0) ++i;
                output.add (formula.substring (start, i));
                operandExpected = false;
            }
        }

        // A formula that ends with an operator throws; an empty or blank one returns an empty
        // array.
        if (operandExpected && !(output.isEmpty() && operators.isEmpty())) throw error (formula);
        while (!operators.isEmpty()) {
            String op = operators.pop();
            if (op.equals ("(")) throw error (formula);
            output.add (op);
        }
        return output.toArray (new String[0]);
    }

    private static int precedence (String op)
    {
        // A unary minus binds tightest, then * and /, then + and -.
        return op.equals ("-1") ? 3 : op.equals ("*") || op.equals ("/") ? 2 : 1;
    }

    private static IllegalArgumentException error (String formula)
    {
        return new IllegalArgumentException ("Fórmula errónea: " + formula);
    }
}
