package equation.solver;

import rus.sketchpad.helpers.expressions.Function1D;

/**
 * Brent root finding on the interval; Will find the root provided the function
 * is continuous and has a sign change, no other assumptions.
 */
public class BrentRootFinder {
  private final Function1D function;

  private double root;
  private boolean converged;
  private BrentState state;

  private BrentRootFinder(Function1D function) {
    this.function = function;
    this.state = new BrentState();
  }

  /**
   * Loops until |f(root)| drops below tolerance or the bracket shrinks to machine precision;
   * an exact zero at the start point returns at once.
   */
  public static double findRoot(Function1D function, final double a, final double b, final double tolerance) {
    BrentRootFinder finder = new BrentRootFinder(function);
    finder.initialize(a, b);

    while (!finder.converged && Math.abs(function.eval(finder.root)) >= tolerance) finder.iterate();

    return finder.root;
  }

  /**
   * Throws when f(a) and f(b) share a sign; a zero at either endpoint passes, since the checks are
   * strict.
   */
  private void initialize(final double a, final double b) {
    // establish initial brackets, fail fast if impossible
    root = 0.5 * (a + b);

    double fa = function.eval(a);
    double fb = function.eval(b);
    state.pointA = a;
    state.valueA = fa;
    state.pointB = b;
    state.valueB = fb;

    // c starts equal to b, so the first iterate sees b and c on the same side, resets c to a and
    // takes the failed, secant branch.
    state.pointC = b;
    state.valueC = fb;
    state.stepD = b - a;
    state.stepE = b - a;

    if ((fa < 0 && fb < 0) || (fa > 0 && fb > 0))
      throw new IllegalArgumentException("Endpoints do not straddle y=0");
  }

  /**
   * One Brent step: keeps the root bracketed between b and c, tries interpolation and falls back
   * to bisection when the step would leave the bracket or shrink too slowly.
   */
  private void iterate() {
    double c = 0, e = 0, d = 0, fa, fb, fc, min1, min2;
    double a, b, tol1, q, p, r, s, xm;

    boolean failed = false;
    a = state.pointA;
    b = state.pointB;
    c = state.pointC;
    fa = state.valueA;
    fb = state.valueB;
    fc = state.valueC;
    d = state.stepD;
    e = state.stepE;

    /* b and c must bracket the root. If that's
     * not the case take c = a and reset the steps
     * d == e == b-a
     */
    if ((fb < 0.0 && fc < 0.0) || (fb > 0.0 && fc > 0.0)) {
      failed = true;
      c = a;
      fc = fa;
      e = d = b - a;
    }
    /*
     * if |f(c)| < |f(b)| swap the points:
     * set b to the best approximation of root
     * set a to the previous approximation.
     */
    if (Math.abs(fc) < Math.abs(fb)) {
      failed = true;
      a = b;
      b = c;
      c = a;
      fa = fb;
      fb = fc;
      fc = fa;
    }

    // now the root is between b and c with |f(b)| <= |f(c)|
    tol1 = BrentState.EPSILON * Math.abs(b);
    xm = 0.5 * (c - b);

    if (fb == 0.0 || Math.abs(xm) <= tol1) {
      root = b;
      converged = true;
      return;
    }

    if (Math.abs(e) < tol1 || Math.abs(fa) <= Math.abs(fb)) {
      // bisection when the previous step was too small or |f(a)| <= |f(b)|
      d = xm;
      e = d;
    } else {
      s = fb / fa;
      if (failed) {
        // Secant step through a and b, used when a and c coincide after a reset or swap.
        p = 2.0 * xm * s;
        q = 1.0 - s;
      } else {
        // Inverse quadratic interpolation through a, b and c.
        q = fa / fc;
        r = fb / fc;
        p = s * (2.0 * xm * q * (q - r) - (b - a) * (r - 1.0));
        q = (q - 1.0) * (r - 1.0) * (s - 1.0);
      }
      // make p non-negative
      if (p > 0.0)
        q = -q;
      else
        p = -p;

      // Interpolation is accepted only if it stays well inside the bracket and is under half the
      // step before last; this guarantees the interval keeps shrinking.
      min1 = 3.0 * xm * q - Math.abs(tol1 * q);
      min2 = Math.abs(e * q);
      if (2.0 * p < Math.min(min1, min2)) {
        // accept interpolation
        e = d;
        d = p / q;
      } else {
        // interpolation failed, fall back on bisection
        d = xm;
        e = d;
      }
    }

    // previous best estimate becomes a
    a = b;
    fa = fb;

    // Steps are at least tol1 toward c, so b never stalls on the same point.
    if (Math.abs(d) > tol1) // non-trivial change
      b += d;
    else // tiny change, next to nothing
      b += (xm > 0 ? tol1 : -tol1);

    fb = function.eval(b);

    state.pointA = a;
    state.valueA = fa;
    state.pointB = b;
    state.valueB = fb;
    state.pointC = c;
    state.valueC = fc;
    state.stepD = d;
    state.stepE = e;

    root = b;
  }

  private static final class BrentState {
    double pointA;
    double valueA;
    double pointB;
    double valueB;
    double pointC;
    double valueC;
    double stepD;
    double stepE;

    /**
     * Equals 2^-53, half the machine epsilon of a double.
     */
    static final double EPSILON = 1.1102230246251565e-16;
  }
}
