/*
 * Base for an evaluable call with a fixed number of argument slots, filled by index and tracked in
 * a BitSet of assigned slots. eval first checks that no assigned slot holds null, then runs the
 * subclass's compute. Failures surface as StopProcessingException, which must be unchecked,
 * because checkArguments and fail throw it without declaring it.
 */
package app.geometry.curve;

import java.util.BitSet;

import rus.sketchpad.helpers.StopProcessingException;
import rus.sketchpad.model.IAnalytics;

public abstract class FunctionCall implements IAnalytics
{
    private final Object[] arguments;
    private final BitSet assigned = new BitSet();

    protected FunctionCall(int argumentCount)
    {
        this.arguments = new Object[argumentCount];
    }

    /**
     * Marks the slot as assigned even when value is null; that null is then caught by
     * checkArguments during eval.
     */
    public void setArgument(int index, Object value)
    {
        assigned.set(index);
        arguments[index] = value;
    }

    public Object eval() throws StopProcessingException
    {
        checkArguments();
        return compute();
    }

    protected void checkArguments()
    {
        for (int i = 0; i < arguments.length; i++)
        {
            if (isArgumentSet(i))
                if (arguments[i] == null) throw new StopProcessingException(this + "(" + i + ") is null");
        }
    }

    protected void fail(String message)
    {
        throw new StopProcessingException(this + "[" + message + "]");
    }

    public abstract Object compute() throws StopProcessingException;

    public int getArgumentCount()
    {
        return arguments.length;
    }

    public boolean isArgumentSet(int index)
    {
        return assigned.get(index);
    }

    /**
     * True only when no slot has been assigned.
     */
    public boolean isAnyOverwritten()
    {
        return assigned.isEmpty();
    }

    public Object get(int index)
    {
        assert isArgumentSet(index);
        return this.arguments[index];
    }

    /**
     * Walks up to the highest assigned index and leaves unassigned slots blank: slots 0 and 2 set
     * to a and c print as {a, , c}, and no slots set print as {}.
     */
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        for (int i = 0, n = assigned.length(); i < n; i++)
        {
            if (isArgumentSet(i))
                sb.append(arguments[i]);
            sb.append(',').append(' ');
        }
        if (sb.length() > 3)
            sb.setLength(sb.length() - ", ".length());
        sb.append("}");
        return sb.toString();
    }
}
