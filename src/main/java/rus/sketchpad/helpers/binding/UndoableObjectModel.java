package rus.sketchpad.helpers.binding;

import undo.Transaction;

/**
 * Each value model for one resolved bean records its writes in the shared transaction.
 */
public final class UndoableObjectModel extends AbstractBeanModel {
    protected final Transaction tx;

    public UndoableObjectModel(Transaction tx, BeanTarget objectResolver) {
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
