/*
 * Writes a fixed value into a ValueModel, either given directly or built for a named property of
 * an object. apply reads the current value, writes the new one, and returns a fresh command
 * holding the old value, so applying the result undoes the change. isDirty always returns false.
 */
package rus.sketchpad.helpers.undo;

import com.jgoodies.binding.value.ValueModel;

import rus.sketchpad.helpers.binding.ObjectBinding;
import rus.sketchpad.helpers.binding.PropertyValueModel;

public class SetPropertyCommand implements IUndoableCommand
{
    private final ValueModel valueModel;
    private final Object value;

    public SetPropertyCommand(Object object, String propertyName, Object value)
    {
        // The property is reached by name through an ObjectBinding around the object.
        this.valueModel = PropertyValueModel.create(new ObjectBinding(object), propertyName);
        this.value = value;
    }

    public SetPropertyCommand(ValueModel valueModel, Object value)
    {
        this.valueModel = valueModel;
        this.value = value;
    }

    public IUndoableCommand apply()
    {
        try {
            Object currentValue = valueModel.getValue();
            valueModel.setValue(this.value);
            // The captured previous value becomes the value of the inverse command.
            return new SetPropertyCommand(valueModel, currentValue);

        } catch (Exception e) {
            throw new RuntimeException("Error in set property command", e);
        }
    }

    public boolean isDirty(Object object)
    {
        // Always false, so a CommandGroup holding only these commands reports no object as dirty.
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
