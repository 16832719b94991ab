/*
 * Evaluates a two-operand expression node: min, max, add and sub reduce both operands to ints
 * through Expression.intValue, while equals compares the objects the operands evaluate to.
 */
package com.jalnenix.markup;

/**
 * Hierarchical expression, exposes binary operations like min etc.
 */
final class BinaryExpression extends Expression {
    private String operator;
    private Expression left;
    private Expression right;
    
    public BinaryExpression(String operator, Expression left, Expression right) {
        this.operator = operator;
        this.left = left;
        this.right = right;
    }
    
    public final Object evaluate() {
        // Operator names are matched exactly and case-sensitively; anything other than these five
        // throws ScriptException with code 1.
        if (operator.equals("min") || operator.equals("max") || operator.equals("add") || operator.equals("sub")) {
            int l = Expression.intValue(left);
            // Left is reduced before right, so left-side evaluation always happens first.
            int r = Expression.intValue(right);
            int v = 0;

            if (operator.equals("add")) {
                // Plain int arithmetic, so results beyond the int range wrap around instead of
                // failing.
                v = l + r;
            } else if (operator.equals("sub")) {
                v = l - r;
            } else if (operator.equals("min")) {
                v = Math.min(l, r);
            } else {
                v = Math.max(l, r);
            }
            
            return new Integer(v);
        } else if (operator.equals("equals")) {
            Object l = left.evaluate();
            // For example (equals 3 3) yields Boolean.TRUE when both sides evaluate to equal
            // Integers.
            return new Boolean(l.equals(right.evaluate()));
        } else {
            throw new ScriptException(1, new StringBuffer().append("unknown operator: ").append(operator).toString());
        }
    }
    
    public final String toString() {
        // Renders prefix form, e.g. (add 1 2).
        return new StringBuffer().append("(").append(operator).append(" ").append(left).append(" ").append(right).append(")").toString();
    }
}
