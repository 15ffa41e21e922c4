/*
 * A curve glue whose parameter never moves: isMovable reports false and setParameter does nothing,
 * so the value given to the constructor or read from storage stays in effect.
 */
package glue;

import rus.sketchpad.model.IParametricCurveObject;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;

public class CurveFixedPointGlue extends CurveGlue
{
    public CurveFixedPointGlue(IParametricCurveObject curve, double param)
    {
        super("point-glue:curve-fixed", curve, param);
    }

    public CurveFixedPointGlue(StorageReadNode data) throws StorageException
    {
        super("point-glue:curve-fixed", data);
    }

    @Override
    public boolean isMovable()
    {
        return false;
    }

    @Override
    public void setParameter(double parameter)
    {
        // the parameter is fixed and never changes
    }
}
