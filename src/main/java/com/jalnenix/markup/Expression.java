package com.jalnenix.markup;

/**
 * Node of the small expression language of the unfold attributes (from, to, when, unless) and the if action.
 */
abstract class Expression {
    public abstract Object evaluate();

    /**
     * Evaluates the expression as a number.
     * @return the Integer value, or the decimal value of a text or an element's text
     */
    static int intValue(Expression e) {
        Object v = e.evaluate();
        if (v instanceof Integer) {
            return ((Integer) v).intValue();
        }
        String s = v instanceof Object[] ? CanvasRenderer.getText((Object[]) v) : v.toString();
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException ex) {
            throw new ScriptException(1, "Not a number: " + e + " = " + s);
        }
    }

    static int toInt(Expression e) {
        return intValue(e);
    }
}
