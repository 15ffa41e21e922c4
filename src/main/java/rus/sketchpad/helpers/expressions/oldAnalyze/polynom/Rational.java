/*
 * Represents a quotient of two jscience polynomials and implements field arithmetic on such
 * quotients. Each operation returns a new Rational built from products and sums of the parts.
 * Nothing reduces the fraction except simplify(), which collapses a zero numerator and divides
 * both parts by a common term through the Polynomials helpers. The evaluators in this package
 * build expressions from these objects and read numeric exponents back through isConstant() and
 * getValue().
 */
package rus.sketchpad.helpers.expressions.oldAnalyze.polynom;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javolution.text.Text;
import javolution.text.TextBuilder;

import org.jscience.mathematics.function.Constant;
import org.jscience.mathematics.function.Function;
import org.jscience.mathematics.function.Polynomial;
import org.jscience.mathematics.function.Term;
import org.jscience.mathematics.function.Variable;
import org.jscience.mathematics.structure.Field;
import org.jscience.mathematics.structure.Ring;
import org.jscience.mathematics.number.Float64;

public class Rational extends Function implements Field {
    /**
     * Parts may be the same polynomial objects as another Rational's, since inverse() and
     * opposite() reuse them.
     */
    private Polynomial numerator;
    private Polynomial denominator;

    public Rational(Polynomial numerator, Polynomial denominator) {
        this.numerator = numerator;
        this.denominator = denominator;
    }

    @Override
    public List getVariables() {
        // A set drops a variable that appears in both parts before the list is built.
        final Set result = new THashSet();
        result.addAll(numerator.getVariables());
        result.addAll(denominator.getVariables());
        return new ArrayList(result);
    }

    @Override
    public Text toText() {
        final TextBuilder sb = TextBuilder.newInstance();
        sb.append(numerator.toText());
        sb.append(" / ");
        sb.append(denominator.toText());
        return sb.toText();
    }

    public Rational multiply(Rational other) {
        // Multiplies straight across without cancelling, so degrees add up: (x/1)·(1/x) gives x/x.
        final Polynomial num = numerator.times(other.numerator);
        final Polynomial denum = denominator.times(other.denominator);
        return new Rational(num, denum);
    }

    public Rational plus(Rational other) {
        // Cross-multiplies over the product of denominators: x/1 + 1/x gives (x·x + 1·1)/(1·x),
        // with no search for a common denominator.
        final Polynomial num = numerator.times(other.denominator).plus(other.numerator.times(denominator));
        final Polynomial denum = denominator.times(other.denominator);
        return new Rational(num, denum);
    }

    /** returns this rational with a negated numerator */
    public Rational opposite() {
        return new Rational(numerator.opposite(), denominator);
    }

    /** returns this rational raised to an integer power */
    @Override
    public Rational pow(int i) {
        // A negative exponent swaps the parts: (x/2)^-3 gives 8/x^3. Exponent zero yields 1/1 even
        // for a zero base.
        if (i < 0) {
            return new Rational(denominator.pow(-i), numerator.pow(-i));
        } else if (i > 0) {
            return new Rational(numerator.pow(i), denominator.pow(i));
        } else {
            return new Rational(Constant.valueOf(Float64.ONE), Constant.valueOf(Float64.ONE));
        }
    }

    /** returns the reciprocal of this rational */
    public Rational inverse() {
        return new Rational(denominator, numerator);
    }

    public boolean isConstant() {
        // Both parts must be free of variables; x/x is not constant here because nothing cancels
        // it.
        return numerator.getVariables().isEmpty() && denominator.getVariables().isEmpty();
    }

    /**
     * returns the constant value of this rational<br/>
     * don't call if isConstant() returns false.
     */
    public Field getValue() {
        // Both parts must be free of variables before they are evaluated at Term.ONE.
        if (!isConstant()) {
            throw new IllegalStateException("" + this + " is not a constant");
        }
        // For a variable-free polynomial, the Term.ONE coefficient is its value: 6/3 gives 6 times
        // 1/3, that is 2.
        final Field num = (Field) numerator.getCoefficient(Term.ONE);
        final Field den = (Field) denominator.getCoefficient(Term.ONE);
        return (Field) num.times(den.inverse());
    }

    /**
     * Value at the current values of the variables (Function.evaluate).
     */
    public Object evaluate() {
        // Each part is evaluated at the values currently set on its variables, then the two are
        // divided as field elements.
        final Field num = (Field) numerator.evaluate();
        final Field den = (Field) denominator.evaluate();
        return num.times(den.inverse());
    }

    public Rational copy() {
        return new Rational(numerator.copy(), denominator.copy());
    }

    public Polynomial getDevidend() {
        return numerator;
    }

    public Polynomial getDevisor() {
        return denominator;
    }

    public Rational derivative(Variable realSpaceElement) {
        // Quotient rule (n'd − d'n)/d²: x/(x+1) gives (1·(x+1) − 1·x)/(x+1)².
        return new Rational(numerator.differentiate(realSpaceElement).times(denominator).minus(denominator.differentiate(realSpaceElement).times(numerator)), denominator.pow(2));
    }

    public static Rational of(Polynomial polynomial) {
        return new Rational(polynomial, Constant.valueOf(Float64.ONE));
    }

    public static Rational ofConstant(double value) {
        return new Rational(Constant.valueOf(Float64.valueOf(value)), Constant.valueOf(Float64.ONE));
    }

    public static Rational substitute(Rational rational, Variable newVariable) {
        // The same renaming is applied to each part separately.
        final Polynomial num = Polynomials.renameVariable(rational.numerator, newVariable);
        final Polynomial denum = Polynomials.renameVariable(rational.denominator, newVariable);
        return new Rational(num, denum);
    }

    /**
     * Performs the following simplifications:
     * 0/x -> 0
     * and divides numerator and denominator by their common term.
     */
    public Rational simplify() {
        if (numerator.getVariables().isEmpty()) { // for 0/x == 0
            final Ring num = numerator.getCoefficient(Term.ONE);
            // A number equal to its own negation is zero, so 0/(x+1) collapses to 0/1.
            if (num.opposite().equals(num)) {
                return ofConstant(0);
            }
        }
        // Both parts are divided by the single term that commonTerm returns for the pair.
        final Term term = Polynomials.commonTerm(numerator, denominator);
        final Polynomial num = Polynomials.divideByTerm(numerator, term);
        final Polynomial den = Polynomials.divideByTerm(denominator, term);
        return new Rational(num, den);
    }

    public int complexity() {
        // Used as a size score; the added one keeps it positive when both total degrees are zero.
        return Polynomials.totalDegree(numerator) + Polynomials.totalDegree(denominator) + 1;
    }


    // untyped operations delegating to multiply and plus


    public Object times(Object argument) {
        // The argument must be a Rational; anything else fails with ClassCastException.
        return multiply((Rational) argument);
    }

    public Object plus(Object t) {
        return plus((Rational) t);
    }
}
