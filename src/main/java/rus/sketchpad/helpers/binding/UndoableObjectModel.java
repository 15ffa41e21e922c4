/*
 * Single-target undoable model: value models wrap a PropertyValueModel in UUValueModel with tx,
 * nested models reuse tx, and a BeanResolver target makes PropertyValueModel.create throw.
 */
package rus.sketchpad.helpers.binding;

import app.undo.Transaction2;

public final class UndoableObjectModel extends AbstractBeanModel {
    protected final Transaction2 tx;

    public UndoableObjectModel(Transaction2 tx, BeanTarget objectResolver) {
        super(objectResolver);
        this.tx = tx;
    }

    public com.jgoodies.binding.value.ValueModel getValueModel(String propertyName) {
        return new UUValueModel(PropertyValueModel.create(objectResolver, propertyName), tx);
    }

    public BeanModel getNestedModel(String propertyName) {
        return new UndoableObjectModel(tx, objectResolver.nested(propertyName));
    }
}
