package rus.sketchpad.helpers.expressions.oldAnalyze.polynom;

import org.jscience.mathematics.function.Variable;

import rus.sketchpad.helpers.expressions.ExpressionNode;

/**
 * Object of that class corresponds to the one node in the source expression tree.
 * Initially, it doesn't have concrete value and should be designated as a variable in polynomial. 
 */
public class NodeVariable implements Variable {

    private final String symbol;
    private Object value;
    /**
     * The node is kept so the variable can be traced back to the expression it stands for.
     */
    private final ExpressionNode node;

    public NodeVariable(String symbol, ExpressionNode node) {
        this.symbol = symbol;
        this.node = node;
    }

    public String getSymbol() {
        return symbol;
    }

    /**
     * The value is null until set() is called.
     */
    public Object get() {
        return value;
    }

    public void set(Object value) {
        this.value = value;
    }

    public ExpressionNode getNode() {
        return node;
    }


}
