/*
 * Feeds RuleSimplifier a rule that never settles and checks that simplify still returns, within
 * the JUnit timeout.
 */
package app.derive;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import expr.Group;
import expr.VariableNode;
import rus.sketchpad.helpers.expressions.ExpressionNode;
import rus.sketchpad.helpers.scripting.ScriptSource;

public class RuleSimplifierTest {

    /** A rule that always rewrites its match ends at the pass cap instead of hanging simplify. */
    @Test(timeout = 20000)
    public void ruleThatAlwaysRewritesStopsAtTheCap() throws Exception {
        RuleSimplifier rs = new RuleSimplifier();
        rs.addRule(new SimplifyRule() {
            public boolean matches(ExpressionNode node) {
                return node instanceof VariableNode;
            }

            // The replacement is a fresh VariableNode that the same rule matches again, so every
            // pass finds work.
            public ExpressionNode apply(ExpressionNode node) {
                return new VariableNode(node.getName());
            }
        });
        Group root = new Group((expr.ExpressionNode) ScriptSource.ofExpression("x + 1").getRootNode().getChild(0).copy());
        // True reports that a rewrite took place; a simplify that never stopped would fail on the
        // 20000 ms timeout instead.
        assertTrue(rs.simplify(root));
    }
}
