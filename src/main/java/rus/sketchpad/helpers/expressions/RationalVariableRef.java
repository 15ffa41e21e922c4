/*
 * Variable reference that also exposes a Rational value through getRational.
 */
package rus.sketchpad.helpers.expressions;

import rus.sketchpad.helpers.expressions.oldAnalyze.polynom.Rational;

public interface RationalVariableRef extends VariableRef {

    public Rational getRational();
}
