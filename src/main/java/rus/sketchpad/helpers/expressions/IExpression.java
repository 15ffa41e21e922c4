/*
 * Contract for an expression kept as source text that can be turned into MathML or JavaScript, can
 * list its variables and can substitute values.
 */
package rus.sketchpad.helpers.expressions;

import java.util.Collection;

public interface IExpression {

    void setExpression(String expression);

    String getExpression();

    String toMathML();

    String toJavaScript();

    Collection getVariables();

    void substitute(String s, String mathMLRepresentation);
}
