/*
 * Buffered editing of one or more beans: each bean gets its own property model wrapped in
 * UBValueModel with the shared commit trigger. One bean yields its model directly; several are
 * merged by ConvertingValueModel.
 */
package rus.sketchpad.helpers.binding;

import java.util.ArrayList;
import java.util.List;

public class BufferedBeanModel extends AbstractCommitTriggeredModel {
    /**
     * Same object as the inherited field, kept with the BeanResolver type so getObjects needs no
     * cast.
     */
    private final BeanResolver objectResolver;

    public BufferedBeanModel(com.jgoodies.binding.value.ValueModel commitTrigger, BeanResolver objectResolver) {
        super(commitTrigger, objectResolver);
        this.objectResolver = objectResolver;
    }

    public com.jgoodies.binding.value.ValueModel getValueModel(String propertyName) {
        final List beans = objectResolver.getObjects();
        int length = beans.size();
        List models = new ArrayList(length);

        for (Object bean : beans) {
            // A per-bean ObjectBinding is needed because PropertyValueModel.create rejects
            // multi-bean resolvers.
            BeanTarget isingle = new ObjectBinding(bean);
            models.add(new UBValueModel(PropertyValueModel.create(isingle, propertyName), commitTrigger));
        }

        return (1 == length) ? (com.jgoodies.binding.value.ValueModel)models.get(0) : new ConvertingValueModel(models);
    }

    public BeanModel getNestedModel(String propertyName) {
        return new BufferedBeanModel(commitTrigger, objectResolver.nested(propertyName));
    }

}
