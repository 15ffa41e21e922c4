/*
 * Writes a value, held through an object resolver, into a ValueModel. apply reads the current
 * value, writes the resolver's value, and returns a new SetObjectCommand that wraps the old value
 * with the same factory, so undo and redo alternate between the two values. isDirty reports no
 * object as dirty.
 */
package rus.sketchpad.helpers.undo;

import com.jgoodies.binding.value.ValueModel;

import rus.sketchpad.helpers.binding.IObjectResolver;
import rus.sketchpad.helpers.binding.IObjectResolverFactory;
import rus.sketchpad.helpers.binding.PropertyValueModel;

public class SetObjectCommand implements IUndoableCommand
{
    private final ValueModel valueModel;
    private final IObjectResolver resolver;

    private final IObjectResolverFactory factory;

//------------------------------------------------------------------------------
    public SetObjectCommand(ValueModel valueModel, IObjectResolverFactory factory, Object value)
    {
        this.valueModel = valueModel;

        // The factory must be able to wrap the value; otherwise construction fails with
        // IllegalArgumentException.
        if (factory.canWrap(value)) {
            resolver = factory.wrap(value);
        } else {
            throw new IllegalArgumentException("Given factory ('" + factory + "') can wrap object '" + value + "'");
        }

        this.factory = factory;
    }

    public SetObjectCommand(Object object, String propertyName, IObjectResolverFactory factory, Object value)
    {
        // Wraps the target object with the same factory to build a model for the named property.
        this(PropertyValueModel.create(factory.wrap(object), propertyName), factory, value);
    }

//------------------------------------------------------------------------------
    public IUndoableCommand apply()
    {
        try {
            Object currentValue = valueModel.getValue();
            valueModel.setValue(resolver.getValue());
            // Building the inverse runs canWrap on the old value. If that fails, the exception is
            // caught below, after setValue has already run.
            return new SetObjectCommand(valueModel, factory, currentValue);

        } catch (Exception e) {
            // Any failure, checked or not, is rethrown as a RuntimeException that carries the
            // cause.
            throw new RuntimeException("Error in set property command", e);
        }
    }

    public boolean isDirty(Object object)
    {
        return false;
    }

    public boolean canMerge(IUndoableCommand target)
    {
        return false;
    }

    public IUndoableCommand merge(IUndoableCommand target)
    {
        throw new UnsupportedOperationException("Not implemented");
    }
}
