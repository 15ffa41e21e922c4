/*
 * Rewrites an expression tree in place by running an ordered list of SimplifyRule objects over it
 * until no rule changes anything or a round cap is hit, and offers preset rule lists. Traversal is
 * depth first: each child's subtree is simplified before rules are tried on the child itself, and
 * a position whose content changed is visited again. Only children are ever replaced, so the node
 * passed to simplify stays the same object; callers that need the top expression rewritten wrap
 * it, as FunctionDerivatives does with Group.
 */
package app.derive;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.derivative.ConstantDiff;
import app.derivative.BinaryOpDiff;
import app.derivative.CalledFunctionDiff;
import app.derivative.ExpLogDiff;
import app.derivative.TrigDiff;
import app.derivative.UnaryOpDiff;
import app.derivative.VariableDiff;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import rus.sketchpad.helpers.expressions.ExpressionNode;

/**
 * Simplifier, which accepts rules and after full iteration over tree in straight (depth-first) order applies rules
 * which match specific nodes.
 */
public class RuleSimplifier {
    private static final Log log = LogFactory.getLog( RuleSimplifier.class );


    /**
     * Order matters: within one round each rule sees the node left by the rules before it.
     */
    private final List rules = new ArrayList();

    /**
     * Cap on rule rounds counted in passCount; 1024 by default.
     */
    private final int maxPasses;

    /**
     * Rule rounds since the latest entry to simplifyChildren, which resets it on every call,
     * recursive ones included.
     */
    private int passCount;

    /**
     * Set when a position reaches the pass cap; from then on no position of the tree is revisited.
     */
    private boolean capped;






    public RuleSimplifier() {
        this( 1024 );
    }




    public RuleSimplifier(int passLimit) {
        maxPasses = passLimit;
    }





    public void addRule(SimplifyRule rule) {
        rules.add( rule );
    }




    /**
     * Returns true if any node was replaced. passCount and capped are instance state, so one
     * instance must not simplify two trees at once.
     */
    public boolean simplify(ExpressionNode expression) {
        capped = false;
        return simplifyChildren( expression );
    }

    private boolean simplifyChildren(ExpressionNode expression) {
        boolean simplified = false;
        passCount = 0;

        for (int pos = 0,len = expression.getChildCount(); pos<len; pos++) {
            // If the subtree changed, the rules are not tried at this position this time; the
            // short-circuit leaves that to the revisit caused by pos--.
            boolean cand = simplifyChildren( expression.getChild( pos ) ) // simplify children
                    || applyRules( expression, pos );

            simplified |= cand;

            // Stepping back reprocesses the same position until it is stable; once capped, the
            // loop moves forward instead, for the rest of this simplify call.
            if (cand && !capped) {
                pos--;
            }
        }

        return simplified;
    }





    /**
     * Repeats rounds over all rules on the child at pos until a round replaces nothing, and
     * returns whether any round did. A rule that matches but returns null counts as no change.
     */
    private boolean applyRules(ExpressionNode node, int pos) {
        boolean fold = false;

        do {
            ExpressionNode child = node.getChild( pos );
            boolean simplified = false;

            for (Iterator it = rules.iterator(); it.hasNext();) {
                SimplifyRule simplifyRule = (SimplifyRule)it.next();

                if ( simplifyRule.matches( child ) ) {
                    ExpressionNode simpl = simplifyRule.apply( child );

                    if ( simpl != null ) {
                        // Later rules in the same round act on the replacement, not on the old
                        // child.
                        node.replaceChild( child, simpl );
                        child = simpl;

                        simplified = true;
                        fold = true;
                    }
                }
            }

            // ensure, that we're not folding infinitly
            passCount++;

            // More than maxPasses rounds since the last reset sets capped and stops this position;
            // with the default 1024, the 1025th round ends it.
            if (passCount > maxPasses) {
                capped = true;
                break;
            }

            if (!simplified) {
                break;
            }
        } while (true);

        return fold;
    }






    public static RuleSimplifier defaults() {
        return buildDefault( false );
    }



    /**
     * preserveUndefined picks the special-case variant that leaves forms like `x/0` alone, and
     * drops MergePowers and RationalSimplifier.
     */
    public static RuleSimplifier buildDefault(boolean preserveUndefined) {
        RuleSimplifier rs = new RuleSimplifier();
        rs.addRule( DropBrackets.DROP_BRACKETS );
        rs.addRule( FlattenUnary.FLATTEN_UNARY );

        if (preserveUndefined) {
            rs.addRule( SpecialCases.SPECIAL_CASES_PRESERVING );
        } else {
            rs.addRule( SpecialCases.SPECIAL_CASES );
        }

        rs.addRule( IntegerConstants.PREFER_INTEGER );
        rs.addRule( GroupConstants.INSTANCE );
        rs.addRule( ConstantFolding.CONSTANT_FOLDING );
        rs.addRule( ConstantOrder.INSTANCE );

        rs.addRule( PropagateSign.INSTANCE );
        rs.addRule( MinusReassociation.NESTED_MINUS );

        if (!preserveUndefined) {
            rs.addRule( MergePowers.INSTANCE );
            rs.addRule( RationalSimplifier.INSTANCE );
        }

        return rs;
    }



    /**
     * @param derivative - name of function, which computes derivative
     */
    public static RuleSimplifier forDiff(String derivative) {
        // Differentiation rules come after the simplification ones, so in each round a node is
        // tried against the simplifications before any `__DIFF` rule.
        RuleSimplifier rs = defaults();

        rs.addRule( new VariableDiff( derivative ) );
        rs.addRule( new ConstantDiff( derivative ) );
        rs.addRule( new UnaryOpDiff( derivative ) );
        rs.addRule( new BinaryOpDiff( derivative ) );
        rs.addRule( new TrigDiff( derivative ) );
        rs.addRule( new ExpLogDiff( derivative ) );
        rs.addRule( new CalledFunctionDiff( derivative ) );

        return rs;
    }



    /**
     * @param derivative - name of function, which computes derivative
     */
    public static RuleSimplifier withRule(String derivative,
                                          VariableDiff variableDiff)
    {
        // Same list as forDiff, but the caller's VariableDiff takes the place of one built from
        // the name; derivative is passed only to the other rules.
        RuleSimplifier rs = defaults();

        rs.addRule( variableDiff );
        rs.addRule( new ConstantDiff( derivative ) );
        rs.addRule( new UnaryOpDiff( derivative ) );
        rs.addRule( new BinaryOpDiff( derivative ) );
        rs.addRule( new TrigDiff( derivative ) );
        rs.addRule( new ExpLogDiff( derivative ) );
        rs.addRule( new CalledFunctionDiff( derivative ) );

        return rs;
    }



}
