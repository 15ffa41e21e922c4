/*
 * A final BinaryFunction built from left and right operands, adding nothing else.
 */
package app.util.function;

public final class PairOperation extends BinaryFunction
{
    public PairOperation(Object lp, Object rp)
    {
        super(lp, rp);
    }


}
