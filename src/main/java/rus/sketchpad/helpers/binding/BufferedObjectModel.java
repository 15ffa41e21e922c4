/*
 * Buffered model for a single target: its value models wrap a PropertyValueModel in UBValueModel
 * with the commit trigger, and the target must not be a BeanResolver, since
 * PropertyValueModel.create throws IllegalArgumentException for one.
 */
package rus.sketchpad.helpers.binding;

public final class BufferedObjectModel extends AbstractCommitTriggeredModel {
    public BufferedObjectModel(com.jgoodies.binding.value.ValueModel commitTrigger, BeanTarget objectResolver) {
        super(commitTrigger, objectResolver);
    }

    public com.jgoodies.binding.value.ValueModel getValueModel(String propertyName) {
        return new UBValueModel(PropertyValueModel.create(objectResolver, propertyName), commitTrigger);
    }

    public BeanModel getNestedModel(String propertyName) {
        return new BufferedObjectModel(commitTrigger, objectResolver.nested(propertyName));
    }
}
