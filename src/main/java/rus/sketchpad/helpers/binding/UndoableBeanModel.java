/*
 * Undoable model over one or more beans: each bean gets a PropertyValueModel wrapped in
 * UUValueModel with tx, with no commit trigger. One bean yields its model directly; several are
 * merged by ConvertingValueModel. Nested models share tx.
 */
package rus.sketchpad.helpers.binding;

import java.util.ArrayList;
import java.util.List;

import app.undo.Transaction2;

public class UndoableBeanModel extends AbstractBeanModel {
    /**
     * Shadows the inherited field with the BeanResolver type so getObjects needs no cast.
     */
    private final BeanResolver objectResolver;
    protected final Transaction2 tx;

    public UndoableBeanModel(Transaction2 tx, BeanResolver objectResolver) {
        super(objectResolver);
        this.objectResolver = objectResolver;
        this.tx = tx;
    }

    public com.jgoodies.binding.value.ValueModel getValueModel(String propertyName) {
        List objects = objectResolver.getObjects();
        int length = objects.size();
        List models = new ArrayList(length);

        for (Object bean : objects) {
            BeanTarget isingle = new ObjectBinding(bean);
            models.add(new UUValueModel(PropertyValueModel.create(isingle, propertyName), tx));
        }

        return (1 == length) ? (com.jgoodies.binding.value.ValueModel)models.get(0) : new ConvertingValueModel(models);
    }

    public BeanModel getNestedModel(String propertyName) {
        return new UndoableBeanModel(tx, objectResolver.nested(propertyName));
    }

}
