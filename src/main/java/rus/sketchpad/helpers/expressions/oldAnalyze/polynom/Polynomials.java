/*
 * Finds the real roots of a one-variable polynomial stored as a coefficient array indexed by
 * power: a companion matrix is built and its eigenvalues are found by shifted QR iteration, and
 * near-real ones inside an interval are kept. The same arrays feed Horner evaluation,
 * differentiation and scaled addition, and toCoefficients turns a JScience Polynomial into one.
 * The other methods act on multivariate polynomials: lowest variable powers, the common monomial
 * of two polynomials, division by a term, a degree count and renaming the single variable. No
 * mutable state is shared between calls.
 */
package rus.sketchpad.helpers.expressions.oldAnalyze.polynom;

import gnu.trove.TDoubleArrayList;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jscience.mathematics.function.Polynomial;
import org.jscience.mathematics.function.Term;
import org.jscience.mathematics.function.Variable;

import org.jscience.mathematics.structure.Ring;
import app.math.interval.Interval;
import rus.sketchpad.helpers.GeometryHelper;

/**
 * Tools for polynomials.
 */
public class Polynomials {
  private static final Log log = LogFactory.getLog(Polynomials.class);

  /**
   * A zero-length array has no elements to change, so one instance is returned to every caller.
   */
  public static final double EMPTY[] = new double[0];

  private Polynomials() {}

  /**
   * Returns the real roots of the polynomial with coefficients indexed by power (coef[i]
   * multiplies x^i) that lie inside the interval. The result is empty when the polynomial is
   * constant. An ArithmeticException reports that the eigenvalues did not converge.
   */
  public static double[] realRootsIn(double[] coef, Interval interval) {
    // Row 0 holds real parts and row 1 imaginary parts, both indexed from 1, so slot 0 is skipped
    // below; null means the iteration gave up.
    double[][] eigen = eigenvalues(coef);
    if (eigen == null) {
      throw new ArithmeticException("The roots of " + Arrays.toString(coef) + " did not converge");
    }
    if (eigen[0].length==0) {
      return EMPTY;
    }
    // Capacity n, since slot 0 of the n+1 entries is unused.
    TDoubleArrayList roots = new TDoubleArrayList(eigen[0].length-1);
    for(int i=1; i<eigen[0].length; i++) {
      double x = eigen[0][i];
      // A complex pair is dropped unless its imaginary part passes the near-zero test; a repeated
      // root is added once per occurrence.
      if (GeometryHelper.isNearZero(eigen[1][i]) && interval.containsValue(x)) {
        roots.add(x);
      }
    }
    return roots.toNativeArray();
  }

  /**
   * Returns {wr, wi} indexed 1..n, or null after 30 iterations on one block; coef[n] must be
   * nonzero because every first-row entry divides by it.
   */
  public static double[][] eigenvalues(double[] coef)
  { int i,j,k,l,m,en,na,its,mu;
    double x=0.0,y=0.0;
    double      p=0.0,q=0.0,r=0.0,s,sa,w,
               zz,tst1,tst2;

    int n = coef.length-1;


    if (n == 0) {
      return new double[][] {EMPTY,EMPTY};
    }
    // All indexing is 1-based; row and column 0 stay unused.
    double[][] a = new double[n+1][n+1];

    for (i=1;i<=n;i++)
      for (j=1;j<=n;j++)
        a[i][j]=0;

    // Make a companion matrix.
    if (n>1) for (i=2;i<=n;i++) a[i][i-1]=1.0;
    // With ones on the subdiagonal, the matrix is already upper Hessenberg and its characteristic
    // polynomial is the input divided by its leading coefficient.
    for (j=1;j<=n;j++) a[1][j]=-(coef[n-j])/coef[n];

    double[] wr = new double[n+1];
    double[] wi = new double[n+1];

    // Sum of entry magnitudes, used as a scale when two neighbouring diagonal entries are both
    // zero.
    double anorm = Math.abs(a[1][1]);
    for (i=2;i<=n;i++)  { for (j=i-1;j<=n;j++) anorm += Math.abs(a[i][j]); }

    // en marks the bottom of the active block; one or two eigenvalues are peeled off per pass and
    // en shrinks until no rows remain.
    en=n;
    sa=0.0;            // Accumulated shift.
    while (en >= 1)
    { its = 0;            // Next eigenvalue.
      while (true)
      {
        // Loop over one eigenvalue.
        for (l=en;l>=2;l--)
        { s = Math.abs(a[l-1][l-1]) + Math.abs(a[l][l]);
          if (s == 0.0) s = anorm;
          // A subdiagonal entry at most 1e-8 times its diagonal neighbours counts as zero, so l
          // marks the top of the unreduced block, or 1 if none is found.
          if (Math.abs(s*100.0*1e-10) >= Math.abs(a[l][l-1]))
             break;
        }

        x = a[en][en];
        // A 1x1 block: the accumulated shift sa is added back.
        if (l == en) {   // Found one root.
          wr[en] = x + sa;
          wi[en] = 0.0;
          en--;
          break;
        }
        na = en-1;
        y = a[na][na];
        w = a[en][na]*a[na][en];
        // A 2x2 block. For x^2-2, coef {-2,0,1} gives [[0,2],[1,0]], so x=0, y=0, w=2, p=0, q=2,
        // zz=sqrt 2, wr[na]=sqrt 2 and wr[en]=0-2/sqrt 2=-sqrt 2.
        if (l == na) {    // Found two roots.
          p = 0.5*(y-x);
          q = p*p + w;
          zz = Math.sqrt(Math.abs(q));
          x += sa;
          if (q >= 0.0) {
            // zz takes the sign of p so the two terms add rather than cancel; the other root then
            // comes from the product of roots, -w, as x - w/zz.
            zz = (p < 0.0) ? p - Math.abs(zz) : p + Math.abs(zz);
            wr[en] = x + zz;
            wr[na] = wr[en];
            if (zz != 0.0) wr[en] = x - w/zz;
            wi[en] = 0.0;
            wi[na] = 0.0;
          } else {
            // Negative discriminant: a conjugate pair with real part x+p and imaginary parts plus
            // or minus zz.
            wr[en] = x + p;
            wr[na] = x + p;
            wi[en] = zz;
            wi[na] = -zz;
          }
          en -= 2;
          break;
        }
        // No roots found. Continue iteration.
        if (its == 30) {
          // failure
          return null;
        }
        // At iterations 10 and 20 the diagonal is shifted by x, which sa records, and fixed shift
        // values replace the usual ones to break stagnation.
        if (its == 10 || its == 20) {
           // Form exceptional shift.
          sa += x;
          for (i=1;i<=en;i++) { a[i][i] -= x; }
            s = Math.abs(a[en][na]) + Math.abs(a[na][en-2]);
            y = 0.75 * s;
            x = y;
            w = -0.4375 * s * s;

        }
        ++its;
        // Look for two consecutive small sub-diagonal elements.
        for (m=en-2;m>=l;m--)
        { zz = a[m][m];
          // From m = en-2 upward, this forms the first column (p, q, r) of the double-shift
          // product, scaled by its size.
          r = x - zz;
          s = y - zz;
          p = (r*s-w)/a[m+1][m] + a[m][m+1];
          q = a[m+1][m+1] - zz - r - s;
          r = a[m+2][m+1];
          s = Math.abs(p) + Math.abs(q) + Math.abs(r);
          p /= s;
          q /= s;
          r /= s;
          if (m == l) break;
          tst1 = Math.abs(p)*(Math.abs(a[m-1][m-1]) + Math.abs(zz) + Math.abs(a[m+1][m+1]));
          tst2 = Math.abs(a[m][m-1])*(Math.abs(q)+Math.abs(r));
          // Stops where the subdiagonal entry a[m][m-1] is negligible next to the column, so the
          // bulge can start at row m.
          if (Math.abs(tst1*100.0*1e-10) >= Math.abs(tst2))
              break;
        }
        // Clears entries below the subdiagonal, where the bulge chase leaves non-zero values.
        for (i=m+2;i<=en;i++)
        { a[i][i-2] = 0.0;
          if (i != (m+2)) a[i][i-3] = 0.0;
        }
        // Chases the bulge down with reflectors over rows k..k+2, or only two rows at k = en-1.
        for (k=m;k<=en-1;k++)
        { if (k != m)
          { p = a[k][k-1];
            q = a[k+1][k-1];
            r = 0.0;
            if (k != en-1) r = a[k+2][k-1];
            x = Math.abs(p) + Math.abs(q) + Math.abs(r);
            if (x != 0.0)
            { p /= x;
              q /= x;
              r /= x;
            }
          }
          // s takes the sign of p so that p+s below does not cancel.
          if (p < 0.0)
               s = -Math.abs(Math.sqrt(p*p + q*q + r*r));
          else s = Math.abs(Math.sqrt(p*p + q*q + r*r));
          if (s != 0.0)
          { if (k == m)
              { if (l != m) a[k][k-1] = -a[k][k-1]; }
            else a[k][k-1] = -(s * x);
            // x, y and zz are the reflector components; q and r are rescaled by p for the row
            // update.
            p += s;
            x = p/s;
            y = q/s;
            zz = r/s;
            q /= p;
            r /= p;
            for (j=k;j<=en;j++)
            { p = a[k][j] + q * a[k+1][j];
              if (k != en-1) { p += r*a[k+2][j]; a[k+2][j] -= p*zz; }
              a[k+1][j] -= p*y; a[k][j] -= p*x;
            }
            // Columns are updated only down to row min(en, k+3), below which the Hessenberg form
            // plus bulge has zeros.
            if (en < k+3) { mu=en; } else { mu=k+3; }
            for (i=l;i<=mu;i++)
            { p = x * a[i][k] + y * a[i][k+1];
              if (k != en-1) { p += zz*a[i][k+2]; a[i][k+2] -= p*r; }
              a[i][k+1] -= p*q; a[i][k] -= p;
            }
          }
        }
      }
    }
    return new double[][]{ wr,wi };
  }


  /**
   * Horner evaluation from the highest power down. At ±infinity, the sign of the leading term and
   * the parity of the degree decide the result.
   */
  public static double evaluate(final double[] coef, double y) {
    // An odd array length means even degree, so the sign of y is dropped: {1,0,-2} at minus
    // infinity gives -2 times infinity, negative infinity.
    if (Double.isInfinite(y) && coef.length>1) {
      return coef[coef.length-1]*((coef.length%2==1) ? Math.abs(y) : y); // r*(+-)oo is NaN if r is zero, else (+-)oo depending on the signs.
    }
    // For {1,2,3} at y=2: r=3, then 3*2+2=8, then 8*2+1=17.
    double r = coef[coef.length-1];
    for(int i=coef.length-2; i>=0; i--) {
      r = r*y + coef[i];
    }
    return r;
  }

  // a[i]*x^i -> i*a[i]*x^(i-1)
  public static double[] derivative(double[] coef) {
    // A constant yields the zero-length array rather than {0}. Example: {5,3,2} gives {3,4}.
    if (coef.length==1) {
      return EMPTY;
    }
    double[] r = new double[coef.length-1];
    for(int i=0; i<r.length; i++) {
      r[i] = (i+1)*coef[i+1];
    }
    return r;
  }

  public static double[] toCoefficients(Polynomial p) {
    // extract coefficients from polynomial, indexed by power
    List<Variable> variables = p.getVariables();
    // A constant polynomial: coefficients must be Number instances for the casts here and below.
    if (variables.isEmpty()) {
      Ring coef = p.getCoefficient(Term.ONE);
      return new double[] {((Number)coef).doubleValue()};
    }
    if (variables.size()>1)
      throw new IllegalArgumentException("More then 1 variables in polynom:"+p);
    Variable var = variables.get(0);
    // Powers with no term come back as null and are stored as 0.
    int degree = p.getOrder(var);
    double[] res = new double[degree+1];
    for(int i=0; i<=degree; i++) {
      Ring rc = p.getCoefficient(Term.valueOf(var, i));
      if (rc==null) {
        res[i]=0;
      } else { 
        res[i]=((Number)rc).doubleValue();
      }
    }
    return res;
  }

  /**
   * Returns a1 + a2_coef*a2, as long as the longer input; {1,2} plus 2 times {3,4,5} gives
   * {7,10,10}.
   */
  public static double[] addScaled(double[] a1, double[] a2, double a2_coef) {
    int n1 = a1.length;
    int n2 = a2.length;
    double[] result = new double[Math.max(n1, n2)];
    for(int i=0; i<result.length; i++) {
      if (i>=n1) {
        result[i] = a2[i]*a2_coef;
      } else if (i>=n2) {
        result[i] = a1[i];
      } else {
        result[i] = a1[i]+a2_coef*a2[i];
      }
    }
    return result;
  }

  /**
   * @param p polynomial
   * @return map of variable->lowest power of it over all terms; variables with power=0 are not included (as if not used at all)
   */
  public static Map variablePowers(Polynomial p) {
    // The first term seeds the map; each later term can only lower an entry. For x^2y^3 + x^4y the
    // result is {x:2, y:1}.
    Set terms = p.getTerms();
    Map pows = null;
    for (Iterator it = terms.iterator(); it.hasNext();) {
      Term term = (Term) it.next();
      if (pows==null) {
        pows = new HashMap();
        int varCount = term.size();
        for(int i=0; i<varCount; i++) {
          pows.put(term.getVariable(i), term.getPower(i));
        }
        continue;
      }
      for(Iterator vit=pows.entrySet().iterator(); vit.hasNext(); ) {
        Map.Entry e = (Map.Entry) vit.next();
        Variable var = (Variable) e.getKey();
        Integer pow = (Integer) e.getValue();
        // Replacing the value of an existing key is not a structural change, so the entry iterator
        // stays valid.
        pows.put(var, Math.min(term.getPower(var), pow.intValue()));
      }
    }
    // Removal goes through the iterator so the map can shrink during the loop.
    for(Iterator vit=pows.values().iterator(); vit.hasNext(); ) {
      Integer pow = (Integer) vit.next();
      if (pow.intValue()==0)
        vit.remove();
    }
    return pows;
  }

  public static Term commonTerm(Polynomial a, Polynomial b) {
    Map powDeg1 = variablePowers(a);
    Map powDeg2 = variablePowers(b);

    // retainAll on the key view removes entries from powDeg1 itself, keeping only variables
    // present in both.
    powDeg1.keySet().retainAll(powDeg2.keySet());

    Map powC = new HashMap();
    for(Iterator it=powDeg1.keySet().iterator(); it.hasNext(); ) {
      Variable var = (Variable) it.next();
      powC.put(var, Math.min(((Integer)powDeg1.get(var)).intValue(), 
                              ((Integer)powDeg2.get(var)).intValue()));
    }
    // With no shared variables the product stays Term.ONE.
    Term term1 = Term.ONE;
    for(Iterator it = powC.keySet().iterator(); it.hasNext(); ) {
      Variable var = (Variable) it.next();
      term1 = term1.times(Term.valueOf(var, ((Integer)powC.get(var)).intValue() ));
    }
    return term1;

  }

  public static Polynomial divideByTerm(Polynomial p, Term term) {
    Set polTerms = p.getTerms();
    Polynomial pres = null;
    for(Iterator it=polTerms.iterator(); it.hasNext(); ) {
      Term ptTerm = (Term) it.next();
      Ring coef = p.getCoefficient(ptTerm);
      // Skips terms whose coefficient equals its own opposite, as a zero coefficient does.
      if (coef.equals(coef.opposite()))
        continue;
      // term must divide every monomial, which the result of commonTerm does for both of its
      // arguments.
      Polynomial ptr = Polynomial.valueOf(coef, ptTerm.divide(term));
      if (pres==null) {
        pres = ptr;
      } else {
        pres = pres.plus(ptr);
      }

    }
    return pres;
  }

  /**
   * Adds, for each term, its total power plus one, then subtracts one: x^2 + y gives 3 + 2 - 1 =
   * 4.
   */
  public static int totalDegree(Polynomial p) {
    int totalDegree = 0;
    for(Iterator it = p.getTerms().iterator(); it.hasNext();) {
      Term termVar = (Term) it.next();
      int vars = termVar.size();
      for(int i1 = 0; i1<vars; i1++)
      {
        totalDegree += termVar.getPower(i1);
      }
      totalDegree += 1;
    }
    totalDegree -= 1;
    return totalDegree;
  }

  /**
   * Make new polynomial that has same coefficients but different variable
   */
  public static Polynomial renameVariable(Polynomial p, Variable var1) {
    List<Variable> varsList = p.getVariables();
    if (varsList.isEmpty()) {
      // A constant has no variable to rename, so the same instance is returned.
      return p;
    }
    if (varsList.size()>1) {
      throw new UnsupportedOperationException("More then 1 variable -- not implemented");
    }
    Variable var0 = varsList.get(0);
    Polynomial pres = null;
    for (Iterator terms = p.getTerms().iterator(); terms.hasNext();) {
      Term tr = (Term) terms.next();
      Ring val = p.getCoefficient(tr);
      Term term;
      // The constant term keeps its empty Term; every other term is rebuilt in var1 with var0's
      // power.
      if (tr.size()==0) {
        term = tr;
      } else {
        term = Term.valueOf(var1, tr.getPower(var0));
      }
      if (pres==null) {
        pres = Polynomial.valueOf(val, term);
      } else {
        pres = pres.plus(Polynomial.valueOf(val, term));
      }
    }
    return pres;
  }

}
