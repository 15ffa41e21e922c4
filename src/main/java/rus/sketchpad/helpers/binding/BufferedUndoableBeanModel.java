/*
 * Like BufferedBeanModel, but each per-bean model is a UBUValueModel that also receives tx. The
 * bean list is read when getValueModel is called; one bean gives its model directly, several are
 * merged by ConvertingValueModel. Nested models share the same tx and commit trigger.
 */
package rus.sketchpad.helpers.binding;

import java.util.ArrayList;
import java.util.List;

import app.undo.Transaction2;

public class BufferedUndoableBeanModel extends AbstractCommitTriggeredModel {
    private final Transaction2 tx;
    /**
     * Shadows the inherited field with the BeanResolver type so getObjects needs no cast.
     */
    private final BeanResolver objectResolver;

    public BufferedUndoableBeanModel(Transaction2 tx, com.jgoodies.binding.value.ValueModel commitTrigger, BeanResolver objectResolver) {
        super(commitTrigger, objectResolver);
        this.tx = tx;
        this.objectResolver = objectResolver;
    }

    public com.jgoodies.binding.value.ValueModel getValueModel(String propertyName) {
        List objects = objectResolver.getObjects();
        int length = objects.size();
        List models = new ArrayList(length);

        for (Object bean : objects) {
            BeanTarget isingle = new ObjectBinding(bean);
            models.add(new UBUValueModel(PropertyValueModel.create(isingle, propertyName), commitTrigger, tx));
        }

        return (1 == length) ? (com.jgoodies.binding.value.ValueModel) models.get(0) : new ConvertingValueModel(models);
    }

    public BeanModel getNestedModel(String propertyName) {
        return new BufferedUndoableBeanModel(tx, commitTrigger, objectResolver.nested(propertyName));
    }
}
