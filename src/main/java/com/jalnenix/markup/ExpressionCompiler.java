package com.jalnenix.markup;

import java.util.Hashtable;

/**
 * Compiles the prefix expressions of the unfold attributes and of the if action, e.g. "(add 1 (max i 3))".
 * Atoms are numbers, names (looked up in the variables when evaluated) and {key} templates.
 */
final class ExpressionCompiler {
    private String src;
    private int pos;
    private Hashtable vars;

    /**
     * @param src expression text
     * @param vars variables read by the names of the expression when it is evaluated
     */
    Expression compile(String src, Hashtable vars) {
        this.src = src;
        this.pos = 0;
        this.vars = vars;
        Expression e = parse();
        // Tokens after a complete expression are rejected, so "1 2" fails.
        if (next() != null) {
            throw malformed();
        }
        return e;
    }

    /**
     * @return the truth of a condition: a Boolean (as equals gives), else a number other than 0
     */
    static boolean isTrue(Expression e) {
        Object v = e.evaluate();
        // Anything that is not a Boolean is read through intValue.
        return v instanceof Boolean ? ((Boolean) v).booleanValue() : Expression.intValue(e) != 0;
    }

    private Expression parse() {
        String t = next();
        // A closing parenthesis, or the end of the text, where an operand is expected is
        // malformed.
        if (t == null || t.equals(")")) {
            throw malformed();
        }
        if (t.equals("(")) {
            String op = next(); // BinaryExpression rejects an unknown operator when evaluated
            Expression left = parse();
            Expression right = parse();
            if (!")".equals(next())) {
                throw malformed();
            }
            return new BinaryExpression(op, left, right);
        }
        // Any token containing '{' is a template, whatever else it holds.
        if (t.indexOf('{') != -1) {
            return new TemplateExpression(t, vars);
        }
        char c = t.charAt(0);
        // A token starting with '-' or a digit must be a whole int. "-x", "3a" and values beyond
        // int range are malformed, so no name can start that way.
        if (c == '-' || (c >= '0' && c <= '9')) {
            try {
                return new Value(new Integer(Integer.parseInt(t)), null);
            } catch (NumberFormatException e) {
                throw malformed();
            }
        }
        return new Value(t, vars);
    }

    /**
     * @return the next token: "(", ")", an atom, or null at the end
     */
    private String next() {
        int len = src.length();
        // Every character up to and including space separates tokens, control characters too.
        while (pos < len && src.charAt(pos) <= ' ') {
            pos++;
        }
        if (pos == len) {
            return null;
        }
        int start = pos;
        char c = src.charAt(pos++);
        // Parentheses are one-character tokens, and atoms end at whitespace or a parenthesis.
        // "(max i 3)" gives "(", "max", "i", "3", ")".
        if (c != '(' && c != ')') {
            while (pos < len && (c = src.charAt(pos)) > ' ' && c != '(' && c != ')') {
                pos++;
            }
        }
        return src.substring(start, pos);
    }

    private ScriptException malformed() {
        return new ScriptException(1, "Malformed expression: " + src);
    }

    /**
     * A number, or a name read from the variables (else from the current screen) when evaluated.
     */
    private static final class Value extends Expression {
        private final Object value;
        private final Hashtable vars;

        Value(Object value, Hashtable vars) {
            this.value = value;
            this.vars = vars;
        }

        public final Object evaluate() {
            // null vars marks a number literal; names carry their table.
            if (vars == null) {
                return value;
            }
            Object v = vars.get(value);
            // The expression's variables are checked before the current screen's.
            return v != null ? v : CanvasRenderer.getVariable((String) value);
        }

        public final String toString() {
            return value.toString();
        }
    }
}
