package com.jalnenix.markup;

import java.util.Hashtable;

/**
 * Expression that substitutes a {key} placeholder with a variable value
 * and resolves the resulting resource name.
 */
final class TemplateExpression extends Expression {
    private String prefix;
    private String key;
    private String suffix;
    private Hashtable variables;
    
    public TemplateExpression(String tmpl, Hashtable variables) {
        this.variables = variables;
        int openBracket = tmpl.indexOf('{');
        int closeBracket = tmpl.indexOf('}', openBracket);
        
        // A brace at position 0 is no template, so "{a}" is used as a plain name. With
        // "img{n}.png" and n=3, the name becomes "img3.png".
        if (openBracket>0 && closeBracket>0) { // only a closed placeholder after a non-empty prefix
            this.prefix = tmpl.substring(0, openBracket);
            // closeBracket is always below the length, so the suffix is the text after the brace,
            // possibly "".
            this.suffix = closeBracket < tmpl.length() ? tmpl.substring(closeBracket+1) : "";
            this.key = tmpl.substring(openBracket+1, closeBracket);
        } else { // not a template
            this.prefix = tmpl;
        }
    }
    
    public final Object evaluate() {
        if (key!=null) {
            // A key missing from variables is concatenated as "null".
            return CanvasRenderer.getVariable(prefix + variables.get(key) + suffix);
        }
        return CanvasRenderer.getVariable(prefix);
    }
    
    public final String toString() {
        return prefix + (key==null ? "" : '{' + key + '}' + suffix);
    }
}
