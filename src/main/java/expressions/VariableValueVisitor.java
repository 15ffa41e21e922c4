package expressions;

import app.contracts.Mapper;
import expr.VariableNode;
import rus.sketchpad.helpers.runtime.Runtime;

public abstract class VariableValueVisitor extends NumericVisitor {
    
    private final String varName;
    private final Runtime context;
    
    public VariableValueVisitor(final String varName, final Runtime context) {
        this.varName = varName;
        this.context = context;
    }

    @Override
    public Mapper visit(VariableNode vn, Object input) {
        String name = vn.getName();
        if (varName.equals(name)) {
            return onVariable(vn);
        }
        Object val = context.getVariable(name);

        return constant(context.toDouble(val));
    }
    
}
